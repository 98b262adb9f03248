/*
 * Keeps one websocket session to a game server open from a daemon thread, which runs
 * runConnection: it connects, sits in keepAlive pinging until the session ends, then waits and
 * reconnects. The container calls onOpen, onMessage, onPong and onClose on its own threads. Those
 * threads share state with the connection thread through this object's monitor, and the volatile
 * pong time is the only shared field read without it. onClose and close call notifyAll, which
 * wakes the connection thread from its timed waits at once. With credentials set, the status goes
 * WAITING on open and NORMAL once the server accepts the login.
 */
package com.prilarex.cards.client.websocket;

import com.google.common.eventbus.EventBus;
import com.prilarex.cards.client.ClientException;
import com.prilarex.cards.client.ConnectionStatusMessage;
import com.prilarex.cards.client.NetworkStatus;
import com.prilarex.cards.websocket.api.CardsCloseCode;
import com.prilarex.cards.websocket.api.CardsMessage;
import com.prilarex.cards.websocket.api.CardsMessageDecoder;
import com.prilarex.cards.websocket.api.LoginResponseMessage;
import com.prilarex.utils.Callback;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.ws.rs.client.InvocationCallback;

/**
 * Listens on a server websocket and posts each message it receives on the event bus, together
 * with a ConnectionStatusMessage whenever its NetworkStatus changes. It connects on a thread of
 * its own, pings the server to keep the socket alive and, once connected, reconnects after the
 * socket drops, until close is called or the server ends the game.
 */
@ClientEndpoint(decoders = CardsMessageDecoder.class)
public class CardsWebSocketClient {
    private static final Logger log = Logger.getLogger(CardsWebSocketClient.class.getName());
    /**
     * Well inside the 20 second idle timeout of the server's game listener.
     */
    private static final long PING_INTERVAL_MS = 5_000;
    /**
     * A socket that answers no ping for this long is taken as dead and dropped.
     */
    private static final long PONG_TIMEOUT_MS = 3 * PING_INTERVAL_MS;
    /**
     * After a session drops, runConnection waits this long before trying again, unless close ends
     * the wait first.
     */
    private static final long RECONNECT_DELAY_MS = 3_000;

    private final EventBus eventBus;
    private final URI uri;
    private final Callback<Void> onConnected;
    /**
     * Guarded by the monitor, it makes onConnected fire once across all reconnects.
     */
    private boolean connectedCalled = false;
    private boolean closed = false;
    /**
     * The most recent session, set in onOpen and read under the lock by setCredentials and close.
     */
    private Session session;
    private String loginMessage;
    private NetworkStatus networkStatus = NetworkStatus.DISCONNECTED;
    /**
     * Volatile because onOpen and onPong write it on container threads while keepAlive reads it on
     * the connection thread without the lock.
     */
    private volatile long lastPongMillis;

