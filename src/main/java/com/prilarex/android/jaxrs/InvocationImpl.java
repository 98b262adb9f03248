/*
 * Runs a single HTTP exchange for the JAX-RS client API over HttpURLConnection on the client's
 * network executor. The constructors gather the request headers, adding Accept when media types
 * are given. submit() hands the Callable from invokeRequest to the executor. That Callable opens
 * the connection, sets method and timeouts, lets the client edit headers through
 * ClientRequestContextImpl, copies them onto the connection, writes any entity, builds a
 * ClientResponse and disconnects. The blocking invoke methods wait on submit's Future. The typed
 * submit variants convert the Response afterwards, and the callback variant completes its own
 * SettableFuture from inside the request callback.
 */
package com.prilarex.android.jaxrs;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.prilarex.android.util.http.HttpURLConnectionFactory;
import com.prilarex.utils.Reflection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyWriter;

public class InvocationImpl implements Invocation
{
    /**
     * Set on every connection in call(); a read that waits longer than this fails with an
     * IOException, which goes through the IOException branch of invokeRequest.
     */
    private static final int READ_TIMEOUT_MS = 4_000;
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final Logger log = Logger.getLogger(InvocationImpl.class.getName());
    /**
     * Only the starting capacity of the in-memory body buffer; ByteArrayOutputStream grows past
     * it, so this does not limit body size.
     */
    private static final int BUFFER_SIZE = 8192;

    private final ClientImpl client;
    private final WebTargetImpl webTarget;
    private final Entity<?> requestEntity;
    private final String httpMethod;
    /**
     * Shared by the whole invocation: ClientRequestContextImpl.getHeaders returns this same map,
     * so headers the client adds in configureConnection are sent too; it is also passed to the
     * MessageBodyWriter as its header map.
     */
    private MultivaluedMap<String, Object> requestHeaders = new MultivaluedHashMap<>();

    /**
     * Merges the caller's headers into this invocation's own map; a null headers map fails at
     * putAll.
     */
    InvocationImpl(ClientImpl client, WebTargetImpl webTarget, Entity<?> requestEntity, String method, MultivaluedMap<String, Object> headers)
    {
        this.client = client;
        this.webTarget = webTarget;
        this.requestEntity = requestEntity;
        this.httpMethod = method;
        this.requestHeaders.putAll(headers);
    }

    /**
     * Convenience form for a GET with no request body.
     */
    InvocationImpl(ClientImpl client, WebTargetImpl webTarget, List<MediaType> acceptMediaTypes, MultivaluedMap<String, Object> headers)
    {
        this(client, webTarget, acceptMediaTypes, null, "GET", headers);
    }

    /**
     * put replaces any Accept values copied from headers; each media type stays a separate value,
     * so applyContext later adds one Accept request property per type.
     */
    InvocationImpl(ClientImpl client, WebTargetImpl webTarget, List<MediaType> acceptMediaTypes, final Entity<?> requestEntity, String method, MultivaluedMap<String, Object> headers) {
        this(client, webTarget, requestEntity, method, headers);
        requestHeaders.put("Accept", Lists.<Object>newArrayList(acceptMediaTypes));
    }

    @Override
    public Invocation property(String name, Object value)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Blocks the caller until the executor has run the request; both interruption and a failure
     * inside call() surface as ProcessingException.
     */
    @Override
    public Response invoke() throws ProcessingException
    {
        try
        {
            return submit().get();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // further up can still see it.
            Thread.currentThread().interrupt();
            throw new ProcessingException(e.getCause());
        }
        catch (ExecutionException e)
        {
            // The cause is the IOException or RuntimeException that call() rethrew after notifying
            // its callback.
            throw new ProcessingException(e.getCause());
        }
    }

    /**
     * The entity is read by the lazy transform inside get(), so a readEntity failure arrives here
     * as ExecutionException and is rewrapped like a network failure.
     */
    @Override
    public <T> T invoke(Class<T> responseType)
    {
        try
        {
            return submit(responseType).get();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new ProcessingException(e.getCause());
        }
        catch (ExecutionException e)
        {
            throw new ProcessingException(e.getCause());
        }
    }

    @Override
    public <T> T invoke(GenericType<T> responseType)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The callback only logs; the Response or the exception reaches the caller through the
     * returned Future, because call() both notifies the callback and rethrows.
     */
    @Override
    public Future<Response> submit()
    {
        return client.getNetworkExecutor().submit(invokeRequest(new InvocationCallback<Response>()
        {
            @Override
            public void completed(Response response)
            {
                if (response != null)
                {
                    log.log(Level.FINEST, "Got response {0}", response.getStatus());
                }
                else
                {
                    log.warning("Got null response.");
                }
            }

            @Override
            public void failed(Throwable throwable)
            {
                log.log(Level.WARNING, "Unexpected exception while doing " + InvocationImpl.this.toString() + ": " + throwable.getMessage(), throwable);
            }
        }));
    }

