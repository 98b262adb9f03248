/*
 * Brings the Jetty server up for the service. Entering sends the service a serverRunning intent
 * and sets up a connector, plus the whole web app on first start, then starts the server on an
 * AsyncTask. The server's lifecycle reaching started and the MDNS peer manager binding each arrive
 * as event-bus events. Both call maybeEnterRunningState, which moves to RunningState once the
 * server is started and, for P2P, MDNS registration is done. A failure while building the server
 * switches to FailedState.
 */
package com.prilarex.cards.app.jettyandroid;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.app.jettyandroid.asset.AssetResource;
import com.prilarex.cards.server.CardServer;
import com.prilarex.cards.server.CardServerListener;
import com.prilarex.cards.server.HostedGameListener;
import com.prilarex.jettywebsocketcontainer.Jetty8WebSocketContainerInitializer;
import com.prilarex.util.android.p2p.mdns.MDNSPeerManagerServiceBinder;
import com.prilarex.utils.classloader.ClassLoaders;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

class StartingState extends JettyServiceState {
    private static final int SERVER_THREAD_PRIORITY = 3;
    private static final int ACCEPTOR_THREADS = 1;
    private static final int SELECTOR_THREADS = 1;
    /**
     * When true, a new Server, thread pool, web app and handlers are built; otherwise the
     * service's existing Server is reused and only its connector is replaced.
     */
    private final boolean firstStart;

    public StartingState(JettyService service, Bundle args, boolean firstStart) {
        // The Bundle is parsed and then passed through runningConfig, so getConfig never reports
        // DONT_CARE.
        super(service, ServerConfiguration.runningConfig(new ServerConfiguration(args)));
        this.firstStart = firstStart;
    }

    /**
     * Only a started server triggers work: the service is registered on CardServer's event bus
     * before the transition is tried.
     */
    @Subscribe
    public void onJettyLifeCycle(LifeCycle lc) {
        if (lc.isStarted()) {
            CardServer.get(service.getClassLoader()).getEventBus().register(service);
            maybeEnterRunningState();
        }
    }

    /**
     * Registers the configured port for MDNS, then retries the transition, since the server may
     * already be started.
     */
    @Subscribe
    public void onMDNSManagerServiceBound(MDNSPeerManagerServiceBinder binder) {
        service.registerForMDNS(getConfig().port);
        maybeEnterRunningState();
    }

    /**
     * Registers on the event bus before starting, so lifecycle and MDNS events that arrive during
     * startup reach this state.
     */
    @Override
    protected void enter() {
        super.enter();
        Intent startIntent = new Intent(service, JettyService.class)
                .setAction("com.prilarex.cards.jettyservice.serverRunning");
        service.startService(startIntent);
        startServiceImpl();
    }

    private String getWarPath() {
        return "asset:///war/";
    }

