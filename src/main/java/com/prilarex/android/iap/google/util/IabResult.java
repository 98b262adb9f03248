/*
 * Holds a code and message unchanged; only the billing OK code counts as success, so a user
 * cancellation or any other code is a failure.
 */
package com.prilarex.android.iap.google.util;

import com.android.vending.billing.InAppBillingService;

/**
 * The outcome of a billing operation: the billing service's response code and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For example, code -2 with "Malformed product details" prints "IabResult: Malformed
        // product details (response -2)".
        return "IabResult: " + message + " (response " + response + ")";
    }
}
