/*
 * Supplies a single shared JWSWebsocketContainer, built lazily under a class lock on the first
 * getContainer call. Call initialize first: the socket factory is captured when the container is
 * built, and later initialize calls do not change it.
 */
package com.prilarex.android.websocket.container;

import javax.net.ssl.SSLSocketFactory;
import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

/**
 * Provides a WebSocket implementation for Android.
 *
 */
public class JWSContainerProvider extends ContainerProvider {

    private static SSLSocketFactory socketFactory;
    private static WebSocketContainer container;

    public static void initialize(final SSLSocketFactory socketFactory) {
        JWSContainerProvider.socketFactory = socketFactory;
    }

    @Override
    protected WebSocketContainer getContainer() {
        synchronized (JWSContainerProvider.class) {
            if (container == null) {
                container = new JWSWebsocketContainer(socketFactory);
            }
        }
        return container;
    }
}
