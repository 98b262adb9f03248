/*
 * Adds an HTTP Basic Authorization header to outgoing JAX-RS client requests, using credentials
 * held by one shared instance. Callers get that instance from get() and call setCredentials. From
 * then on, each filtered request gets the UTF-8 bytes of "user:password", base64-encoded by the
 * platform utility. GameClientImpl also reads the stored password back through getPassword.
 */
package com.prilarex.cards.client.filters;

import com.prilarex.cards.client.CardsClient;
import com.prilarex.utils.StandardCharsets;

import java.io.IOException;
import java.util.Collections;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

public class BasicAuthFilter implements ClientRequestFilter {
    /**
     * Volatile so that credentials set on one thread are visible to filter calls made on request
     * threads.
     */
    private volatile String userName = null;

    private volatile String password = null;

    private static BasicAuthFilter instance;

    /**
     * Creates the shared instance lazily; synchronized so that concurrent first calls still create
     * only one.
     */
    public static synchronized BasicAuthFilter get() {
        if (instance == null) {
            instance = new BasicAuthFilter();
        }
        return instance;
    }

    public String getPassword() {
        return password;
    }

    public void setCredentials(String username, String password) {
        this.userName = username;
        this.password = password;
    }

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        // No header is added until both the user name and the password have been set.
        if (userName != null & password != null) {
            String authString = userName + ":" + password;
            // Example: user "ann" with password "pw" gives "ann:pw", which encodes to "YW5uOnB3",
            // so the header becomes "Basic YW5uOnB3".
            String base64 = CardsClient.getPlatform().util().base64().printBase64Binary(authString.getBytes(StandardCharsets.UTF_8));

            final MultivaluedMap<String, Object> headers = requestContext.getHeaders();
            // An Authorization header already set explicitly on the request is kept, not replaced.
            if (!headers.containsKey(HttpHeaders.AUTHORIZATION)) {
                headers.put(HttpHeaders.AUTHORIZATION, Collections.<Object>singletonList("Basic " + base64));
            }
       }
    }
}
