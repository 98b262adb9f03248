// Stand-in for the Google Play licensing library, which is not available here: only the members the app calls.
package com.google.android.vending.licensing;

import java.util.Date;

/**
 * The outcome of a licence check: the licence server's response code and, once granted, the
 * session and token with their expiry.
 */
public class AuthzResponse {
    private final int responseCode;
    private final String sessionId;
    private final String token;
    private final Date expiry;

    public AuthzResponse(int responseCode, String sessionId, String token, Date expiry) {
        this.responseCode = responseCode;
        this.sessionId = sessionId;
        this.token = token;
        this.expiry = expiry;
    }

    public String getToken() {
        return token;
    }
}
