/*
 * Carries the IabResult so callers can read the response code, not only the message.
 */
package com.prilarex.android.iap.google.util;

/**
 * Thrown by the blocking {@link IabHelper} calls when the billing service answers with a failure.
 */
public class IabException extends Exception {
    private final IabResult result;

    public IabException(IabResult result) {
        // For example, new IabException(-1, "Billing service not connected") has the message
        // "IabResult: Billing service not connected (response -1)".
        super(result.toString());
        this.result = result;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabResult getResult() {
        return result;
    }
}
