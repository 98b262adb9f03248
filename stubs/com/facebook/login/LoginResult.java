// Stand-in for the Facebook SDK, which is not available here: only the members the app calls.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * Stand-in: the result of a login that succeeded; never made here, as every login is cancelled.
 */
public class LoginResult {
    private AccessToken accessToken;
    private Set<String> recentlyGrantedPermissions;

    private LoginResult() {
    }

    /**
     * Null here; the SDK's public constructor sets both.
     */
    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return recentlyGrantedPermissions;
    }
}
