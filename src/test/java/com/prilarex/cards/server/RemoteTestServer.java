/*
 * Runs the card server in a child JVM for tests. start launches this class's main on the same
 * classpath and reads the child's merged output on a daemon thread. It returns once the line READY
 * arrives. main registers the services the server uses, binds Jetty over TLS on the loopback port
 * with the test keystore, prints READY, and then blocks until its standard input ends.
 * trustingSocketFactory builds client sockets from that same keystore, and stop ends the child,
 * first gently and then forcibly.
 */
package com.prilarex.cards.server;

import com.google.common.base.Optional;
import com.prilarex.cards.app.resteasy.RestEasyContextFixup;
import com.prilarex.cards.rest.api.ActivationTokenDTO;
import com.prilarex.cards.server.activation.ActivationException;
import com.prilarex.cards.server.activation.ActivationStore;
import com.prilarex.cards.server.iap.ServerIAPService;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * This project's server as the app's internet server, where Prefs sends it: https on
 * 127.0.0.1:8443, the war of src/main/assets/war plus the files of a second folder, and one
 * activated licence session. It runs in a JVM of its own, so nothing it registers reaches the
 * app's in-process game server.
 */
public final class RemoteTestServer
{
    /**
     * The Jetty connector and trustingSocketFactory both load this file, so the client trusts
     * exactly the certificate the server presents.
     */
    public static final String KEYSTORE = "src/test/resources/com/prilarex/cards/app/dlc/server.p12";
    private static final String KEYSTORE_PASSWORD = "settings-dlc";
    /**
     * The child prints this once Jetty has started. Any other line seen before it is only
     * collected for the failure message.
     */
    private static final String READY = "READY";

    private final Process process;

    private RemoteTestServer(Process process)
    {
        this.process = process;
    }

    /**
     * Starts the server in a new JVM and waits at most a minute until it answers.
     *
     * @param extraWar folder whose files are added to the war's
     * @param sessionId the activation session the server takes as licensed
     * @param token that session's token
     */
    public static RemoteTestServer start(String extraWar, UUID sessionId, String token) throws Exception
    {
        // The running JVM's own java binary and classpath are used, so the child sees the same
        // classes, this one included.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // redirectErrorStream merges stderr into stdout, so a stack trace from a failed start
        // reaches the collected output. The arguments follow main's order: extra war folder,
        // session id, token.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                RemoteTestServer.class.getName(), extraWar, sessionId.toString(), token)
                .redirectErrorStream(true).start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Reading on a separate thread lets the loop below wait with a timeout through poll. A
        // readLine on this thread could block past the minute.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // the server has gone
            }
        });
        // This is a daemon thread, so a child whose output never closes cannot keep the test JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
        StringBuilder output = new StringBuilder();
        long end = System.currentTimeMillis() + 60000;
        // left is recomputed from the fixed deadline on each pass. After 45 s of output lines, for
        // example, poll waits at most 15 s more.
        for (long left = 60000; left > 0; left = end - System.currentTimeMillis()) {
            String line = lines.poll(left, TimeUnit.MILLISECONDS);
            // A null from poll means the minute ran out, and READY means success. Any other line
            // is appended and the wait goes on.
            if (line == null || READY.equals(line)) {
                if (line != null) {
                    return new RemoteTestServer(process);
                }
                break;
            }
            output.append(line).append('\n');
        }
        // The child is killed before failing, so a half-started server does not keep the port.
        process.destroyForcibly();
        throw new AssertionError("The remote server did not start:\n" + output);
    }

    /** Stops the server and waits for its JVM to end. */
    public void stop() throws InterruptedException
    {
        // destroy asks the child to end first. If it has not ended after 20 s it is killed and
        // waited on for up to 10 s more, so stop returns within about 30 s.
        process.destroy();
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** Sockets that trust the server's certificate, and no other. */
    public static SSLSocketFactory trustingSocketFactory() throws Exception
    {
        // The keystore's certificate is the only trust anchor, so a server presenting any other
        // certificate fails the handshake.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean the client presents no certificate of its own.
        context.init(null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** The licence store of the server: the one session given is activated, no other. */
    static class OneSessionActivationStore implements ActivationStore
    {
        private final UUID sessionId;
        private final String token;

        OneSessionActivationStore(UUID sessionId, String token)
        {
            this.sessionId = sessionId;
            this.token = token;
        }

        @Override
        public void initialise(Properties properties) {
        }

        @Override
        public void dispose() {
        }

        @Override
        public int generateNonce() {
            // activateLicense below always throws, so this value is never paired with a successful
            // activation.
            return 0;
        }

        @Override
        public boolean isTokenValid(UUID userId, String token) {
            // Both the session id and its token must match. Any other user id is rejected even
            // when it carries the right token.
            return sessionId.equals(userId) && this.token.equals(token);
        }

        @Override
        public ActivationTokenDTO activateLicense(UUID userId, String licenseKey, String nonce) throws ActivationException {
            throw new ActivationException("No new activations here");
        }

        @Override
        public Optional<String> licenseId(UUID userId) {
            // The licence id is built from the session id, for example "licence-" followed by that
            // UUID, and is absent for every other user.
            return sessionId.equals(userId) ? Optional.of("licence-" + sessionId) : Optional.<String>absent();
        }
    }

    /** The server's JVM: arguments are the extra war folder, the session id and its token. */
    public static void main(String[] args) throws Exception
    {
        // The services are registered before CardServer.get is first called below, so they are
        // already in the registry when the server is created with this class loader.
        TestServer.grantAllPermissions();
        ServiceRegistry.get().registerService(ContextFixup.class, new RestEasyContextFixup());
        ServiceRegistry.get().registerService(ServerIAPService.class, new TestServer.UnpaidIAPService());
        ServiceRegistry.get().registerService(ActivationStore.class, new OneSessionActivationStore(UUID.fromString(args[1]), args[2]));
        ClassLoader classLoader = RemoteTestServer.class.getClassLoader();
        CardServer.get(classLoader);

        SslContextFactory ssl = new SslContextFactory(KEYSTORE);
        ssl.setKeyStoreType("PKCS12");
        ssl.setKeyStorePassword(KEYSTORE_PASSWORD);
        SslSelectChannelConnector connector = new SslSelectChannelConnector(ssl);
        connector.setHost("127.0.0.1");
        connector.setPort(8443);
        Server server = new Server();
        server.setConnectors(new Connector[]{connector});
        WebAppContext webapp = TestServer.warContext(classLoader);
        // The war's folder is listed first, so for a path present in both folders the war's file
        // is the one served; args[0] only adds its files alongside.
        webapp.setBaseResource(new ResourceCollection(new String[]{"src/main/assets/war", args[0]}));
        server.setHandler(webapp);
        // Another test JVM may still hold the port for a while.
        long end = System.currentTimeMillis() + 30000;
        // Binding is retried every 500 ms. After 30 s the BindException is rethrown and ends main,
        // so start never sees READY and fails.
        while (true) {
            try {
                connector.open();
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.start();
        // This is printed only after server.start returns, so start in the test JVM returns only
        // once the server is up.
        System.out.println(READY);
        // Ends with the test JVM, which holds the other end of standard input.
        while (System.in.read() != -1) {
        }
        // System.exit ends the JVM even though the started server's threads are still running.
        System.exit(0);
    }
}
