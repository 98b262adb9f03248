/*
 * Builds and starts, once per JVM, a Jetty server on the loopback address that serves the war
 * folder as a web app together with the server's websocket endpoints. Before starting, it installs
 * a policy granting every permission and registers the services the server looks up from
 * ServiceRegistry, including one that reports no purchases. warContext hides two service files
 * from the web app's class loader so the server starts without those stores. start returns the
 * root URL with the port the system chose, and later calls return that same root.
 */
package com.prilarex.cards.server;

import com.prilarex.cards.app.resteasy.RestEasyContextFixup;
import com.prilarex.cards.server.iap.AbstractServerIAPService;
import com.prilarex.cards.server.iap.IAPException;
import com.prilarex.cards.server.iap.ServerIAPService;
import com.prilarex.cards.server.modprovider.ModStore;
import com.prilarex.jettywebsocketcontainer.Jetty8WebSocketContainerInitializer;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

import java.io.IOException;
import java.net.URL;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

/**
 * The server as the app's StartingState builds it, on 127.0.0.1 with the war of
 * src/main/assets/war. Started once per test JVM, by the first test class that asks for it.
 */
public final class TestServer
{
    /**
     * Set only after the server has started, so a non-null value means it is running.
     */
    private static String base;

    private TestServer()
    {
    }

    /** The store behind the server answers that nothing is paid for. */
    static class UnpaidIAPService extends AbstractServerIAPService
    {
        /**
         * Every purchase attempt throws IAPException, and the set of purchased ids is always
         * empty.
         */
        @Override
        public String getNonceData(String licenseeId) throws IAPException {
            throw new IAPException("No purchases here");
        }

        @Override
        public Set<String> getPurchasedSkuIds(String licenseeId) {
            return Collections.emptySet();
        }

        @Override
        public void registerPurchase(String licenseeId, String skuId, String purchaseToken) throws IAPException {
            throw new IAPException("No purchases here");
        }

        @Override
        public void dispose() {
        }

        @Override
        public String maybeGiftSku(String licenseeId, String skuId, String recipientId, GiftAction giftAction, String message) {
            // Every gift request answers null.
            return null;
        }
    }

    /**
     * Jetty 8 asks the AccessController before handing out the context class loader; on Android
     * that check passes, on the JVM it needs a policy that grants it.
     */
    public static void grantAllPermissions()
    {
        // Replaces the policy for the whole JVM; implies answering true grants every permission to
        // every protection domain.
        Policy.setPolicy(new Policy() {
            @Override
            public boolean implies(ProtectionDomain domain, Permission permission) {
                return true;
            }
        });
    }

    /**
     * The app's war as a web app run outside the app; the caller names where its files are.
     */
    static WebAppContext warContext(ClassLoader classLoader) throws IOException
    {
        WebAppContext webapp = new WebAppContext();
        // The app's GameTemplateStore and local ModStore keep their data in the app's database and
        // folders, which need Android: off the device the server runs without them, as it allows.
        webapp.setClassLoader(new WebAppClassLoader(new ClassLoader(classLoader) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                // The two service files answer an empty enumeration, so a service lookup through
                // this loader finds no implementation; every other resource comes from the parent
                // loader.
                return name.equals("META-INF/services/" + GameTemplateStore.class.getName())
                        || name.equals("META-INF/services/" + ModStore.class.getName())
                        ? Collections.<URL>emptyEnumeration() : super.getResources(name);
            }
        }, webapp));
        // Paths are relative to the working directory, so the tests need to run from the project
        // root.
        webapp.setDefaultsDescriptor("src/main/assets/war/WEB-INF/webdefault.xml");
        // Jetty applies an override descriptor after web.xml, so its entries take precedence.
        webapp.addOverrideDescriptor("src/test/resources/com/prilarex/cards/server/war-folder-decks.xml");
        webapp.setContextPath("/");
        webapp.setConfigurationDiscovered(true);
        // A failing servlet or filter at startup makes start throw instead of leaving the app
        // unavailable.
        webapp.setThrowUnavailableOnStartupException(true);
        // Only these configurations run: WEB-INF contents, web.xml with its descriptors, META-INF
        // resources and web fragments.
        webapp.setConfigurations(new Configuration[]{
                new WebInfConfiguration(),
                new WebXmlConfiguration(),
                new MetaInfConfiguration(),
                new FragmentConfiguration()
        });
        return webapp;
    }

    /**
     * Starts the server unless it runs already.
     *
     * @return its root, "http://127.0.0.1:PORT"
     */
    public static synchronized String start() throws Exception
    {
        // Together with synchronized, this check makes concurrent first calls start only one
        // server.
        if (base != null) {
            return base;
        }
        grantAllPermissions();
        // What the app's CardsApplication registers before the server starts.
        ServiceRegistry.get().registerService(ContextFixup.class, new RestEasyContextFixup());
        // Purchases are answered by UnpaidIAPService.
        ServiceRegistry.get().registerService(ServerIAPService.class, new UnpaidIAPService());
        ClassLoader classLoader = TestServer.class.getClassLoader();

        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, read back after start.
        connector.setPort(0);
        server.setConnectors(new Connector[]{connector});

        // Called for its effect of getting the CardServer for this class loader before the web app
        // starts; the result is not kept.
        CardServer.get(classLoader);
        WebAppContext webapp = warContext(classLoader);
        webapp.setWar("src/main/assets/war");
        HandlerCollection handlers = new HandlerCollection();
        handlers.addHandler(webapp);
        server.setHandler(handlers);

        // The server is registered and both endpoints are added before server.start.
        Jetty8WebSocketContainerInitializer.registerServer(server, "", classLoader);
        Jetty8WebSocketContainerInitializer.addEndpoint(CardServerListener.class);
        Jetty8WebSocketContainerInitializer.addEndpoint(HostedGameListener.class);
        server.start();
        // getLocalPort is read only after start, once port 0 has been bound to a real port.
        base = "http://127.0.0.1:" + connector.getLocalPort();
        return base;
    }
}
