/*
 * Decides, from values kept in the default shared preferences, whether the stored session token
 * must be replaced, and wipes the stored session when the server reports the user as not licensed.
 * The token, its expiry and its last validation time are written by RemoteLicenseValidator. This
 * class reads them and, when the token looks fresh but has not been checked for a while, asks the
 * server whether it still accepts it.
 */
package com.prilarex.cards.app.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.vending.licensing.AuthzResponse;
import com.google.android.vending.licensing.Policy;
import com.google.common.base.Strings;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.utils.Callback;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.Response;

/**
 * A simple caching {@link Policy} implementation which relies on stored device preferences to store the latest
 * token for the logged on user.
 */
public class PrefsPolicy implements Policy {
    /**
     * Seven days, 604,800,000 ms, which still fits in int arithmetic before it is widened to long.
     */
    private static final long TOKEN_REFRESH_WINDOW_MS = 1000 * 60 * 60 * 24 * 7;
    /**
     * Thirty minutes, 1,800,000 ms.
     */
    private static final long TOKEN_VALIDATION_WINDOW_MS = 1000 * 60 * 30;
    private static final Logger log = Logger.getLogger(PrefsPolicy.class.getName());
    private final Context context;
    private final CardsClient client;

    public PrefsPolicy(Context context, CardsClient client) {
        this.context = context;
        this.client = client;
    }

    @Override
    public void processServerResponse(ResponseCode rc, AuthzResponse ar) {
        // Only NOT_LICENSED clears stored data; other non-licensed codes such as RETRY leave the
        // session in place.
        if (rc != ResponseCode.LICENSED) {
            if (rc == ResponseCode.NOT_LICENSED) {
                log.log(Level.WARNING, "Response code NOT_LICENSED, clearing token.");
                // clear token
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .remove("account_category")
                        .remove("session_id")
                        .remove("session_token")
                        .remove("session_token_expiry")
                        .apply();
            }
        }
    }

    @Override
    public String getCachedToken() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("session_token", null);
    }

    @Override
    public void isTokenRefreshNeeded(Callback<Boolean> callback) {
        long now = new Date().getTime();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Refresh is the default and is skipped only when a non-empty token exists and its expiry
        // lies at least seven days ahead. For example, an expiry three days away gives true, and
        // one ten days away gives false.
        boolean tokenRefreshNeeded = true;
        if (!Strings.isNullOrEmpty(getCachedToken())) {
            long tokenExpiry = prefs.getLong("session_token_expiry", 0);
            if (tokenExpiry >= now + TOKEN_REFRESH_WINDOW_MS) {
                tokenRefreshNeeded = false;
            }
        }
        log.log(Level.INFO, "tokenRefreshNeeded = {0}", tokenRefreshNeeded);
        if (!tokenRefreshNeeded) {
            long lastValidated = prefs.getLong("session_token_last_validation", 0);
            // A fresh token is rechecked against the server when its last validation is more than
            // 30 minutes old; with no recorded validation, the default of 0 always triggers a
            // check.
            if (lastValidated + TOKEN_VALIDATION_WINDOW_MS < now) {
                client.getPurchasedSkus().submit(new InvocationCallback<Response>() {
                    @Override public void completed(Response response) {
                        if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                            prefs.edit().putLong("session_token_last_validation", now).apply();
                        }
                        // Only a 401 answer asks for a refresh; other non-success statuses report
                        // false and leave the last validation time unchanged, so the next call
                        // checks again.
                        callback.call(response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode());
                    }

                    @Override public void failed(Throwable throwable) {
                        // A network failure keeps the current token.
                        callback.call(false);
                    }
                });
            } else {
                callback.call(tokenRefreshNeeded);
            }
        } else {
            callback.call(tokenRefreshNeeded);
        }
    }
}
