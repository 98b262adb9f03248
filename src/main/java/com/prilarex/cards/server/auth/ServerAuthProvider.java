/*
 * Contract for a named login backend: it is initialised with properties and an HTTP client
 * factory, then logs users in and out and looks up principals by user id.
 */
package com.prilarex.cards.server.auth;

import com.prilarex.cards.server.http.HttpClientFactory;
import com.prilarex.utils.name.HasName;

import java.util.Properties;

public interface ServerAuthProvider extends HasName {
    void init(Properties properties, HttpClientFactory httpClientFactory);

    ServerAuthPrincipal login(String userId, String name, String token) throws ServerAuthException;
    void logOut(ServerAuthPrincipal principal);

    ServerAuthPrincipal getPrincipal(String userId);
}
