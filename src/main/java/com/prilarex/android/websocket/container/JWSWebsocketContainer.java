/*
 * Connects annotated client endpoint objects to a server through WebSocketClientImpl, using the
 * SSL socket factory given at construction. Only connectToServer with an endpoint instance and URI
 * works: it finds the endpoint's lifecycle methods by reflection, instantiates the decoders named
 * in @ClientEndpoint, builds a client and blocks until it connects, returning the client's
 * session. The other container methods throw UnsupportedOperationException.
 */
package com.prilarex.android.websocket.container;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;
import javax.websocket.ClientEndpoint;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.Decoder;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.Extension;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * WebSocketContainer implementation.
 *
 */
public class JWSWebsocketContainer implements WebSocketContainer {
    private static final Logger log = Logger.getLogger(JWSWebsocketContainer.class.getName());
    private final SSLSocketFactory socketFactory;

    public JWSWebsocketContainer(final SSLSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    @Override
    public long getDefaultAsyncSendTimeout() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setAsyncSendTimeout(long timeoutmillis) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Session connectToServer(Object annotatedEndpointInstance, URI path) throws DeploymentException, IOException {
        // getMethods lists only public methods, inherited ones included, so handlers must be
        // public; when several carry the same annotation the last one listed wins, and getMethods
        // gives no fixed order.
        Method onOpen = null, onError = null, onClose = null;
        // Message handlers are keyed by their first parameter type; an @OnMessage method with no
        // parameters throws ArrayIndexOutOfBoundsException, and handlers sharing a first parameter
        // type keep only one.
        Map<Class<?>,Method> onMessages = new HashMap<Class<?>, Method>();
        Class<? extends Object> endpointClass = annotatedEndpointInstance.getClass();
        for (Method m : endpointClass.getMethods()) {
            // Because this is an else-if chain, a method with several of these annotations is
            // registered only under the first checked, in the order OnOpen, OnMessage, OnError,
            // OnClose.
            if (m.getAnnotation(OnOpen.class)!=null) {
                onOpen = m;
            } else if (m.getAnnotation(OnMessage.class)!=null)
                onMessages.put(m.getParameterTypes()[0], m);
            else if (m.getAnnotation(OnError.class)!=null)
                onError = m;
            else if (m.getAnnotation(OnClose.class)!=null)
                onClose = m;
        }
        List<Decoder> decoders = new ArrayList<Decoder>();
        // The endpoint class must carry @ClientEndpoint; without it endpointAnnotation is null and
        // the next line throws NullPointerException.
        ClientEndpoint endpointAnnotation = endpointClass.getAnnotation(ClientEndpoint.class);
        if (endpointAnnotation.decoders() != null) {
            for (Class<? extends Decoder> decoderClass : endpointAnnotation.decoders()) {
                try {
                    // Each decoder comes from its no-argument constructor and is initialized with
                    // a null EndpointConfig; one that cannot be instantiated or accessed is logged
                    // at SEVERE and skipped, and connecting goes ahead with the rest.
                    Decoder decoder = decoderClass.newInstance();
                    decoder.init(null);
                    decoders.add(decoder);
                } catch (InstantiationException | IllegalAccessException e) {
                    log.log(Level.SEVERE, null, e);
                }
            }
        }
        // Boolean.getBoolean is true only when the system property exists and equals true ignoring
        // case, so hostname caching is off unless it is set.
        final boolean cacheHostnames = Boolean.getBoolean("com.prilarex.android.websocket.cacheHostnames");
        WebSocketClientImpl client = new WebSocketClientImpl(path,
                annotatedEndpointInstance, onOpen, onError, onClose, onMessages, decoders, socketFactory, cacheHostnames);
        // Up to 10 attempts, retried only after an InterruptedException; a false result from
        // connectBlocking throws DeploymentException at once, since that exception is not caught
        // here.
        for (int i = 0; i < 10; i++) {
            try {
                if (!client.connectBlocking()) {
                    throw new DeploymentException("Could not open WebSocket.");
                }
                return client.getSession();
            } catch (InterruptedException interruptedException) {
                log.log(Level.WARNING, "Interrupted while opening websocket, retrying.");
            }
        }
        throw new DeploymentException("Interrupted too many times while opening WebSocket.");
    }

    @Override
    public Session connectToServer(Class<?> annotatedEndpointClass, URI path) throws DeploymentException, IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Session connectToServer(Endpoint endpointInstance, ClientEndpointConfig cec, URI path) throws DeploymentException, IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Session connectToServer(Class<? extends Endpoint> endpointClass, ClientEndpointConfig cec, URI path) throws DeploymentException, IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getDefaultMaxSessionIdleTimeout() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDefaultMaxSessionIdleTimeout(long timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getDefaultMaxBinaryMessageBufferSize() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDefaultMaxBinaryMessageBufferSize(int max) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getDefaultMaxTextMessageBufferSize() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDefaultMaxTextMessageBufferSize(int max) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Set<Extension> getInstalledExtensions() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
