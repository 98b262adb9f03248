/*
 * Collects classes annotated with ServerEndpoint into one static endpoint set and puts a web
 * socket handler in front of a Jetty server's existing handler. onStartup scans the classes the
 * servlet container passes in, and addEndpoint wraps each one with whatever context path
 * registerServer last stored. registerServer creates a shared cached thread pool on its first call
 * and builds the handler over the same live set, so endpoints added later are still seen.
 * getExecutorService hands that pool to web sockets and returns null until registerServer has run.
 */
package com.prilarex.jettywebsocketcontainer;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.websocket.server.ServerEndpoint;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;

public class Jetty8WebSocketContainerInitializer {
    private static final Logger LOGGER = Logger.getLogger(Jetty8WebSocketContainerInitializer.class.getName());
    /**
     * Below Thread.NORM_PRIORITY (5), so web socket work yields to normal threads.
     */
    private static final int WEB_SOCKET_THREAD_PRIORITY = 3;
    private static String contextPath;
    private static ExecutorService executorService;
    private static JettyWebSocketHandler webSocketHandler;
    /**
     * The handler keeps this same set by reference, not a copy, so later additions reach it.
     */
    private static final Set<JWEndpoint> endpoints = new HashSet<JWEndpoint>();

    public Jetty8WebSocketContainerInitializer() {
    }

    public void onStartup(Set<Class<?>> classes, ServletContext ctx) throws ServletException {
        if (classes != null) {

            for (Class<?> serverClass : classes) {
                // Classes without the annotation are skipped, so a broad class set is harmless.
                if (serverClass.getAnnotation(ServerEndpoint.class) != null) {
                    addEndpoint(serverClass);
                }
            }
        }
    }

    public static void registerServer(Server server, String contextPath, final ClassLoader classLoader) {
        // The pool is created only once; later calls reuse it, together with the class loader
        // captured by the first call.
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "Server Web Socket Thread");
                    // Daemon threads do not keep the JVM alive at shutdown.
                    t.setDaemon(true);
                    t.setPriority(WEB_SOCKET_THREAD_PRIORITY);
                    // Endpoint code run on these threads resolves classes through the caller's
                    // loader.
                    t.setContextClassLoader(classLoader);
                    return t;
                }
            });
        }
        Jetty8WebSocketContainerInitializer.contextPath = contextPath;
        // Each call replaces the handler, but every handler shares the static endpoint set.
        webSocketHandler = new JettyWebSocketHandler(contextPath, endpoints);
        HandlerList handlers = new HandlerList();
        // add first to be a catch-all for detection
        // of web socket protocol handshakes
        handlers.addHandler(webSocketHandler);
        // add the servers handlers
        if (server.getHandler() != null) {
            // The previous handler is kept second, so requests that are not handshakes still reach
            // it.
            handlers.addHandler(server.getHandler());
        }
        server.setHandler(handlers);
    }

    public static void addEndpoint(Class<?> serverClass) {
        // The endpoint takes the context path current at this moment, so the order of this call
        // relative to registerServer matters.
        endpoints.add(new JWEndpoint(contextPath, serverClass));
    }

    public static ExecutorService getExecutorService() {
        return executorService;
    }
}
