/*
 * Implements the JAX-RS Client by passing itself to each WebTargetImpl it creates, and offers
 * package-level methods that act as a registry: configureConnection runs the request filters on a
 * request context, and the two lookups pick a body writer or reader. Only plain object
 * registration, registration by a class with a no-argument constructor, and targets from a string
 * or URI are supported; every other configuration, TLS, link or priority method throws
 * UnsupportedOperationException.
 */
package com.prilarex.android.jaxrs;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Client over HttpURLConnection. Registered components are sorted by the interfaces they
 * implement: request filters run in registration order before each request, and the first
 * reader or writer that accepts a type and media type is used.
 */
public class ClientImpl implements Client
{
    /**
     * Handed out through getNetworkExecutor and left running by close.
     */
    private final ExecutorService networkExecutor;
    private final List<ClientRequestFilter> requestFilters = new ArrayList<>();
    private final List<MessageBodyReader<?>> readers = new ArrayList<>();
    private final List<MessageBodyWriter<?>> writers = new ArrayList<>();

    ClientImpl(ExecutorService networkExecutor)
    {
        this.networkExecutor = networkExecutor;
    }

    ExecutorService getNetworkExecutor()
    {
        return networkExecutor;
    }

    void configureConnection(ClientRequestContext requestContext) throws IOException
    {
        for (ClientRequestFilter filter : requestFilters)
        {
            // An IOException from one filter stops the rest and reaches the caller.
            filter.filter(requestContext);
        }
    }

    <T> MessageBodyWriter<T> getMessageBodyWriter(Entity<T> entity, MediaType mediaType)
    {
        // The entity's runtime class serves as both type and generic type, so an ArrayList<String>
        // entity is offered to writers as a plain ArrayList; a null entity value throws
        // NullPointerException here.
        Class<?> type = entity.getEntity().getClass();
        for (MessageBodyWriter<?> writer : writers)
        {
            if (writer.isWriteable(type, type, entity.getAnnotations(), mediaType))
            {
                // The first writer that accepts wins, so registration order sets priority; the
                // cast is unchecked.
                return (MessageBodyWriter<T>) writer;
            }
        }
        // Null means no writer fits, which the caller must handle.
        return null;
    }

    <T> MessageBodyReader<T> getMessageBodyReader(Class<T> type, Type genericType, Annotation[] annotations, MediaType mediaType)
    {
        // Same first-match rule, but the caller supplies the generic type and annotations.
        for (MessageBodyReader<?> reader : readers)
        {
            if (reader.isReadable(type, genericType, annotations, mediaType))
            {
                return (MessageBodyReader<T>) reader;
            }
        }
        return null;
    }

    /**
     * Connections are opened per request and closed after it, so there is nothing to release; the
     * network executor is shared and stays running.
     */
    @Override
    public void close()
    {
    }

    @Override
    public WebTarget target(String uri)
    {
        // Each target gets its own UriBuilder and this client, so components registered after the
        // target is made are still found through this client.
        return new WebTargetImpl(UriBuilder.fromUri(uri), this);
    }

    @Override
    public WebTarget target(URI uri)
    {
        return new WebTargetImpl(UriBuilder.fromUri(uri), this);
    }

    @Override
    public WebTarget target(UriBuilder uriBuilder)
    {
        // Only string and URI targets are supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget target(Link link)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation.Builder invocation(Link link)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public SSLContext getSslContext()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public HostnameVerifier getHostnameVerifier()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Configuration getConfiguration()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Client property(String name, Object value)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Registers a new instance made with the class's public no-argument constructor.
     */
    @Override
    public Client register(Class<?> componentClass)
    {
        try
        {
            // The new instance is then sorted exactly as in register(Object).
            return register(componentClass.newInstance());
        }
        catch (InstantiationException | IllegalAccessException e)
        {
            throw new IllegalArgumentException("Unable to instantiate " + componentClass, e);
        }
    }

    @Override
    public Client register(Class<?> componentClass, int priority)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Client register(Class<?> componentClass, Class<?>... contracts)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Client register(Class<?> componentClass, Map<Class<?>, Integer> contracts)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * A component may implement several of the interfaces, e.g. a provider that both reads and
     * writes, and is then added to each list.
     */
    @Override
    public Client register(Object component)
    {
        // The checks are not exclusive; a component implementing none of the interfaces is
        // ignored, yet register still returns this.
        if (component instanceof ClientRequestFilter)
        {
            requestFilters.add((ClientRequestFilter) component);
        }
        if (component instanceof MessageBodyReader)
        {
            readers.add((MessageBodyReader<?>) component);
        }
        if (component instanceof MessageBodyWriter)
        {
            writers.add((MessageBodyWriter<?>) component);
        }
        return this;
    }

    @Override
    public Client register(Object component, int priority)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Client register(Object component, Class<?>... contracts)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Client register(Object component, Map<Class<?>, Integer> contracts)
    {
        throw new UnsupportedOperationException();
    }
}