    /**
     * Builds the Callable that performs the whole exchange on an executor thread; callback may be
     * null, and callback.completed runs before the connection is disconnected and before the
     * response is returned.
     */
    private Callable<Response> invokeRequest(final InvocationCallback<Response> callback)
    {
        return new Callable<Response>()
        {
            @Override
            public Response call() throws IOException
            {
                try
                {
                    log.info("Opening HTTP connection to " + webTarget.getUri());
                    HttpURLConnection conn = HttpURLConnectionFactory.get().open(webTarget.getUri().toURL());
                    // Only used to report elapsed milliseconds when building the response fails.
                    Date start = new Date();
                    conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    conn.setReadTimeout(READ_TIMEOUT_MS);
                    ClientResponse response;
                    try
                    {
                        // An unknown method name makes setRequestMethod throw ProtocolException,
                        // an IOException, which reaches the outer IOException branch.
                        conn.setRequestMethod(httpMethod);

                        // Order matters: the client edits requestHeaders first, then applyContext
                        // copies them; this must precede writeRequestContent, because
                        // HttpURLConnection refuses new request properties once the output stream
                        // has opened the connection.
                        ClientRequestContextImpl requestContext = new ClientRequestContextImpl();
                        client.configureConnection(requestContext);
                        requestContext.applyContext(conn);

                        if (requestEntity != null)
                        {
                            writeRequestContent(conn, requestEntity);
                        }

                        try
                        {
                            // If building the response throws IOException, the error stream is
                            // read to the end and closed, discarding its bytes, and the same
                            // exception is rethrown.
                            response = new ClientResponse(conn, client);
                            if (callback != null)
                                callback.completed(response);
                        }
                        catch (IOException ex)
                        {
                            log.log(Level.INFO, "Exception after {0} ms: {1}",
                                    new Object[]{new Date().getTime() - start.getTime(), ex.getMessage()});
                            final InputStream errorStream = conn.getErrorStream();
                            if (errorStream != null)
                            {
                                ByteStreams.toByteArray(errorStream);
                                try {
                                    errorStream.close();
                                } catch (IOException e) {}
                            }
                            throw ex;
                        }
                    }
                    finally
                    {
                        // Runs whether the response was built or not, after callback.completed has
                        // already been given the response.
                        conn.disconnect();
                    }
                    return response;
                }
                catch (RuntimeException ex)
                {
                    if (callback != null)
                        callback.failed(new RuntimeException("Unexpected RTE processing " + this, ex));
                    throw ex;
                }
                catch (IOException ex)
                {
                    if (callback != null)
                        callback.failed(new ProcessingException("Failure processing " + this, ex));
                    throw ex;
                }
            }

            @Override
            public String toString()
            {
                return "{" + httpMethod + " " + webTarget.getUri() + "}";
            }
        };
    }

