/*
 * Wraps a finished HttpURLConnection exchange as a JAX-RS Response for ClientImpl. The constructor
 * does all the I/O: it copies the status, reason phrase and headers, then drains and closes the
 * body stream into a byte array, so later calls only read fields and never touch the network.
 * readEntity turns that array into objects through the readers the owning client looks up, with
 * fallbacks for byte[] and String. getMediaType and getHeaderString supply the Content-Type that
 * steers that choice, and methods outside these throw UnsupportedOperationException.
 */
package com.prilarex.android.jaxrs;

import com.google.common.base.Joiner;
import com.google.common.io.ByteStreams;
import com.prilarex.utils.StandardCharsets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;

/**
 * Response read in full while the connection is open: status, headers and the whole body, which
 * for an error status comes from the error stream. The body can be read any number of times.
 */
public class ClientResponse extends Response
{
    private static final Annotation[] NO_ANNOTATIONS = new Annotation[0];

    private final ClientImpl client;
    private final int status;
    private final String reasonPhrase;
    /**
     * Keeps header names in the case the connection reported them, and the map matches keys
     * exactly, which is why getHeaderString searches it.
     */
    private final MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
    /**
     * Never null: it is an empty array when there was no body stream.
     */
    private final byte[] entity;

    ClientResponse(HttpURLConnection conn, ClientImpl client) throws IOException
    {
        this.client = client;
        // getResponseCode performs the request if the connection is not yet connected, so this
        // call can block and throw IOException.
        status = conn.getResponseCode();
        reasonPhrase = conn.getResponseMessage();
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet())
        {
            // The status line is listed under a null key.
            if (header.getKey() != null)
            {
                headers.addAll(header.getKey(), header.getValue());
            }
        }
        // HttpURLConnection.getInputStream throws for a status of 400 or more, so those bodies are
        // read from the error stream: a 404 page comes from getErrorStream and a 200 body from
        // getInputStream. getErrorStream can return null when there is no error body.
        InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (is != null)
        {
            try
            {
                entity = ByteStreams.toByteArray(is);
            }
            finally
            {
                // Closed even when reading fails; the failure still leaves the constructor as an
                // IOException.
                is.close();
            }
        }
        else
        {
            // Keeps readEntity working on responses with no body: byte[] gives an empty array and
            // String an empty string.
            entity = new byte[0];
        }
    }

    @Override
    public int getStatus()
    {
        return status;
    }

    /**
     * Codes that Response.Status does not list get their family from the first digit.
     */
    @Override
    public StatusType getStatusInfo()
    {
        // fromStatusCode returns null for codes the enum lacks, such as 420, which then gets
        // family CLIENT_ERROR from its first digit and the reason phrase the server sent.
        Status knownStatus = Status.fromStatusCode(status);
        if (knownStatus != null)
        {
            return knownStatus;
        }
        return new StatusType()
        {
            @Override
            public int getStatusCode()
            {
                return status;
            }

            @Override
            public Status.Family getFamily()
            {
                return Status.Family.familyOf(status);
            }

            @Override
            public String getReasonPhrase()
            {
                return reasonPhrase;
            }
        };
    }

    @Override
    public Object getEntity()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T readEntity(Class<T> entityType)
    {
        // The class doubles as the generic type, so a raw List.class carries no element type to
        // the reader.
        return readEntity(entityType, entityType);
    }

    @Override
    public <T> T readEntity(GenericType<T> entityType)
    {
        // Unchecked cast: for GenericType<List<PileDTO>>, getRawType is List.class, while getType
        // keeps the full parameterized type for the reader.
        return readEntity((Class<T>) entityType.getRawType(), entityType.getType());
    }

    /**
     * Registered readers come first. Without one, byte[] gets the body as it is and String the body
     * decoded with the charset of the media type, UTF-8 by default, as a client with no providers
     * registered reads them; any other type throws ProcessingException, as does a failing reader.
     */
    private <T> T readEntity(Class<T> type, Type genericType)
    {
        MediaType mediaType = getMediaType();
        // Looked up with the response's media type, so a reader that accepts only application/xml
        // is skipped for a text/plain body, which then falls through to the built-in cases below.
        MessageBodyReader<T> reader = client.getMessageBodyReader(type, genericType, NO_ANNOTATIONS, mediaType);
        if (reader == null)
        {
            if (byte[].class.equals(type))
            {
                // The stored array itself is returned, not a copy, so changing it changes what
                // every later readEntity call sees.
                return (T) entity;
            }
            if (String.class.equals(type))
            {
                // For "text/plain; charset=ISO-8859-1" this is "ISO-8859-1"; Charset.forName
                // throws for an unknown or malformed name, and that exception is not caught here.
                String charset = mediaType.getParameters().get(MediaType.CHARSET_PARAMETER);
                return (T) new String(entity, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
            }
            throw new ProcessingException("Unable to resolve MessageBodyReader for " + mediaType + ", " + genericType);
        }
        try
        {
            // A new stream over the same array on each call is what lets the body be read
            // repeatedly.
            return reader.readFrom(type, genericType, NO_ANNOTATIONS, mediaType, headers, new ByteArrayInputStream(entity));
        }
        catch (IOException e)
        {
            throw new ProcessingException(e);
        }
    }

    @Override
    public <T> T readEntity(Class<T> entityType, Annotation[] annotations)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T readEntity(GenericType<T> entityType, Annotation[] annotations)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasEntity()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean bufferEntity()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * A response without Content-Type is taken as application/octet-stream.
     */
    @Override
    public MediaType getMediaType()
    {
        String contentType = getHeaderString("Content-Type");
        // MediaType.valueOf throws IllegalArgumentException for a malformed header value, and
        // every readEntity call passes through here.
        return contentType == null ? MediaType.APPLICATION_OCTET_STREAM_TYPE : MediaType.valueOf(contentType);
    }

    @Override
    public Locale getLanguage()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLength()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getAllowedMethods()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, NewCookie> getCookies()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public EntityTag getEntityTag()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getDate()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getLastModified()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI getLocation()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Link> getLinks()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasLink(String relation)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Link getLink(String relation)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Link.Builder getLinkBuilder(String relation)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public MultivaluedMap<String, Object> getMetadata()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public MultivaluedMap<String, String> getStringHeaders()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Header names match whatever their case; several values are joined with commas. Null when
     * the header is absent.
     */
    @Override
    public String getHeaderString(String name)
    {
        // A linear search, so that "content-type" finds a header the server sent as
        // "Content-Type"; the first matching name wins.
        for (Map.Entry<String, List<String>> header : headers.entrySet())
        {
            if (header.getKey().equalsIgnoreCase(name))
            {
                // Values ["gzip", "chunked"] give "gzip,chunked", with no space after the comma.
                return Joiner.on(',').join(header.getValue());
            }
        }
        return null;
    }
}
