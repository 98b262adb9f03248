package com.prilarex.cards.server.auth;

import com.prilarex.cards.server.http.HttpClientFactory;
import com.prilarex.utils.name.HasName;

import java.util.Properties;

public interface ServerAuthProvider extends HasName {
    void init(Properties properties, HttpClientFactory httpClientFactory);

    /**
     * Parameter names here differ from those in implementations; AnonymousAuthProvider reads them
     * as userId, name and token.
     */
    ServerAuthPrincipal login(String code, String method, String customData) throws ServerAuthException;
    void logOut(ServerAuthPrincipal principal);

    /**
     * Returns null when no principal is held for the id.
     */
    ServerAuthPrincipal getPrincipal(String userId);
}
