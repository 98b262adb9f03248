/*
 * Supplies the app's JAX-RS clients from two pieces of static state: the executor set by init,
 * which build hands to every ClientImpl, and the unmarshaller set by bindPackages, which other
 * code fetches through getUnmarshaller. The state is static because the JAX-RS runtime creates
 * this builder itself through ClientBuilder, so no instance can be configured beforehand. Every
 * other ClientBuilder method throws UnsupportedOperationException, so a client cannot be
 * configured through the builder chain and callers go straight to build.
 */
package com.prilarex.android.jaxrs;

import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.XmlBindProvider;
import com.prilarex.xml.bind.api.XmlUnmarshaller;

import java.io.IOException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Configuration;
import javax.xml.parsers.ParserConfigurationException;

/**
 * ClientBuilder found by ClientBuilder.newClient() through META-INF/services. init must be called
 * before any client is built, as every client runs its requests on that network executor.
 * bindPackages sets up the shared unmarshaller.
 */
public class ClientProvider extends ClientBuilder
{
    /**
     * Null until init runs; build passes whatever value it holds at that moment, so clients built
     * earlier keep the executor they were given.
     */
    private static ExecutorService networkExecutor;
    /**
     * Null until bindPackages runs; a later call replaces it for all callers of getUnmarshaller.
     */
    private static XmlUnmarshaller unmarshaller;

    public static void init(ExecutorService networkExecutor)
    {
        ClientProvider.networkExecutor = networkExecutor;
    }

    /**
     * Uses the first XmlBindProvider found through the class loader. The unmarshaller keeps a
     * parser per thread, so any thread may use it.
     */
    public static void bindPackages(ClassLoader classLoader, List<String> packages) throws IOException, ClassNotFoundException, ParserConfigurationException, XmlBindException
    {
        // next throws NoSuchElementException when the class loader finds no XmlBindProvider
        // registration.
        XmlBindProvider provider = ServiceLoader.load(XmlBindProvider.class, classLoader).iterator().next();
        provider.init(classLoader, packages);
        // Assigned only after init and createUnmarshaller both succeed; if either throws, the
        // previous unmarshaller stays in place.
        unmarshaller = provider.createUnmarshaller();
    }

    /**
     * Returns null if bindPackages has not run yet.
     */
    public static XmlUnmarshaller getUnmarshaller()
    {
        return unmarshaller;
    }

    @Override
    public Client build()
    {
        // Each call makes a new ClientImpl; the executor is the only thing shared between clients
        // here.
        return new ClientImpl(networkExecutor);
    }

    @Override
    public ClientBuilder withConfig(Configuration config)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder sslContext(SSLContext sslContext)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder keyStore(KeyStore keyStore, char[] password)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder trustStore(KeyStore trustStore)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder hostnameVerifier(HostnameVerifier verifier)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Configuration getConfiguration()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder property(String name, Object value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder register(Class<?> componentClass)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder register(Class<?> componentClass, int priority)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder register(Class<?> componentClass, Class<?>... contracts)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder register(Class<?> componentClass, Map<Class<?>, Integer> contracts)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder register(Object component)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder register(Object component, int priority)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder register(Object component, Class<?>... contracts)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder register(Object component, Map<Class<?>, Integer> contracts)
    {
        throw new UnsupportedOperationException();
    }
}
