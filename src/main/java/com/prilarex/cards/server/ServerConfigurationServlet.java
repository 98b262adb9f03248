/*
 * Bootstraps the server in servlet init and tears it down in destroy, answering no requests
 * itself. init registers services in order: configuration, then decks, then CardServer startup,
 * asset stores, an optional activation store, and factories for the platform, XML binding and
 * random numbers. Later steps rely on earlier ones, since creating the activation store reads
 * ServerConfiguration.get() and adds a CardServer shutdown hook. Most providers are found through
 * ServiceLoader with the web application's class loader.
 */
package com.prilarex.cards.server;

import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.prilarex.cards.api.XmlBindProviderFactory;
import com.prilarex.cards.api.games.RandomProvider;
import com.prilarex.cards.assets.backgrounds.BackgroundStore;
import com.prilarex.cards.assets.decks.DeckStore;
import com.prilarex.cards.assets.gameobjects.GameObjectStore;
import com.prilarex.cards.server.activation.ActivationStore;
import com.prilarex.cards.server.decks.DeckProvider;
import com.prilarex.cards.server.decks.SimpleDeckStore;
import com.prilarex.cards.server.iap.ServerIAPService;
import com.prilarex.platform.Platform;
import com.prilarex.utils.serviceregistry.ServiceRegistry;
import com.prilarex.xml.bind.api.XmlBindProvider;

import java.io.IOException;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ServerConfigurationServlet extends GenericServlet
{
    private static final long serialVersionUID = 1L;

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config); 
        // Boolean.valueOf makes only a case-insensitive true switch these flags on; absent
        // parameters leave the system properties untouched.
        if (Boolean.valueOf(config.getInitParameter("cheatMode")))
            System.setProperty("cards.cheat", Boolean.toString(true));
        if (Boolean.valueOf(config.getInitParameter("saveTemplates")))
            System.setProperty("com.prilarex.cards.saveTemplatesEnabled", Boolean.toString(true));

        // Registered first, because later steps read configuration values.
        ServiceRegistry.get().registerService(Configuration.class, new JettyServerConfiguration(config));
        DeckProvider deckProvider = ServiceRegistry.get().getService(DeckProvider.class);
        // A DeckProvider already in the registry is kept; otherwise the first ServiceLoader
        // implementation is used, and iterator().next() throws NoSuchElementException when there
        // is none.
        if (deckProvider == null) {
            deckProvider = ServiceLoader.load(DeckProvider.class, config.getServletContext().getClassLoader()).iterator().next();
            ServiceRegistry.get().registerService(DeckProvider.class, deckProvider);
        }
        ServiceRegistry.get().registerService(DeckStore.class, new SimpleDeckStore(deckProvider));
        // Runs after configuration and decks are registered and before the stores and activation
        // store.
        CardServer.get().onStartup(config.getServletContext());
        registerStores(config.getServletContext());
        String className = config.getInitParameter("com.prilarex.server.activationStore");
        Logger.getLogger(ActivationService.class.getName()).log(Level.INFO, "Using activation store {0}", className);
        if (!Strings.isNullOrEmpty(className))
        {
            // The supplier is invoked at once, so the activation store is created, initialised and
            // given its shutdown hook during init; an empty or missing parameter skips it.
            ServiceRegistry.get().registerService(ActivationStore.class, getStoreSuppler(className).get());
        }
        ServiceRegistry.get().registerService(Platform.class, new Supplier<Platform>() {
            @Override
            public Platform get()
            {
                // This lookup runs each time the supplier's get is called, not during init, and
                // uses the default ServiceLoader class loader rather than the servlet's.
                return ServiceLoader.load(Platform.class).iterator().next();
            }
        });
        final ClassLoader servletClassLoader = config.getServletContext().getClassLoader();
        ServiceRegistry.get().registerService(XmlBindProviderFactory.class, new XmlBindProviderFactory()
        {
            @Override
            public XmlBindProvider get()
            {
                return ServiceLoader.load(XmlBindProvider.class, servletClassLoader).iterator().next();
            }
        });
        ServiceRegistry.get().registerService(RandomProvider.class, new RandomProvider() {
            @Override
            public int randomNumber(int max) {
                // Math.random() lies in [0, 1), so for a positive max the result runs from 0 to
                // max - 1; max 52 gives 0 to 51.
                return (int)(Math.random() * max);
            }
        });
    }

    private void registerStores(ServletContext servletContext)
    {
        // These services are constructed only when no store of that type is registered yet; the
        // new instances are not kept here.
        if (ServiceRegistry.get().getService(BackgroundStore.class) == null)
        {
            new BackgroundService(servletContext);
        }
        if (ServiceRegistry.get().getService(GameObjectStore.class) == null)
        {
            new GameObjectService(servletContext);
        }
        // Registered as a ServiceLoader-backed supplier, which destroy later looks up and
        // disposes.
        ServiceRegistry.get().registerService(ServerIAPService.class, ServiceRegistry.serviceLoaderSupplier(ServerIAPService.class, servletContext.getClassLoader()));
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
    }

    @Override
    public void destroy()
    {
        // CardServer shuts down before the IAP service is disposed.
        CardServer.get().onShutdown();
        ServiceRegistry.get().getService(ServerIAPService.class).dispose();
    }

    private static Supplier<ActivationStore> getStoreSuppler(final String className) {
        return new Supplier<ActivationStore>() {
            @Override
            public ActivationStore get() {
                final ActivationStore store;
                try {
                    // The class needs an accessible no-argument constructor; a reflection failure
                    // becomes a RuntimeException without the original cause.
                    store = (ActivationStore)Class.forName(className).newInstance();
                } catch (InstantiationException|IllegalAccessException|ClassNotFoundException e) {
                    throw new RuntimeException("Unable to instantiate ActivationStore class " + className);
                }
                // Depends on ServerConfiguration.get() already returning an instance.
                store.initialise(ServerConfiguration.get().getProperties());
                // Disposal is tied to CardServer shutdown, not to this servlet's destroy.
                CardServer.get().addShutdownHook(new Runnable() {
                    @Override
                    public void run() {
                        store.dispose();
                    }
                });
                return store;
            }
        };
    }
}
