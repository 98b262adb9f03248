/*
 * Checked exception for in-app purchase failures, with an optional cause.
 */
package com.prilarex.cards.server.iap;

public class IAPException extends Exception {
    private static final long serialVersionUID = 1L;

    public IAPException(String message) {
        super(message);
    }

    public IAPException(String message, Throwable cause) {
        super(message, cause);
    }
}
