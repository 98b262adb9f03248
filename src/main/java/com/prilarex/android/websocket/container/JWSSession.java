/*
 * Adapts a WebSocketClientImpl connection to the javax.websocket Session interface. The working
 * calls are open state, the idle timeout value, the session id, closing, and a basic remote
 * endpoint that sends whole text messages and pings; the other Session and RemoteEndpoint.Basic
 * methods throw UnsupportedOperationException. Each working call goes straight to the wrapped
 * client or its connection, and apart from its id and timeout the session keeps no state of its
 * own.
 */
package com.prilarex.android.websocket.container;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.websocket.CloseReason;
import javax.websocket.EncodeException;
import javax.websocket.Extension;
import javax.websocket.MessageHandler;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.framing.PingFrame;

/**
 * Session interface implementation.
 *
 */
public class JWSSession implements Session {
    /**
     * The client that owns the connection; every supported operation reads or writes through it.
     */
    private final WebSocketClientImpl webSocket;
    /**
     * A random UUID fixed at construction, so each session has its own id; getId returns its
     * string form.
     */
    private final UUID id = UUID.randomUUID();
    /**
     * Idle timeout in milliseconds, 60000 by default; this class only stores and returns it and
     * nothing here acts on it.
     */
    private long timeoutMillis = 60000L;

    private final RemoteEndpointImpl remoteEndpoint;

    /**
     * Package-private, so sessions are made in this package around an existing client; one
     * RemoteEndpointImpl is built here and returned by every getBasicRemote call.
     */
    JWSSession(final WebSocketClientImpl webSocket) {
        this.webSocket = webSocket;
        remoteEndpoint = new RemoteEndpointImpl();
    }

    @Override
    public WebSocketContainer getContainer() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addMessageHandler(MessageHandler handler) throws IllegalStateException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Set<MessageHandler> getMessageHandlers() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeMessageHandler(MessageHandler handler) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getProtocolVersion() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getNegotiatedSubprotocol() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Extension> getNegotiatedExtensions() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isSecure() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isOpen() {
        // Reads the wrapped client's state directly, so the result follows the connection opening
        // or closing with no update here.
        return webSocket.isOpen();
    }

    @Override
    public long getMaxIdleTimeout() {
        return timeoutMillis;
    }

    @Override
    public void setMaxIdleTimeout(long milliseconds) {
        // Any value, zero or negative included, is stored without checking.
        timeoutMillis = milliseconds;
    }

    @Override
    public void setMaxBinaryMessageBufferSize(int length) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getMaxBinaryMessageBufferSize() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setMaxTextMessageBufferSize(int length) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getMaxTextMessageBufferSize() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public RemoteEndpoint.Async getAsyncRemote() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public RemoteEndpoint.Basic getBasicRemote() {
        return remoteEndpoint;
    }

    @Override
    public String getId() {
        return id.toString();
    }

    @Override
    public void close() throws IOException {
        // Starts a normal close with no code or reason, leaving the choice of code to the
        // connection.
        webSocket.getConnection().close();
    }

    @Override
    public void close(CloseReason closeReason) throws IOException {
        // Code 1006 is reserved by the WebSocket protocol and never sent in a close frame, so that
        // case calls closeConnection to drop the link; any other code goes through close, which
        // sends the code and reason phrase to the peer.
        if (CloseReason.CloseCodes.CLOSED_ABNORMALLY.equals(closeReason.getCloseCode())) {
            webSocket.getConnection().closeConnection(CloseReason.CloseCodes.CLOSED_ABNORMALLY.getCode(), closeReason.getReasonPhrase());
        } else {
            webSocket.getConnection().close(closeReason.getCloseCode().getCode(), closeReason.getReasonPhrase());
        }
    }

    @Override
    public URI getRequestURI() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<String, List<String>> getRequestParameterMap() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getQueryString() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<String, String> getPathParameters() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<String, Object> getUserProperties() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Principal getUserPrincipal() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Set<Session> getOpenSessions() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Basic remote endpoint backed by the same client; only whole text messages and pings are
     * handled.
     */
    private class RemoteEndpointImpl implements RemoteEndpoint.Basic {
        @Override
        public void sendText(String text) throws IOException {
            // Sends the full string as one text message through the client.
            webSocket.send(text);
        }

        @Override
        public void sendBinary(ByteBuffer data) throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void sendText(String partialMessage, boolean isLast) throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void sendBinary(ByteBuffer partialByte, boolean isLast) throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public OutputStream getSendStream() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Writer getSendWriter() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void sendObject(Object data) throws IOException, EncodeException {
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
            // Builds a ping frame marked final, since a control frame may not be fragmented, and
            // writes it directly on the connection.
            FramedataImpl1 frameData = new PingFrame();
            frameData.setFin(true);
            webSocket.getConnection().sendFrame(frameData);
        }

        @Override
        public void sendPong(ByteBuffer applicationData) throws IOException, IllegalArgumentException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }
}
