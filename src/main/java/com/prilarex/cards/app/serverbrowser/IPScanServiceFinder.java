/*
 * Probes a list of base URLs for a game server's status page and reports each one that replies.
 * start resolves every base URL against urlPath and runs one UrlProber per URL on a small pool of
 * daemon threads. A final task then shuts the pool down. Each prober retries failed connections,
 * unmarshals a 200 reply into a ServerStatusDTO, and hands a GameServer to an
 * ActivatingServiceCollector wrapped around the caller's collector. The static entry points build
 * the URL list from preferences and wrap the caller's Callback so results reach it on the UI
 * thread.
 */
package com.prilarex.cards.app.serverbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.prilarex.android.jaxrs.ClientProvider;
import com.prilarex.android.util.http.HttpURLConnectionFactory;
import com.prilarex.android.websocket.container.JWSContainerProvider;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.rest.api.ServerStatusDTO;
import com.prilarex.utils.Callback;
import com.prilarex.utils.Callbacks;
import com.prilarex.utils.executors.ThreadsFirstThreadPoolExecutor;
import com.prilarex.xml.bind.api.XmlBindException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IPScanServiceFinder {
    public static final Logger log = Logger.getLogger(IPScanServiceFinder.class.getName());
    /**
     * Pause after a failed connection before the next attempt.
     */
    private static final int HTTP_RETRY_MS = 3000;
    public static final String URL_PATH = "cards-server/status";
    /**
     * Used only as the connect timeout of each attempt.
     */
    public static final int TIMEOUT_MILLIS = 1000;
    public static final int DEFAULT_PORT = 8080;
    /**
     * Attempts per URL when the caller gives no count.
     */
    private static final int DEFAULT_MAX_TRIES = 5;
    /**
     * Null until start, and null again once stop has finished; start is ignored while it is set.
     */
    private ExecutorService service;
    private final ServiceCollector serviceCollector;
    private int maxTries = DEFAULT_MAX_TRIES;
    private final String urlPath;

    IPScanServiceFinder(ServiceCollector cc, Activity context, String urlPath, int maxTries) {
        // Every discovery passes through the activation check before it reaches cc.
        this.serviceCollector = new ActivatingServiceCollector(cc, context);
        this.urlPath = urlPath;
        this.maxTries = maxTries;
        context.setProgressBarVisibility(true);
        // Must be initialised before its SSL socket factory is requested below for the websocket
        // container.
        HttpURLConnectionFactory.init(context);
        try {
            JWSContainerProvider.initialize(HttpURLConnectionFactory.get().createSSLSocketFactory());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            // A failure to build the SSL socket factory aborts construction with an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    public static final URL localServerUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CardsApplication.getContext());
        try {
            // The port comes from the server_port preference with DEFAULT_PORT as fallback, and
            // the empty file leaves the URL without a path.
            return new URL("http",
                    "127.0.0.1",
                    Prefs.getIntPref(prefs,"server_port", DEFAULT_PORT), "");
        } catch (MalformedURLException ex) {
            log.log(Level.SEVERE, "Malformed URL", ex);
            throw new IllegalStateException();
        }
    }

    /**
     * Obtains a URI to access the local server.
     * @return a URI in the form http://127.0.0.1:port/cards-server/
     */
    public static Uri getLocalServerUri() {
        // URL_PATH minus its trailing status is cards-server/, so with port 8080 the result is the
        // local root on port 8080 followed by cards-server/.
        return Uri.parse(localServerUrl().toString()).buildUpon().appendEncodedPath(URL_PATH.substring(0, URL_PATH.length() - "status".length())).build();
    }

    public static void findWellKnownServers(final Activity activity, final Callback<GameServer> callback) {
        ServiceCollector cc = new ServiceCollector() {
            @Override
            public void serviceDiscovered(GameServer gameServer) {
                // Probing runs on scanner threads, so each result is reposted to the UI thread
                // before the callback sees it.
                activity.runOnUiThread(Callbacks.asRunnable(callback, gameServer));
            }
        };
        // Each call builds a new finder, so the guard in start only blocks restarting that one
        // instance.
        new IPScanServiceFinder(cc, activity, IPScanServiceFinder.URL_PATH, DEFAULT_MAX_TRIES).start(wellKnownServers(activity));
    }

    public static void findServerWithURL(final Activity ctx, URL serverUrl, final Callback<GameServer> callback) {
        findServerWithURL(ctx, serverUrl, callback, DEFAULT_MAX_TRIES);
    }

    public static void findServerWithURL(final Activity ctx, URL serverUrl, final Callback<GameServer> callback, int maxTries) {
        ServiceCollector cc = new ServiceCollector() {
            @Override
            public void serviceDiscovered(GameServer gameServer) {
                ctx.runOnUiThread(Callbacks.asRunnable(callback, gameServer));
            }
        };
        // Probes this single URL with the caller's attempt count.
        new IPScanServiceFinder(cc, ctx, IPScanServiceFinder.URL_PATH, maxTries).start(Collections.singletonList(serverUrl));
    }

    public static URL remoteServerURL(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        URI remoteServerURI = Prefs.getDefaultRemoteServerRootURI(prefs);
        URL remoteServerURL = null;
        try {
            // On failure the error is logged and null is returned, which callers treat as no
            // remote server.
            remoteServerURL = remoteServerURI.toURL();
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "Unable to parse remote server {0}", remoteServerURI);
        }
        return remoteServerURL;
    }

    private static List<URL> wellKnownServers(Context context) {
        // The local server is always probed first; the remote one is added only when its URL
        // parses.
        List<URL> serverList = Lists.newArrayList(localServerUrl());
        URL remoteServerURL = remoteServerURL(context);
        if (remoteServerURL != null) {
            serverList.add(remoteServerURL);
        }
        return serverList;
    }

    final void start(List<URL> baseUrls) {
        if (service != null) {
            log.warning("Ignored attempt to start already running executor.");
        } else {
            // Core size 1, up to 4 threads, idle threads dropped after 60 seconds, with an
            // unbounded queue for waiting probes.
            service = new ThreadsFirstThreadPoolExecutor(1, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "Game Server Scanner");
                    // Daemon threads never keep the process alive while a scan is still running.
                    t.setDaemon(true);
                    // Code on these threads that loads classes through the context loader gets the
                    // app's class loader.
                    t.setContextClassLoader(CardsApplication.get().getClassLoader());
                    return t;
                }
            });
            for (URL url : baseUrls) {
                try {
                    // Relative resolution: a base with an empty path, like the local URL, becomes
                    // the root plus cards-server/status, while a base path without a trailing
                    // slash loses its last segment.
                    service.submit(new UrlProber(serviceCollector, new URL(url, urlPath), maxTries, HTTP_RETRY_MS));
                } catch (MalformedURLException mue) {
                    // Only this URL is skipped; the others are still probed.
                    log.log(Level.SEVERE, "Invalid url.");
                }
            }
            // Submitted after every prober, so it is queued behind them and starts a shutdown that
            // still lets the queued probes finish.
            service.submit(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            });
        }
    }

    void stop() {
        // Runs on its own thread because stop is called from a pool task, and waiting for the pool
        // to terminate from inside it would wait on that very task until the ten-second limit.
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (service != null) {
                    // No new tasks are accepted, but running and queued probes go on.
                    service.shutdown();
                    try {
                        service.awaitTermination(10, TimeUnit.SECONDS);
                        // After up to ten seconds anything still running is interrupted, and
                        // UrlProber answers an interrupt during its retry pause by ending.
                        service.shutdownNow();
                    } catch (InterruptedException ex) {
                        log.log(Level.SEVERE, "Timed out waiting for shutdown", ex);
                    }
                    // Cleared whether or not the wait was interrupted.
                    service = null;
                }
            }
        };
        thread.start();
    }

    /**
     * Requests one status URL until it gets a reply or runs out of attempts, with tries counting
     * down as attempts are spent.
     */
    private static class UrlProber implements Runnable {
        private final ServiceCollector serviceCollector;
        private final URL url;
        private int tries;
        private final int retryDelayMs;

        public UrlProber(ServiceCollector serviceCollector, URL url, int tries, int retryDelayMs) {
            this.serviceCollector = serviceCollector;
            this.url = url;
            this.tries = tries;
            this.retryDelayMs = retryDelayMs;
        }

        @Override
        public void run() {
            // Each pass is one attempt. With tries = 5 and an unreachable host, five connects each
            // time out after a second, and each is followed by a three-second pause.
            while (tries > 0) {
                int responseCode;
                try {
                    if (log.isLoggable(Level.FINE)) {
                        log.log(Level.FINE, "Scanning {0}", url.toString());
                    }
                    HttpURLConnection connection = HttpURLConnectionFactory.get().open(url);
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    // Asks for XML, the format the unmarshaller below decodes.
                    connection.setRequestProperty("Accept", "application/xml");
                    // Caching is off so every attempt reaches the server.
                    connection.setUseCaches(false);
                    connection.connect();
                    try {
                        if ((responseCode = connection.getResponseCode()) == 200) {
                            InputStream responseStream = connection.getInputStream();
                            // The whole body is read into memory before decoding.
                            byte[] allData = ByteStreams.toByteArray(responseStream);
                            ServerStatusDTO status = ClientProvider.getUnmarshaller().unmarshal(new ByteArrayInputStream(allData), ServerStatusDTO.class);
                            GameServer service = new GameServer(url, status);
                            log.log(Level.INFO, "Discovered {0}", url.toString());
                            // Called on this scanner thread, not the UI thread.
                            serviceCollector.serviceDiscovered(service);
                        } else {
                            // Any other status is logged and ends the probe without a retry,
                            // through the break below.
                            log.log(Level.FINE, "Got response {0} from {1}", new Object[]{responseCode, url.toString()});
                        }
                    } catch (XmlBindException xbe) {
                        log.log(Level.INFO, "Unable to decode server response: {0}", xbe.getMessage());
                        // A reply that won't decode uses up an attempt and retries at once, with
                        // no pause and without the decrement at the end of the loop.
                        --tries;
                        continue;
                    } finally {
                        connection.getInputStream().close();
                        connection.disconnect();
                    }
                    // Reached after a decoded reply or a non-200 status, since one reply is
                    // enough.
                    break;
                } catch (MalformedURLException mue) {
                    // A bad URL can't succeed on retry, so it ends the probe at once.
                    throw new RuntimeException(mue);
                } catch (IOException iex) {
                    log.log(Level.FINE, "Failed contacting {0} - {1}: {2}", new Object[]{url.toString(), tries > 0 ? "retrying" : "giving up", iex.getMessage()});
                    if (tries > 0) {
                        try {
                            Thread.sleep(retryDelayMs);
                        } catch (InterruptedException inex) {
                            log.info("Scan interrupted");
                            // Restores the interrupt flag so the pool thread still sees the
                            // interrupt.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                } catch (RuntimeException rte) {
                    log.log(Level.SEVERE, "Got unexpected RTE:", rte);
                    // Rethrown after logging; submit keeps it in the task's Future, so the other
                    // probes continue.
                    throw rte;
                }
                // Reached only after an IOException, so each connection failure costs one attempt.
                --tries;
            }
        }
    }
}
