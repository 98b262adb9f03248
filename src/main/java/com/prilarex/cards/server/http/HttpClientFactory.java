/*
 * Takes the configuration properties but keeps none of them; an instance holds no state.
 */
package com.prilarex.cards.server.http;

import java.util.Properties;

/**
 * Handed to each ServerAuthProvider on init, made from the server's configuration properties.
 * AnonymousAuthProvider, the only provider here, makes no HTTP calls.
 */
public class HttpClientFactory {
    public HttpClientFactory(Properties properties) {
    }
}
