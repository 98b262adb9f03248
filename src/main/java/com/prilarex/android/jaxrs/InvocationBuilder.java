/*
 * Builds requests for one WebTargetImpl of one ClientImpl. Callers add accepted media types and
 * headers, then either build an Invocation to invoke later, or call get or put, which build,
 * invoke at once and return the Response. GET uses its own InvocationImpl constructor with no
 * method or entity, while DELETE, POST and PUT share build(method, entity). The list and map are
 * handed to InvocationImpl as they are, with no copy made here. Other request methods, post and
 * delete among them, throw UnsupportedOperationException, so those requests go through buildPost
 * or buildDelete and then invoke.
 */
package com.prilarex.android.jaxrs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.client.AsyncInvoker;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Collects accepted media types and headers; header and accept change this builder in place and
 * return it. Each build method makes a new InvocationImpl from what has been collected so far.
 */
public class InvocationBuilder implements Invocation.Builder
{
    /**
     * Passed unchanged, with the target, to every InvocationImpl built here; that is how a request
     * learns its client and target.
     */
    private final ClientImpl client;
    private final WebTargetImpl webTarget;
    /**
     * Keeps the order of adding, so the types reach InvocationImpl in the order accept was called.
     */
    private final List<MediaType> acceptedMediaTypes = new ArrayList<>();
    /**
     * Names match exactly, so "Accept" and "accept" would be separate keys, while a name added
     * twice collects both values under one key.
     */
    private final MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();

    InvocationBuilder(ClientImpl client, WebTargetImpl webTarget)
    {
        this.client = client;
        this.webTarget = webTarget;
    }

    @Override
    public Invocation build(String method)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation build(String method, Entity<?> entity)
    {
        // The method name is passed on as given, so any string reaches InvocationImpl, not only
        // the verbs used below.
        return new InvocationImpl(client, webTarget, acceptedMediaTypes, entity, method, headers);
    }

    @Override
    public Invocation buildGet()
    {
        // Carries no method or entity; every other verb goes through the other InvocationImpl
        // constructor.
        return new InvocationImpl(client, webTarget, acceptedMediaTypes, headers);
    }

    @Override
    public Invocation buildDelete()
    {
        // DELETE carries no body, so the entity is null.
        return build("DELETE", null);
    }

    @Override
    public Invocation buildPost(Entity<?> entity)
    {
        return build("POST", entity);
    }

    @Override
    public Invocation buildPut(Entity<?> entity)
    {
        return build("PUT", entity);
    }

    @Override
    public AsyncInvoker async()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Each string is parsed, e.g. "image/webp;q=1.0", and added after any types given before.
     */
    @Override
    public Invocation.Builder accept(String... mediaTypes)
    {
        for (String mediaType : mediaTypes)
        {
            // MediaType.valueOf throws IllegalArgumentException for an unparsable string, and
            // types added earlier in the same call stay in the list.
            acceptedMediaTypes.add(MediaType.valueOf(mediaType));
        }
        return this;
    }

    @Override
    public Invocation.Builder accept(MediaType... mediaTypes)
    {
        for (MediaType mediaType : mediaTypes)
        {
            // Each MediaType is added as given, with no parsing and no check for duplicates.
            acceptedMediaTypes.add(mediaType);
        }
        return this;
    }

    @Override
    public Invocation.Builder acceptLanguage(Locale... locales)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation.Builder acceptLanguage(String... locales)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation.Builder acceptEncoding(String... encodings)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation.Builder cookie(Cookie cookie)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation.Builder cookie(String name, String value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation.Builder cacheControl(CacheControl cacheControl)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Adds a value to the header, keeping any values it already has.
     */
    @Override
    public Invocation.Builder header(String name, Object value)
    {
        // Calling header("X-Trace", "a") and then header("X-Trace", "b") leaves both values under
        // that name.
        headers.add(name, value);
        return this;
    }

    @Override
    public Invocation.Builder headers(MultivaluedMap<String, Object> headers)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation.Builder property(String name, Object value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response get()
    {
        // Each call builds a new invocation from the current types and headers and runs it at
        // once.
        return buildGet().invoke();
    }

    @Override
    public <T> T get(Class<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T get(GenericType<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response put(Entity<?> entity)
    {
        // Works like get but goes through buildPut, so the entity is sent with a PUT.
        return buildPut(entity).invoke();
    }

    @Override
    public <T> T put(Entity<?> entity, Class<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T put(Entity<?> entity, GenericType<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response post(Entity<?> entity)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T post(Entity<?> entity, Class<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T post(Entity<?> entity, GenericType<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response delete()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T delete(Class<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T delete(GenericType<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response head()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response options()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T options(Class<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T options(GenericType<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response trace()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T trace(Class<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T trace(GenericType<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response method(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T method(String name, Class<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T method(String name, GenericType<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response method(String name, Entity<?> entity)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T method(String name, Entity<?> entity, Class<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T method(String name, Entity<?> entity, GenericType<T> responseType)
    {
        throw new UnsupportedOperationException();
    }
}
