/*
 * IAPException subtype that carries only a message, so callers can catch it apart from other
 * failures.
 */
package com.prilarex.cards.server.iap;

public class IAPValidationFailureException extends IAPException {
    private static final long serialVersionUID = 1L;

    public IAPValidationFailureException(String message) {
        super(message);
    }
}
