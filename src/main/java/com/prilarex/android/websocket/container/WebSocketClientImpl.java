/*
 * Bridges a java_websocket client to an endpoint object by calling its open, close, error and
 * message methods through reflection. The constructor can pre-connect a TLS socket, stores the
 * callback methods, and keeps the one supported decoder kind, a text-stream decoder, along with
 * its type argument class. Incoming text, whether whole or reassembled from fragments, is decoded
 * and handed to a mapped method whose parameter type accepts the decoded class. Handler and socket
 * errors go through onErrorImpl to the endpoint's error method, and closing destroys the decoder.
 */
package com.prilarex.android.websocket.container;

import com.google.common.collect.Maps;
import com.prilarex.utils.Reflection;
import com.prilarex.utils.StandardCharsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;
import javax.websocket.CloseReason;
import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.SessionException;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

/** Websocket client implementation that handles fragmented messages. */
class WebSocketClientImpl extends WebSocketClient {

    private static final Logger log = Logger.getLogger(WebSocketClientImpl.class.getName());

    /**
     * Handed to endpoint callbacks wherever a parameter is declared as Session; created once in
     * the constructor over this client.
     */
    private final JWSSession session;

    /**
     * Receiver of every reflective call; each callback Method below may be null, in which case
     * that callback is skipped.
     */
    private final Object endpoint;
    private final Method onOpen;
    private final Method onClose;
    /**
     * Opcode of the frame that started the current fragmented message; CONTINUOUS frames are
     * judged by it.
     */
    private Framedata.Opcode pendingFragmentOpCode;
    private final Method onError;
    /**
     * Accumulates payload across fragments; it is reset only when a new TEXT or BINARY start frame
     * arrives, not after the final frame.
     */
    private final ByteArrayOutputStream pendingFragmentData = new ByteArrayOutputStream();

    /**
     * Used both as the library's connect timeout and for the explicit TLS socket connect.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static HashMap<URI, InetSocketAddress> socketCache = Maps.newHashMap();
    /**
     * Copy of the caller's mapping from message type to handler; the PongMessage key selects the
     * pong handler, and every entry is a candidate text handler.
     */
    private final Map<Class<?>, Method> methodMap = new HashMap<Class<?>, Method>();
    private Decoder.TextStream<?> textStreamDecoder = null;
    /**
     * Class of the text-stream decoder's type argument, compared against handler parameter types
     * in onMessage.
     */
    private Class textStreamDecoderParameterClass;

    public WebSocketClientImpl(URI uri, Object endpoint,
                               Method onOpen, Method onError, Method onClose,
                               Map<Class<?>, Method> methodMap, List<Decoder> decoders,
                               SSLSocketFactory socketFactory, boolean cacheHostnames) throws IOException {
        super(uri, new Draft_17(), Collections.<String,String>emptyMap(), CONNECT_TIMEOUT_MS);
        // Only wss URIs get a socket from the factory here; for ws URIs no socket is set.
        if ("wss".equals(uri.getScheme())) {
            final Socket newSocket = socketFactory.createSocket();
            setSocket(newSocket);
            if (cacheHostnames) {
                InetSocketAddress isa = SocketCache.get().getInetSocketAddress(uri.getHost(), getPort(uri));
                newSocket.connect(isa, CONNECT_TIMEOUT_MS);
            }
        }
        this.onOpen = onOpen;
        this.onError = onError;
        this.onClose = onClose;
        session = new JWSSession(this);
        this.endpoint = endpoint;
        this.methodMap.putAll(methodMap);

        // Every decoder must be a TextStream, or construction fails; if several are given, the
        // last one replaces the earlier ones.
        for (Decoder decoder: decoders) {
            if (decoder instanceof Decoder.TextStream) {
                this.textStreamDecoder = (Decoder.TextStream<?>)decoder;
                // Resolves the decoder's TextStream type argument, e.g. a decoder implementing
                // TextStream<Foo> yields Foo.class.
                ParameterizedType textStreamDecoderType = (ParameterizedType) Reflection.getGenericInterface(textStreamDecoder.getClass(), Decoder.TextStream.class);
                Type textStreamDecoderTypeArg = textStreamDecoderType.getActualTypeArguments()[0];
                this.textStreamDecoderParameterClass = Reflection.asClass(textStreamDecoderTypeArg);
            } else {
                throw new UnsupportedOperationException("Unsupported decoder type " + decoder.getClass());
            }
        }
    }

    /**
     * Falls back to the scheme's default port when the URI has none: 443 for wss, 80 for ws; any
     * other scheme throws.
     */
    private int getPort(URI uri) {
        int port = uri.getPort();
        if (port == -1) {
            final String scheme = uri.getScheme();
            if (scheme.equals("wss")) {
                port = 443;
            } else if (scheme.equals("ws")) {
                port = 80;
            } else {
                throw new RuntimeException("unkonow scheme"+ scheme);
            }
        }
        return port;
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        if (onOpen != null) {
            try {
                Class<?>[] openParameterTypes = onOpen.getParameterTypes();
                Object[] openParameters = new Object[openParameterTypes.length];
                // Only Session parameters are filled; any other parameter type receives null.
                for (int p = 0; p < openParameterTypes.length; p++) {
                    if (Session.class.equals(openParameterTypes[p])) {
                        openParameters[p] = session;
                    }
                }
                onOpen.invoke(endpoint, openParameters);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                log.log(Level.SEVERE, "Unable to invoke onOpen.", e);
            }
        }
    }

    @Override
    public void onWebsocketPong(WebSocket conn, Framedata f) {
        Method pongMethod = methodMap.get(PongMessage.class);
        if (pongMethod != null) {
            try {
                // The pong handler gets a single null argument, not the frame.
                pongMethod.invoke(endpoint, new Object[]{null});
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                log.log(Level.SEVERE, "Unable to invoke pong method.", e);
            }
        }
    }

