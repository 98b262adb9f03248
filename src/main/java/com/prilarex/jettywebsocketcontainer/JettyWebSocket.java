/*
 * Adapts one Jetty 8 text web socket connection to an annotated endpoint instance. onOpen creates
 * the endpoint instance and its encoders, then calls the endpoint's open method with a session
 * wrapper. Incoming text and close events are passed straight to the endpoint through JWEndpoint
 * on Jetty's thread. Outgoing sends and remote closes are queued on a per-socket
 * SerializingExecutor over the shared pool, so they run one at a time off the caller's thread.
 * connection, encoders and endpointInstance are set only inside onOpen, and only when an instance
 * was created.
 */
package com.prilarex.jettywebsocketcontainer;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.prilarex.utils.classloader.ClassLoaders;
import com.prilarex.utils.executors.SerializingExecutor;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.Decoder;
import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.eclipse.jetty.websocket.WebSocket;

public class JettyWebSocket implements WebSocket, WebSocket.OnTextMessage  {

    private static final Logger log = Logger.getLogger(JettyWebSocket.class.getName());
    private Connection connection;
    private List<Encoder> encoders;
    private Object endpointInstance;
    /**
     * Built at construction, so it wraps whatever pool the initializer holds at that moment.
     */
    private final ExecutorService perWebSocketExecutor = new SerializingExecutor(Jetty8WebSocketContainerInitializer.getExecutorService());
    /**
     * This single session object is passed to every endpoint callback for this socket.
     */
    private final Session jwSession = new JWSessionImpl(this);
    private final JWEndpoint endpoint;
    private final Map<String, String> pathParams;

    public JettyWebSocket(JWEndpoint e, Map<String, String> pathParams) {
        this.endpoint = e;
        this.pathParams = pathParams;
    }

    @Override
    public void onOpen(Connection connection) {
        // a new web socket has been created
        Optional<Object> endpointInstance = endpoint.newInstance();
        // Encoders may only call getEncoders during init; the other two methods throw.
        final EndpointConfig config = new EndpointConfig() {

            @Override
            public List<Class<? extends Encoder>> getEncoders() {
                return JettyWebSocket.this.endpoint.getEncoderClasses();
            }

            @Override
            public List<Class<? extends Decoder>> getDecoders() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public Map<String, Object> getUserProperties() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
        // With no instance, nothing is stored and the connection is not closed here.
        if (endpointInstance.isPresent()) {
            try {
                encoders = Lists.newArrayList();
                for (final Class<? extends Encoder> encoderClass: endpoint.getEncoderClasses()) {
                    // Needs an accessible no-argument constructor; failure lands in the catch
                    // blocks below, which close the connection.
                    final Encoder encoder = encoderClass.newInstance();
                    // init runs with the encoder's own class loader as the thread context loader.
                    ClassLoaders.withContextClassLoader(encoderClass.getClassLoader(), new Runnable() {
                        @Override
                        public void run() {
                            encoder.init(config);
                        }
                    });
                    encoders.add(encoder);
                }
                // Stored before callOpen so the session can already send or close from inside the
                // endpoint's open method.
                this.connection = connection;
                this.endpointInstance = endpointInstance.get();
                // A false result from the open callback closes the socket through the session.
                if (!endpoint.callOpen(endpointInstance.get(), jwSession, pathParams)) {
                    try {
                        log.log(Level.WARNING, "Endpoint onOpen method failed, closing WebSocket...");
                        this.jwSession.close();
                    } catch (IOException ex) {
                        log.log(Level.WARNING, "Ignoring exception closing websocket: {0}", ex.getMessage());
                    }
                }
            } catch (IllegalAccessException ex) {
                log.log(Level.SEVERE, "IllegalAccessException instantiating encoder.", ex);
                connection.close();
            } catch (InstantiationException ex) {
                log.log(Level.SEVERE, "InstantiationException instantiating encoder.", ex);
                connection.close();
            }
        }            
    }

    /**
     * Called when the web socket has been closed.
     */
    @Override
    public void onClose(int closeCode, String message) {
        // The numeric code is mapped to a CloseReason code before it reaches the endpoint's close
        // method.
        endpoint.callClose(endpointInstance, jwSession, new CloseReason(CloseReason.CloseCodes.getCloseCode(closeCode), message), pathParams);
    }

    public void closeRemote(final int status, final String message) {
        // Queued behind any pending sends, so messages already submitted go out before the close.
        perWebSocketExecutor.submit(new Runnable() {

            @Override
            public void run() {
                connection.close(status, message);
            }
        });
    }

    /**
     * Tries the encoders in the order the endpoint lists them, considering only TextStream
     * encoders. The first one that encodes without a ClassCastException sends the text, and the
     * future completes with null. For example, with [Binary X, TextStream A for Foo, TextStream
     * B], sending a Foo skips X and is sent by A. An EncodeException stops the search.
     */
    Future<Void> sendObject(final Object data) {
        return perWebSocketExecutor.submit(new Callable<Void>() {

            @Override
            public Void call() throws EncodeException, IOException {
                try {
                    for (Encoder encoder: encoders) {
                        if (encoder instanceof Encoder.TextStream) {
                            StringWriter sw = new StringWriter();
                            try
                            {
                                ((Encoder.TextStream) encoder).encode(data, sw);
                                sw.close();
                                log.log(Level.FINER, "Sending {0} as {1}",
                                        new Object[] { data, sw.toString() });
                                // An IOException here goes to the outer catch, which reports it to
                                // the endpoint's error method before rethrowing.
                                connection.sendMessage(sw.toString());
                                return null;
                            }
                            catch (ClassCastException ex) {
                                // continue trying other encoders
                            }
                            catch (EncodeException ex) {
                                log.log(Level.SEVERE,
                                        "Caught encoding exception invoking sendObject.",
                                        ex);
                                // time to give up
                                throw ex;
                            }
                        }
                    }
                    log.log(Level.SEVERE,
                            "Failed to find encoder for object.");
                    // Reached when the list is empty or no text encoder accepts the object's type.
                    throw new IllegalStateException("Failed to find encoder for object.");
                }
                catch (IOException ex) {
                    log.log(Level.SEVERE, "Caught IO exception invoking sendObject.", ex);
                    endpoint.callError(endpointInstance, jwSession, ex);
                    throw ex;
                }
            }
        });
    }

    void setMaxIdleTimeout(long milliseconds) {
        // Narrowed to int because Jetty's setMaxIdleTime takes an int.
        connection.setMaxIdleTime((int) milliseconds);
    }

    Connection getConnection() {
        return connection;
    }

    @Override
    public void onMessage(String data) {
        // Runs on Jetty's thread directly, not through the serializing executor.
        endpoint.callOnMessage(endpointInstance, jwSession, data);
    }
}
