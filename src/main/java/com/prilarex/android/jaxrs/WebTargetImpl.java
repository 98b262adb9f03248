/*
 * Describes a request URI for the JAX-RS client. path, resolveTemplate and queryParam each clone
 * the UriBuilder and return a new target, so the receiver is left unchanged and targets can be
 * shared and branched. request() hands the target to an InvocationBuilder, which later produces
 * the invocation that calls getUri. Methods not backed by the UriBuilder, such as register,
 * property and the other template variants, throw UnsupportedOperationException.
 */
package com.prilarex.android.jaxrs;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configurable;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

public class WebTargetImpl implements WebTarget
{
    /**
     * Only cloned by this class, never changed in place; the builder passed to the constructor is
     * held as given.
     */
    private final UriBuilder uriBuilder;
    private final ClientImpl client;

    public WebTargetImpl(UriBuilder uri, ClientImpl client)
    {
        this.uriBuilder = uri;
        this.client = client;
    }

    /**
     * Builds a fresh URI on each call; InvocationImpl calls it when opening the connection and
     * again for log text, and a template left unresolved makes build throw
     * IllegalArgumentException.
     */
    @Override
    public URI getUri()
    {
        return uriBuilder.build();
    }

    @Override
    public UriBuilder getUriBuilder()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget path(String path)
    {
        return new WebTargetImpl(uriBuilder.clone().path(path), client);
    }

    @Override
    public WebTarget resolveTemplate(String name, Object value)
    {
        return new WebTargetImpl(uriBuilder.clone().resolveTemplate(name, value), client);
    }

    @Override
    public WebTarget resolveTemplate(String name, Object value, boolean encodeSlashInPath)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget resolveTemplateFromEncoded(String name, Object value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget resolveTemplates(Map<String, Object> templateValues)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget resolveTemplates(Map<String, Object> templateValues, boolean encodeSlashInPath)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget resolveTemplatesFromEncoded(Map<String, Object> templateValues)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget matrixParam(String name, Object... values)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Several values produce a repeated parameter: queryParam("id", 1, 2) appends ?id=1&id=2.
     */
    @Override
    public WebTarget queryParam(String name, Object... values)
    {
        return new WebTargetImpl(uriBuilder.clone().queryParam(name, values), client);
    }

    /**
     * No accepted types are set here; the builder starts from just the client and this target.
     */
    @Override
    public Invocation.Builder request()
    {
        return new InvocationBuilder(client, this);
    }

    /**
     * The accepted types are given to the builder's accept; the media-type overload below does the
     * same.
     */
    @Override
    public Invocation.Builder request(String... acceptedResponseTypes)
    {
        InvocationBuilder builder = new InvocationBuilder(client, this);
        builder.accept(acceptedResponseTypes);
        return builder;
    }

    @Override
    public Invocation.Builder request(MediaType... acceptedResponseTypes)
    {
        InvocationBuilder builder = new InvocationBuilder(client, this);
        builder.accept(acceptedResponseTypes);
        return builder;
    }

    @Override
    public Configuration getConfiguration()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget property(String name, Object value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Class<?> componentClass)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Class<?> componentClass, int priority)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Class<?> componentClass, Class<?>... contracts)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Class<?> componentClass, Map<Class<?>, Integer> contracts)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Object component)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Object component, int priority)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Object component, Class<?>... contracts)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Object component, Map<Class<?>, Integer> contracts)
    {
        throw new UnsupportedOperationException();
    }
}