    @Override
    public void onMessage(String message) {
        // Entries are tried in HashMap order, so when several handlers accept the decoded class,
        // which one runs is not fixed.
        for (Map.Entry<Class<?>, Method> messageMapping : methodMap.entrySet()) {
            final Method method = messageMapping.getValue();
            final Class<?> parameterClass = method.getParameterTypes()[0];
            // No method matches when no TextStream decoder was supplied, since the parameter
            // class is then null.
            if (textStreamDecoderParameterClass != null && parameterClass.isAssignableFrom(textStreamDecoderParameterClass)) {
                StringReader sr = new StringReader(message);
                try {
                    // A fresh reader is made per candidate, so each attempt decodes the whole
                    // message again.
                    Object decoded = textStreamDecoder.decode(sr);
                    try {
                        method.invoke(endpoint, decoded);
                    } catch (IllegalAccessException|IllegalArgumentException e) {
                        log.log(Level.SEVERE, "Unable to invoke endpoint", e);
                        onErrorImpl(e);
                    } catch (InvocationTargetException e) {
                        log.log(Level.SEVERE, "Unable to invoke endpoint", e);
                        // The handler's own exception is unwrapped so the error callback sees it
                        // rather than the reflection wrapper.
                        onErrorImpl(e.getCause());
                    }
                } catch (DecodeException e) {
                    log.log(Level.SEVERE, "Unable to decode message:", e);
                    // A decode or read failure moves on to the next mapping instead of reporting
                    // an error.
                    continue;
                } catch (IOException e) {
                    log.log(Level.SEVERE, "IO exception reading message data:", e);
                    continue;
                }
                // Stops after the first handler that was invoked, even if it threw.
                return;
            }
        }
        log.log(Level.WARNING, "No listener method found for message.");
    }

    @Override
    public void onWebsocketMessageFragment( WebSocket conn, Framedata frame ) {
        // Other opcodes hit no case and are ignored.
        switch ( frame.getOpcode() ) {
            case BINARY:
            case TEXT:
                // Start frames fall through to CONTINUOUS on purpose: they record the opcode and
                // clear the buffer, then append their own payload like any continuation.
                pendingFragmentOpCode = frame.getOpcode();
                pendingFragmentData.reset();
            case CONTINUOUS:
                ByteBuffer payloadData = frame.getPayloadData();
                // Copies the remaining bytes from the buffer's backing array, starting at its
                // current position.
                pendingFragmentData.write(payloadData.array(), payloadData.position(), payloadData.remaining());
                if (frame.isFin()) {
                    // On the final frame, text is decoded as UTF-8 and dispatched like a whole
                    // message.
                    if (pendingFragmentOpCode == Framedata.Opcode.TEXT) {
                        onMessage(new String(pendingFragmentData.toByteArray(), StandardCharsets.UTF_8));
                    }
                    else {
                        log.warning("Dropped fragmented binary data as not yet implemented!");
                    }
                }
        }
    }

    @Override
    public void onClose(int i, String s, boolean b) {
        // A code of -1 is treated as a connection that never opened, so the endpoint's close
        // method is not called.
        if (i == -1) {
            log.info("Ignoring onClose because never connected");
        }
        else {
            if (onClose != null) {
                try {
                    // The numeric code is mapped to a CloseCodes value; the reason text is passed
                    // through as given.
                    CloseReason closeReason = new CloseReason(CloseReason.CloseCodes.getCloseCode(i), s);
                    Class<?>[] closeParameterTypes = onClose.getParameterTypes();
                    Object[] closeParameters = new Object[closeParameterTypes.length];
                    // Session and CloseReason parameters are filled by type; others stay null.
                    for (int p = 0; p < closeParameterTypes.length; p++) {
                        if (Session.class.equals(closeParameterTypes[p])) {
                            closeParameters[p] = session;
                        } else if (CloseReason.class.equals(closeParameterTypes[p])) {
                            closeParameters[p] = closeReason;
                        }
                    }
                    onClose.invoke(endpoint, closeParameters);
                } catch (IllegalAccessException ex) {
                    log.log(Level.SEVERE, "Unable to invoke close method.", ex);
                } catch (IllegalArgumentException ex) {
                    log.log(Level.SEVERE, "Unable to invoke close method.", ex);
                } catch (InvocationTargetException ex) {
                    log.log(Level.SEVERE, "Unable to invoke close method.", ex);
                }
            }
        }
        // The decoder is released on every close, including the never-connected case.
        if (textStreamDecoder != null) {
            textStreamDecoder.destroy();
        }

    }

    @Override
    public void onError(Exception throwable) {
        // Socket-level errors are wrapped together with the session before reaching the endpoint.
        this.onErrorImpl(new SessionException("Unexpected websocket exception.", throwable, getSession()));
    }

    private void onErrorImpl(Throwable throwable) {
        if (onError != null) {
            Object[] parameters = new Object[onError.getParameterTypes().length];
            int parameterIndex = 0;
            // Only Session and Throwable parameters get values, each placed in the next free slot,
            // so any unfilled slots are at the end.
            for (Class<?> parameterClass: onError.getParameterTypes()) {
                if (Session.class.equals(parameterClass)) {
                    parameters[parameterIndex++] = session;
                } else if (Throwable.class.equals(parameterClass)) {
                    parameters[parameterIndex++] = throwable;
                }
            }
            try {
                onError.invoke(endpoint, parameters);
            } catch (IllegalAccessException | IllegalArgumentException |InvocationTargetException e) {
                log.log(Level.SEVERE, "Unable to invoke onError", e);
            }
        }
    }

    Session getSession() { return session; }
}