    /**
     * Starts connecting at once. onConnected is called once, the first time the socket is open
     * and, where credentials were given, logged in; if the first connection fails and onConnected
     * is also an InvocationCallback, its failed method hears of it instead. The class loader
     * becomes the context class loader of the connecting thread, through which the websocket
     * container and the message decoder are found.
     */
    public CardsWebSocketClient(EventBus eventBus, URI uri, Callback<Void> onConnected, ClassLoader classLoader) {
        this.eventBus = eventBus;
        this.uri = uri;
        this.onConnected = onConnected;
        // Connecting blocks, so it runs on a new thread and the constructor returns at once.
        Thread connectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection();
            }
        }, "CardsWebSocketClient " + uri);
        connectionThread.setContextClassLoader(classLoader);
        // A daemon thread does not keep the JVM running after the rest of the program ends.
        connectionThread.setDaemon(true);
        connectionThread.start();
    }

    /**
     * "wss" for "https", "ws" for any other scheme.
     */
    public static String websocketProtocol(String scheme) {
        // For example "https" gives "wss", and "http" or a null scheme gives "ws".
        return "https".equals(scheme) ? "wss" : "ws";
    }

    /**
     * The server's game listener sends game messages only to a logged in player: the login is the
     * text "playerId:password", sent on every open. A null password means no login.
     */
    public void setCredentials(String playerId, String password) {
        synchronized (this) {
            loginMessage = password == null ? null : playerId + ":" + password;
            // If a session is already open, the login goes out now; otherwise the next onOpen
            // sends it.
            if (loginMessage != null && session != null && session.isOpen()) {
                sendLogin(session);
            }
        }
    }

    public synchronized NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    public void close() throws IOException {
        Session openSession;
        synchronized (this) {
            // Setting the flag and calling notifyAll under the lock wakes the connection thread
            // from any wait, so it stops without sitting out a ping or reconnect delay.
            closed = true;
            openSession = session;
            notifyAll();
        }
        // The socket is closed outside the lock, so the container's onClose, which takes the same
        // lock, is not held up.
        if (openSession != null && openSession.isOpen()) {
            openSession.close();
        }
    }

    private void runConnection() {
        // If the very first attempt fails, the failure is reported and the thread gives up. After
        // any success, failed attempts are simply retried.
        boolean wasConnected = false;
        while (!isClosed()) {
            Session newSession = null;
            Exception failure = null;
            try {
                // Passing this makes this instance the endpoint, so the annotated callbacks below
                // run on it.
                newSession = ContainerProvider.getWebSocketContainer().connectToServer(this, uri);
            } catch (DeploymentException | IOException | RuntimeException e) {
                failure = e;
            }
            if (newSession != null && newSession.isOpen()) {
                wasConnected = true;
                keepAlive(newSession);
            } else {
                // The failure is null when connectToServer returned a session that was no longer
                // open.
                log.log(Level.INFO, "Unable to open websocket {0}: {1}", new Object[]{uri, failure == null ? null : failure.getMessage()});
                if (!wasConnected) {
                    if (onConnected instanceof InvocationCallback) {
                        ((InvocationCallback<?>) onConnected).failed(new ClientException("Unable to open websocket " + uri, failure));
                    }
                    return;
                }
            }
            // After the server closes with BAD_REQUEST, nothing is retried. Otherwise the thread
            // waits 3 s and loops, so a dropped socket is tried again every 3 s until close.
            if (getNetworkStatus() == NetworkStatus.GAME_TERMINATED || !waitUnlessClosed(RECONNECT_DELAY_MS)) {
                return;
            }
        }
    }

    /**
     * Pings until the socket closes or this client is closed, and drops a socket that stops
     * answering.
     */
    private void keepAlive(Session openSession) {
        // Resetting here makes the pong timeout count from this session's start, not from a pong
        // on an earlier session.
        lastPongMillis = System.currentTimeMillis();
        while (openSession.isOpen()) {
            // The wait ends early on the notifyAll in onClose, and the loop test then sees the
            // closed socket.
            if (!waitUnlessClosed(PING_INTERVAL_MS)) {
                try {
                    openSession.close();
                } catch (IOException e) {
                    log.log(Level.WARNING, "Unable to close websocket.", e);
                }
                return;
            }
            try {
                // Example: if pongs stop at 0 s, pings still go out at 5, 10 and 15 s, since 15000
                // is not above 15000. At about 20 s the gap exceeds the limit and the socket is
                // dropped.
                if (System.currentTimeMillis() - lastPongMillis > PONG_TIMEOUT_MS) {
                    log.log(Level.WARNING, "No pong from {0}, dropping the websocket.", uri);
                    // The close leads to onClose marking the status DISCONNECTED, and
                    // runConnection then reconnects.
                    openSession.close(new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, "No pong"));
                    return;
                }
                // The socket may have closed during the wait.
                if (openSession.isOpen()) {
                    openSession.getBasicRemote().sendPing(ByteBuffer.allocate(0));
                }
            } catch (IOException | RuntimeException e) {
                log.log(Level.WARNING, "Unable to ping websocket: {0}", e.getMessage());
            }
        }
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Waits for the time to pass, or less when the socket closes or this client is closed.
     *
     * @return false if this client is closed
     */
    private synchronized boolean waitUnlessClosed(long millis) {
        try {
            // closed is checked under the same monitor that close sets it in, so a close made just
            // before this call is seen and no wait happens.
            if (!closed) {
                wait(millis);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the interruption is treated like a close, so the
            // connection thread ends.
            Thread.currentThread().interrupt();
            return false;
        }
        return !closed;
    }

    private synchronized void setNetworkStatus(NetworkStatus status) {
        // Only a real change is posted, so a repeated status, such as DISCONNECTED twice, reaches
        // the event bus once.
        if (status != networkStatus) {
            networkStatus = status;
            eventBus.post(new ConnectionStatusMessage(status));
        }
    }

    private void sendLogin(Session openSession) {
        setNetworkStatus(NetworkStatus.WAITING);
        try {
            // Both callers hold the lock, so loginMessage cannot change while it is sent.
            openSession.getBasicRemote().sendText(loginMessage);
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to send login.", e);
        }
    }

    private void connected() {
        synchronized (this) {
            // NORMAL is set on every connection, reconnects included, but onConnected runs only
            // the first time, outside the lock.
            setNetworkStatus(NetworkStatus.NORMAL);
            if (connectedCalled) {
                return;
            }
            connectedCalled = true;
        }
        if (onConnected != null) {
            onConnected.call(null);
        }
    }

    @OnOpen
    public void onOpen(Session session) {
        boolean loggingIn;
        synchronized (this) {
            this.session = session;
            lastPongMillis = System.currentTimeMillis();
            // With no credentials, an open socket alone counts as connected.
            loggingIn = loginMessage != null;
            if (loggingIn) {
                sendLogin(session);
            }
        }
        if (!loggingIn) {
            connected();
        }
    }

    /**
     * The reply to a login is handled here; every other message goes on the event bus.
     */
    @OnMessage
    public void onMessage(CardsMessage message) {
        if (message instanceof LoginResponseMessage) {
            if (((LoginResponseMessage) message).isLoggedIn()) {
                // A refused login leaves the status at WAITING, and onConnected is not called.
                connected();
            } else {
                log.log(Level.WARNING, "Login refused by {0}", uri);
            }
        } else {
            eventBus.post(message);
        }
    }

    /**
     * Pong frames arrive here, apart from the decoded messages.
     */
    @OnMessage
    public void onPong(PongMessage pong) {
        lastPongMillis = System.currentTimeMillis();
    }

    /**
     * The server closes with CardsCloseCode.BAD_REQUEST when the game does not exist (any more).
     */
    @OnClose
    public void onClose(Session session, CloseReason reason) {
        log.log(Level.INFO, "Websocket {0} closed: {1}", new Object[]{uri, reason.getReasonPhrase()});
        synchronized (this) {
            // The numeric codes are compared rather than the objects, since the close code from
            // the container need not be the CardsCloseCode instance.
            if (reason.getCloseCode().getCode() == CardsCloseCode.BAD_REQUEST.getCode()) {
                setNetworkStatus(NetworkStatus.GAME_TERMINATED);
            } else if (networkStatus != NetworkStatus.GAME_TERMINATED) {
                setNetworkStatus(NetworkStatus.DISCONNECTED);
            }
            notifyAll();
        }
    }

    @OnError
    public void onError(Session session, Throwable t) {
        // Errors are only logged; the status and reconnecting follow onClose and keepAlive.
        log.log(Level.WARNING, "Websocket error on " + uri, t);
    }
}
