/*
 * Logs users in without checking credentials. login wraps the given id and name in a principal and
 * records it in an in-memory map keyed by user id. logOut and getPrincipal remove from and read
 * that same map. Nothing is persisted, so logins last only as long as this provider instance.
 */
package com.prilarex.cards.server.auth;

import com.prilarex.cards.server.http.HttpClientFactory;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AnonymousAuthProvider implements ServerAuthProvider {
    /**
     * Shared by login, logOut and getPrincipal, and concurrent so requests can log in and out in
     * parallel; a later login with the same user id replaces the earlier principal.
     */
    private final ConcurrentMap<String, ServerAuthPrincipal> loggedInUsers = new ConcurrentHashMap<>();

    @Override
    public void init(Properties properties, HttpClientFactory clientFactory) {
        // nothing required
    }

    @Override
    public ServerAuthPrincipal login(String userId, String name, String token) throws ServerAuthException {
        // The token argument is not read, so any value is accepted.
        ServerAuthPrincipal authPrincipal = new ServerAuthPrincipal() {
            @Override
            public String getUserId() {
                return userId;
            }

            @Override
            public String getTrackingId() {
                // For user id "u42" this yields "anonymous:u42", the form that
                // ServerAuthPrincipals.toProviderAndUserId splits at the first colon.
                return getProviderName() + ":" + getUserId();
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getProviderName() {
                return AnonymousAuthProvider.this.getName();
            }

            @Override
            public byte[] getImage() {
                return null;
            }

            @Override
            public boolean equals(Object o) {
                boolean result = false;
                // Only instances of this same anonymous class can be equal; hashCode uses the
                // tracking id, which equal instances always share.
                if (o != null && getClass() == o.getClass()) {
                    ServerAuthPrincipal sap = (ServerAuthPrincipal) o;
                    result = getName().equals(sap.getName()) && getProviderName().equals(sap.getProviderName()) &&
                            getTrackingId().equals(sap.getTrackingId());
                }
                return result;
            }

            @Override
            public int hashCode() {
                return getTrackingId().hashCode();
            }
        };

        loggedInUsers.put(authPrincipal.getUserId(), authPrincipal);
        return authPrincipal;
    }

    @Override
    public void logOut(ServerAuthPrincipal principal) {
        // Removes whatever principal is stored under that user id, even one stored by a later
        // login.
        loggedInUsers.remove(principal.getUserId());
    }

    @Override
    public ServerAuthPrincipal getPrincipal(String userId) {
        return loggedInUsers.get(userId);
    }

    @Override
    public String getName() {
        return "anonymous";
    }
}