    /**
     * Serializes the whole entity into memory first so the exact Content-Length is known before
     * any byte is sent; setDoOutput must come before getOutputStream.
     */
    private <T> void writeRequestContent(HttpURLConnection conn, Entity<T> requestEntity) throws IOException, ProcessingException
    {
        conn.setDoOutput(true);
        MediaType mediaType = requestEntity.getMediaType();
        String contentType;
        // With no media type the header falls back to text/plain, but the writer lookup and
        // writeTo still receive the null media type.
        if (mediaType != null)
        {
            contentType = mediaType.toString();
        }
        else
        {
            contentType = "text/plain";
        }
        conn.setRequestProperty("Content-Type", contentType);

        MessageBodyWriter<T> writer = client.getMessageBodyWriter(requestEntity, mediaType);
        if (writer != null)
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(BUFFER_SIZE);
            try
            {
                // Annotations and generic type are passed as null and the raw type is the entity's
                // runtime class, so a null entity fails here with NullPointerException.
                writer.writeTo(requestEntity.getEntity(), requestEntity.getEntity().getClass(), null, null, mediaType, requestHeaders, buffer);
            }
            finally
            {
                buffer.close();
            }
            // Fixed-length streaming needs the byte count before the stream is opened; a 300-byte
            // body sends Content-Length 300.
            conn.setFixedLengthStreamingMode(buffer.toByteArray().length);
            final OutputStream os = conn.getOutputStream();

            os.write(buffer.toByteArray());
            // Closing ends the request body; the response is read afterwards when ClientResponse
            // is built.
            os.close();
        }
        else
        {
            // ProcessingException is unchecked, so in invokeRequest this is reported through the
            // RuntimeException branch, not the IOException one.
            throw new ProcessingException("Unable to resolve MessageBodyWriter for " + mediaType + ", " + requestEntity.getEntity().getClass());
        }
    }

    /**
     * lazyTransform applies the function on each get() call rather than when the request finishes;
     * the assert only runs when assertions are enabled.
     */
    @Override
    public <T> Future<T> submit(final Class<T> responseType)
    {
        return Futures.lazyTransform(submit(),
                new Function<Response, T>()
                {
                    @Override
                    public T apply(final Response input)
                    {
                        assert(input != null);
                        return input.readEntity(responseType);
                    }
                });
    }

    @Override
    public <T> Future<T> submit(final GenericType<T> entityType)
    {
        return Futures.lazyTransform(submit(),
                new Function<Response, T>()
                {
                    @Override
                    public T apply(final Response input)
                    {
                        assert(input != null);
                        return input.readEntity(entityType);
                    }
                });
    }

    /**
     * The result type T is looked up from the callback's class and decides between handing over
     * the raw Response and reading an entity. The returned SettableFuture is separate from the
     * executor's future, so cancelling it does not stop the request.
     */
    @Override
    public <T> Future<T> submit(final InvocationCallback<T> callback)
    {
        final Class<T> responseType = (Class<T>) Reflection
                .getGenericInterfaceArgument(callback.getClass(), InvocationCallback.class);
        final SettableFuture<T> typedResponse = SettableFuture.create();
        client.getNetworkExecutor().submit(invokeRequest(new InvocationCallback<Response>()
        {
            @Override
            public void completed(final Response response)
            {
                // When T is Response or a supertype of it, the Response is passed on whatever its
                // status, so error statuses reach completed.
                if (responseType.isAssignableFrom(Response.class))
                {
                    typedResponse.set((T) response);
                    callback.completed((T) response);
                }
                else
                {
                    if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL)
                    {
                        try
                        {
                            final T entity = response.readEntity(new GenericType<T>(responseType)
                            {
                            });
                            typedResponse.set(entity);
                            callback.completed(entity);
                        }
                        catch (Exception e)
                        {
                            // Covers failures in readEntity and in callback.completed; in the
                            // latter case the future already holds the entity, so setException has
                            // no effect on it, while the callback still gets failed.
                            this.failed(e);
                        }
                    }
                    else
                    {
                        this.failed(new WebApplicationException("REST call " + InvocationImpl.this.toString() + " returned " + response.getStatus(), response));
                    }
                }
            }

            @Override
            public void failed(Throwable throwable)
            {
                // The future and the user callback get the same throwable, including the wrappers
                // invokeRequest builds for network and runtime failures.
                typedResponse.setException(throwable);
                callback.failed(throwable);
            }
        }));
        return typedResponse;
    }

    /**
     * Used in the log and exception messages above; unlike the Callable's toString it has no
     * braces.
     */
    @Override
    public String toString()
    {
        return httpMethod + " " + webTarget.getUri();
    }

    /**
     * Context handed to client.configureConnection; only getHeaders and getAcceptableMediaTypes
     * work, every other member throws UnsupportedOperationException.
     */
    private class ClientRequestContextImpl implements ClientRequestContext
    {

        /**
         * Adds each value of each header as its own request property through String.valueOf, so a
         * MediaType is sent as its toString text and a null value as "null".
         */
        void applyContext(URLConnection connection)
        {
            for (Map.Entry<String, List<Object>> entry : requestHeaders.entrySet())
            {
                for (final Object value : entry.getValue())
                {
                    connection.addRequestProperty(entry.getKey(), String.valueOf(value));
                }
            }
        }

        @Override
        public Object getProperty(String name)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Collection<String> getPropertyNames()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setProperty(String name, Object object)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeProperty(String name)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public URI getUri()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setUri(URI uri)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getMethod()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setMethod(String method)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public MultivaluedMap<String, Object> getHeaders()
        {
            return requestHeaders;
        }

        @Override
        public MultivaluedMap<String, String> getStringHeaders()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getHeaderString(String name)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date getDate()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Locale getLanguage()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public MediaType getMediaType()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Lists.transform gives a lazy view: each element is converted when read, so an Accept
         * value that is neither String nor MediaType throws IllegalStateException only at that
         * access. The string "application/json" is parsed with MediaType.valueOf.
         */
        @Override
        public List<MediaType> getAcceptableMediaTypes()
        {
            final List<Object> acceptHeaders = getHeaders().get("Accept");
            return acceptHeaders == null ? Collections.<MediaType>emptyList() : Lists.transform(acceptHeaders, new Function<Object, MediaType>()
            {
                @Override
                public MediaType apply(Object input)
                {
                    final MediaType type;
                    if (input instanceof String)
                        type = MediaType.valueOf((String) input);
                    else if (input instanceof MediaType)
                        type = (MediaType) input;
                    else
                        throw new IllegalStateException("Invalid accept header object " + input);
                    return type;
                }
            });
        }

        @Override
        public List<Locale> getAcceptableLanguages()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Map<String, Cookie> getCookies()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasEntity()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getEntity()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Class<?> getEntityClass()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Type getEntityType()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setEntity(Object entity)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setEntity(Object entity, Annotation[] annotations, MediaType mediaType)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Annotation[] getEntityAnnotations()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public OutputStream getEntityStream()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setEntityStream(OutputStream outputStream)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Client getClient()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Configuration getConfiguration()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void abortWith(Response response)
        {
            throw new UnsupportedOperationException();
        }
    }
}
