/*
 * Presents a JettyWebSocket as the javax.websocket Session that endpoint handlers receive as their
 * Session argument. Only setMaxIdleTimeout, both close methods and sendObject on the asynchronous
 * remote reach the socket; getId answers from a random UUID fixed at construction. Every other
 * Session method, including the basic remote and the matching getters, throws
 * UnsupportedOperationException, so handler code has to stay within those calls.
 */
package com.prilarex.jettywebsocketcontainer;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.Extension;
import javax.websocket.MessageHandler;
import javax.websocket.RemoteEndpoint;
import javax.websocket.SendHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

class JWSessionImpl implements Session
{
    private static final Logger log = Logger.getLogger(JWSessionImpl.class.getName());
    /**
     * The socket that each supported operation delegates to; set once and never replaced.
     */
    private final JettyWebSocket jettyWebSocket;
    /**
     * Random version-4 UUID created once, so getId returns the same string for the life of this
     * session.
     */
    private final UUID id;

    public JWSessionImpl(JettyWebSocket webSocket)
    {
        jettyWebSocket = webSocket;
        id = UUID.randomUUID();
    }

    @Override
    public WebSocketContainer getContainer()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addMessageHandler(MessageHandler handler) throws IllegalStateException
    {
        // Message handlers cannot be registered; incoming text is delivered through the annotated
        // OnMessage method that JWEndpoint finds.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Set<MessageHandler> getMessageHandlers()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeMessageHandler(MessageHandler handler)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getProtocolVersion()
    {
        // Protocol, subprotocol and extension details are not exposed by this session.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getNegotiatedSubprotocol()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Extension> getNegotiatedExtensions()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isSecure()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isOpen()
    {
        // Because isOpen throws, callers cannot use it to test the connection before sending.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getMaxIdleTimeout()
    {
        // The timeout can be set through setMaxIdleTimeout but not read back here.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setMaxIdleTimeout(long milliseconds)
    {
        // Passes the value straight to the socket, which decides what zero or negative values
        // mean.
        jettyWebSocket.setMaxIdleTimeout(milliseconds);
    }

    @Override
    public void setMaxBinaryMessageBufferSize(int length)
    {
        // Message buffer sizes can be neither set nor read through this session.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getMaxBinaryMessageBufferSize()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setMaxTextMessageBufferSize(int length)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getMaxTextMessageBufferSize()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public RemoteEndpoint.Async getAsyncRemote()
    {
        // A fresh adapter is built on each call; it has no fields of its own and reaches the
        // socket through the enclosing session.
        return new RemoteEndpoint.Async() {
            @Override
            public long getSendTimeout() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void setSendTimeout(long timeoutmillis) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void sendText(String text, SendHandler handler) {
                // Text has to be sent as an object through sendObject(Object) instead.
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public Future<Void> sendText(String text) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public Future<Void> sendBinary(ByteBuffer data) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void sendBinary(ByteBuffer data, SendHandler handler) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public Future<Void> sendObject(Object data) {
                // The only working send path; the object goes to the socket, and the socket's
                // Future is returned to the caller.
                return jettyWebSocket.sendObject(data);
            }

            @Override
            public void sendObject(Object data, SendHandler handler) {
                // The callback form is unavailable, so completion has to be observed through the
                // Future from sendObject(Object).
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void setBatchingAllowed(boolean allowed) throws IOException {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public boolean getBatchingAllowed() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void flushBatch() throws IOException {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void sendPing(ByteBuffer applicationData) throws IOException, IllegalArgumentException {
                // Ping and pong frames cannot be sent through this adapter.
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void sendPong(ByteBuffer applicationData) throws IOException, IllegalArgumentException {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    @Override
    public RemoteEndpoint.Basic getBasicRemote()
    {
        // There is no blocking remote; all outgoing data goes through getAsyncRemote().sendObject.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getId()
    {
        return id.toString();
    }

    @Override
    public void close() throws IOException
    {
        // Uses the standard normal-closure code 1000 with a fixed reason phrase.
        close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "Normal closure"));
    }

    @Override
    public void close(CloseReason closeReason) throws IOException
    {
        // Only the numeric close code and the phrase reach the socket; a null closeReason fails
        // with NullPointerException before anything is sent.
        jettyWebSocket.closeRemote(closeReason.getCloseCode().getCode(), closeReason.getReasonPhrase());
    }

    @Override
    public URI getRequestURI()
    {
        // The session holds only the socket and its id, so request URI, parameters and query
        // string are not available.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<String, List<String>> getRequestParameterMap()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getQueryString()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<String, String> getPathParameters()
    {
        // Path parameters come from JWEndpoint.pathParams and reach the OnOpen handler as
        // PathParam arguments; they are not stored here.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<String, Object> getUserProperties()
    {
        // No attribute map exists, so per-connection state cannot be attached to the session.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Principal getUserPrincipal()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Set<Session> getOpenSessions()
    {
        // Other open sessions cannot be listed from here.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
