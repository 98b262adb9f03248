// Stand-in for the Google Play licensing library, which is not available here: only the members the app calls.
package com.google.android.vending.licensing;

import com.prilarex.utils.Callback;

/**
 * One licence check: the subclass gets the nonce the licence server is asked with, and turns a
 * licensed answer into an access token; every other answer is reported here.
 */
public abstract class AbstractLicenseValidator {
    private final Policy policy;
    private final LicenseCheckerCallback callback;

    public AbstractLicenseValidator(Policy policy, LicenseCheckerCallback callback, String packageName, String versionCode) {
        this.policy = policy;
        this.callback = callback;
    }

    protected abstract void getNonce(Callback<Integer> callback);

    /**
     * Called only for a licensed answer; the implementation reports the outcome through
     * {@link #handleResponse} or {@link #handleInvalidResponse}.
     */
    protected abstract void fetchAccessToken(int responseCode, String signedData, String signature);

    /**
     * Takes the licence server's answer.
     */
    void verify(int responseCode, String signedData, String signature) {
        switch (responseCode) {
        case LicensingServer.LICENSED:
            fetchAccessToken(responseCode, signedData, signature);
            break;
        case LicensingServer.NOT_LICENSED:
            handleResponse(Policy.ResponseCode.NOT_LICENSED, new AuthzResponse(responseCode, null, null, null));
            break;
        default:
            handleResponse(Policy.ResponseCode.RETRY, new AuthzResponse(responseCode, null, null, null));
            break;
        }
    }

    /**
     * Lets the policy record the outcome, then allows access only for LICENSED.
     */
    protected void handleResponse(Policy.ResponseCode rc, AuthzResponse ar) {
        policy.processServerResponse(rc, ar);
        if (rc == Policy.ResponseCode.LICENSED) {
            callback.allow(rc, ar.getToken());
        } else {
            callback.dontAllow(rc, ar);
        }
    }

    /**
     * The answer could not be verified: access is refused without changing the policy.
     */
    protected void handleInvalidResponse() {
        callback.dontAllow(Policy.ResponseCode.NOT_LICENSED, null);
    }
}
