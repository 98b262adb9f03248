/*
 * Serializable value that a provider fills in and ClientAuthenticationActivity returns to its
 * caller as an Intent extra.
 */
package com.prilarex.cards.app.auth;

import com.google.common.base.Strings;

import java.io.Serializable;

public class AuthResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public String authType;
    public String name;
    public String authRealmId;
    public String authorizationToken;
    public String password;
    public String userId;
    public byte[] profileImage;

    /**
     * Success means only that authRealmId is non-empty.
     */
    public boolean isSuccessful() {
        return !Strings.isNullOrEmpty(authRealmId);
    }

    @Override
    public String toString() {
        // Each character becomes '*', so a 36-character UUID prints as 36 stars: the length stays
        // visible but the value does not. profileImage is left out.
        String tokenHider = authorizationToken == null ? null : authorizationToken.replaceAll(".", "*");
        String passwordHider = password == null ? null : password.replaceAll(".", "*");
        return "AuthResult{" +
                "authType=" + authType +
                ", name=" + name +
                ", authRealmId=" + authRealmId +
                ", password=" + passwordHider +
                ", authorizationToken=" + tokenHider +
                ", userId=" + userId +
                '}';
    }
}
