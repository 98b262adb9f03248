// Stand-in for the Google Play licensing library, which is not available here: only the members the app calls.
package com.google.android.vending.licensing;

import com.prilarex.utils.Callback;

/**
 * Keeps the token of the last granted licence and says when it must be fetched again.
 */
public interface Policy {
    enum ResponseCode {
        LICENSED,
        NOT_LICENSED,
        RETRY
    }

    void processServerResponse(ResponseCode rc, AuthzResponse ar);

    String getCachedToken();

    /**
     * Calls back with true when the cached token cannot be used and the licence must be checked.
     */
    void isTokenRefreshNeeded(Callback<Boolean> callback);
}