    /**
     * Setup runs under the service's class loader, and FutureTask.get() blocks until call()
     * returns. The server itself starts later on an AsyncTask, so this method can return before
     * the server is up.
     */
    private void startServiceImpl() {
                boolean isP2P = getConfig().p2pRequested == JettyService.P2PRequest.P2P;
                JettyService.log.log(Level.FINE, "Starting service isP2pOrSinglePlayer set to {0}", isP2P);
                service.setIsP2P(isP2P);
                final Connector baseConnector = new SelectChannelConnector  ();
                ((SelectChannelConnector) baseConnector).setPort(getConfig().port);

                if (!isP2P) {
                    ((SelectChannelConnector) baseConnector).setHost("127.0.0.1");
                } else {
                    service.bindPeerManager();
                }
                try {
                    ClassLoaders.withContextClassLoader(
                            service.getClassLoader(), new FutureTask<>(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    Server server;

                                    if (firstStart) {
                                        server = new Server();
                                        // Clamps the core count to 2..6 and adds the acceptor and
                                        // selector threads: 1 core gives 2+1+1 = 4 max threads, 8
                                        // cores give 6+1+1 = 8.
                                        int avProcessors = Math.min(6, Math.max(2, Runtime.getRuntime().availableProcessors()));
                                        final int maxThreads = avProcessors + ACCEPTOR_THREADS + SELECTOR_THREADS;
                                        QueuedThreadPool threadPool = new QueuedThreadPool();
                                        threadPool.setName("Jetty-server-threads");
                                        threadPool.setMinThreads(3);
                                        threadPool.setMaxThreads(maxThreads);
                                        // 3 is below Thread.NORM_PRIORITY (5).
                                        threadPool.setThreadsPriority(SERVER_THREAD_PRIORITY);
                                        // a newly created server gets its own thread pool.
                                        server.setThreadPool(threadPool);
                                    } else {
                                        server = service.getServer();
                                    }

                                    // Set on every start, so a reused server picks up the new port
                                    // and host.
                                    server.setConnectors(new Connector[]{baseConnector});

                                    JettyService.log.log(Level.FINE, "Starting game server, isFirstStart = {0}.", firstStart);
                                    if (firstStart) {
                                        // The return value is discarded; the call only precedes
                                        // building the web app.
                                        CardServer.get(service.getClassLoader());
                                        AndroidWebAppContext webapp = new AndroidWebAppContext(service);

                                        webapp.setDefaultsDescriptor("asset:///war/WEB-INF/webdefault.xml");
                                        webapp.setContextPath("/");
                                        webapp.setWar(getWarPath());

                                        webapp.setConfigurationDiscovered(true);
                                        webapp.setServer(server);
                                        webapp.setConfigurations(new Configuration[]{
                                                new WebInfConfiguration(),
                                                new WebXmlConfiguration(),
                                                new MetaInfConfiguration(),
                                                new FragmentConfiguration()
                                        });
                                        // AssetResource answers directory listings from
                                        // war/WEB-INF/assets.list.
                                        webapp.setBaseResource(new AssetResource(service.getAssets(), new URL("asset:///war"), null));

                                        RequestLogHandler logHandler = new RequestLogHandler();
                                        logHandler.setRequestLog(new JULRequestLog());

                                        // HandlerCollection passes each request to every handler
                                        // in order, so the request log sees each request after the
                                        // web app.
                                        HandlerCollection handlerCollection = new HandlerCollection();
                                        handlerCollection.addHandler(webapp);
                                        handlerCollection.addHandler(logHandler);

                                        server.setHandler(handlerCollection);

                                        // Websocket endpoints are registered with an empty path
                                        // prefix under the service's class loader.
                                        Jetty8WebSocketContainerInitializer.registerServer(server, "", service.getClassLoader());
                                        Jetty8WebSocketContainerInitializer.addEndpoint(CardServerListener.class);
                                        Jetty8WebSocketContainerInitializer.addEndpoint(HostedGameListener.class);

                                        // Only a newly built server gets the service as a
                                        // lifecycle listener here.
                                        server.addLifeCycleListener(service);
                                    }

                                    // Stored before starting, because maybeEnterRunningState reads
                                    // service.getServer() when the started event arrives.
                                    service.setServer(server);
                                    // Exceptions from server.start() are logged inside the task
                                    // and do not reach the catch below.
                                    new AsyncTask<Server, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(final Server... servers) {
                                            final Server server = servers[0];
                                            // The class loader is set again because doInBackground
                                            // runs on another thread.
                                            ClassLoaders.withContextClassLoader(service.getClassLoader(), new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        server.start();
                                                    } catch (Exception ex) {
                                                        JettyService.log.log(Level.SEVERE, "Unable to start game server", ex);
                                                    }
                                                }
                                            });
                                            return null;
                                        }
                                    }.execute(server);
                                    return null;
                                }
                            })).get();
                } catch (Exception ex) {
                    // Unwraps the ExecutionException that FutureTask.get() uses for a failure in
                    // call(), so the log and FailedState carry the real cause.
                    Throwable root = ex;
                    if (ex instanceof ExecutionException) {
                        Throwable ex2 = ((ExecutionException) ex).getCause();
                        if (ex2 != null) {
                            root = ex2;
                        }
                    }
                    Logger.getLogger(StartingState.class.getName()).log(Level.SEVERE, "Unable to start server", root);
                    // As for a failure of server.start(), the listeners learn of it through FailedState.
                    service.setState(new FailedState(service, root));
                }
    }

    /**
     * Called from both events, so either arrival order works. Example: a P2P server that starts
     * before the binder arrives stays here until onMDNSManagerServiceBound calls again.
     */
    private void maybeEnterRunningState() {
        if (service.getServer().isStarted()) {
            if (getConfig().p2pRequested != JettyService.P2PRequest.P2P|| service.isRegisteredForMDNS()) {
                service.setState(new RunningState(service, getConfig()));
            }
        }
    }
}
