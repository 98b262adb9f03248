package com.prilarex.cards.server.auth;

import com.prilarex.utils.Pair;

public class ServerAuthPrincipals {
    /**
     * Splits a tracking id of the form provider:userId.
     * @param trackingId a tracking id
     * @return a pair of provider name and user id
     */
    public static Pair<String, String> toProviderAndUserId(String trackingId) {
        // Splits at the first colon, so colons later in the string stay in the user id. With no
        // colon, indexOf returns -1 and substring throws.
        int idx = trackingId.indexOf(':');
        return Pair.of(trackingId.substring(0, idx), trackingId.substring(idx+1));
    }
}
