/*
 * IAPException subtype that carries only a message, so callers can handle this case apart from
 * other IAP failures.
 */
package com.prilarex.cards.server.iap;

public class UnsupportedOperationIAPException extends IAPException {
    private static final long serialVersionUID = 1L;

    public UnsupportedOperationIAPException(String message) {
        super(message);
    }
}
