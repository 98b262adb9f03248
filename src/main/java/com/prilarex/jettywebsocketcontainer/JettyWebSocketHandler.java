/*
 * Jetty WebSocketHandler that, for each upgrade request, picks an endpoint from the shared set
 * whose matchesRequest accepts the request. It then builds a JettyWebSocket with the path
 * parameters that endpoint extracts from the request. When no endpoint matches, it returns null.
 */
package com.prilarex.jettywebsocketcontainer;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;

public class JettyWebSocketHandler extends WebSocketHandler {

    private static final Logger LOGGER = Logger.getLogger(JettyWebSocketHandler.class.getName());
    private final ConcurrentMap<HttpSession, Collection<JettyWebSocket>> sessionsToWebSockets = new ConcurrentHashMap<HttpSession, Collection<JettyWebSocket>>();
    private final String contextPath;
    /**
     * The initializer's live set, so endpoints registered after construction are also matched.
     */
    private final Set<JWEndpoint> endpoints;

    JettyWebSocketHandler(String contextPath, Set<JWEndpoint> endpoints) {
        this.contextPath = contextPath;
        this.endpoints = endpoints;
    }

    String getContextPath() {
        return contextPath;
    }

    @Override
    public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
        LOGGER.fine("Setting up WebSocket protocol handler");
        request.getSession(false);
        JettyWebSocket webSocket = null;
        // HashSet iteration order is unspecified, so if several endpoints match, which one wins is
        // not fixed by registration order.
        for (JWEndpoint ep: endpoints) {
            if (ep.matchesRequest(request)) {               
                webSocket = new JettyWebSocket(ep, ep.pathParams(request));
                break;
            }
        }                
        return webSocket;
    }
}
