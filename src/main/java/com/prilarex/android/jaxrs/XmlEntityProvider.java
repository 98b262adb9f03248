/*
 * Declared through @Consumes and @Produces as a reader and writer for application/xml, linking
 * ClientImpl's request and response path to the XML binding library. The constructor finds an
 * XmlBindProvider and binds it to the two DTO packages once, and each thread then lazily gets its
 * own unmarshaller or marshaller from it. isReadable and isWriteable decide by type and media
 * type, and readFrom and writeTo do the conversion. Binding errors come out as IOException, which
 * ClientResponse turns into ProcessingException.
 */
package com.prilarex.android.jaxrs;

import com.prilarex.utils.StandardCharsets;
import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.XmlBindProvider;
import com.prilarex.xml.bind.api.XmlMarshaller;
import com.prilarex.xml.bind.api.XmlUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads and writes the REST DTOs as XML, and collections of them. Reading takes the class from the
 * root element, as the server's PolymorphicEntityProvider does, and a List from the element name
 * of each child.
 */
@Consumes(MediaType.APPLICATION_XML)
@Produces(MediaType.APPLICATION_XML)
public class XmlEntityProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object>
{
    private static final Logger log = Logger.getLogger(XmlEntityProvider.class.getName());
    /**
     * Matched by exact name, so a class in any other package, even a subpackage of these, is not
     * treated as a DTO.
     */
    private static final List<String> SUPPORTED_PACKAGES = Arrays.asList(
            "com.prilarex.cards.rest.api",
            "com.prilarex.cards.rest.api.actions");

    /**
     * Unmarshallers and marshallers are not safe to share between threads, so each thread gets its
     * own, made on first use.
     */
    private final ThreadLocal<XmlUnmarshaller> unmarshallers = new ThreadLocal<>();
    private final ThreadLocal<XmlMarshaller> marshallers = new ThreadLocal<>();
    /**
     * Shared by all threads; after construction it is used only to create the per-thread
     * marshallers and unmarshallers.
     */
    private final XmlBindProvider provider;

    /**
     * Uses the first XmlBindProvider found, bound through the thread's context class loader.
     */
    public XmlEntityProvider()
    {
        try
        {
            // ServiceLoader.load without a loader uses the thread's context class loader; next
            // throws NoSuchElementException when no provider is found, and that exception is not
            // caught.
            provider = ServiceLoader.load(XmlBindProvider.class).iterator().next();
            provider.init(Thread.currentThread().getContextClassLoader(), SUPPORTED_PACKAGES);
        }
        catch (XmlBindException ex)
        {
            log.log(Level.SEVERE, "Unable to initialize Xml Bind Provider", ex);
            // Construction fails outright, so no instance exists without an initialised provider.
            throw new RuntimeException(ex);
        }
    }

    private XmlUnmarshaller getUnmarshaller()
    {
        try
        {
            XmlUnmarshaller unmarshaller = unmarshallers.get();
            if (unmarshaller == null)
            {
                // Runs only on the first call in a thread; later calls in that thread reuse the
                // same unmarshaller.
                unmarshaller = provider.createUnmarshaller();
                unmarshallers.set(unmarshaller);
            }
            return unmarshaller;
        }
        catch (XmlBindException | IOException | ParserConfigurationException | ClassNotFoundException e)
        {
            log.log(Level.SEVERE, "Unable to create unmarshaller", e);
            // Checked creation errors become unchecked here, since readFrom declares only
            // IOException and WebApplicationException.
            throw new RuntimeException(e);
        }
    }

    private static boolean isSupported(Class<?> type)
    {
        // getPackage is null for array and primitive classes, so those are reported as unsupported
        // rather than failing.
        return type.getPackage() != null && SUPPORTED_PACKAGES.contains(type.getPackage().getName());
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType)
    {
        // Only exactly List is readable, not ArrayList. isCompatible ignores parameters, so
        // "application/xml; charset=UTF-8" qualifies but text/xml does not.
        return (List.class.equals(type) || isSupported(type))
                && MediaType.APPLICATION_XML_TYPE.isCompatible(mediaType);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException
    {
        try
        {
            if (List.class.equals(type))
            {
                // The generic type, such as List<PileDTO>, is not used; the element classes come
                // from the XML itself.
                return getUnmarshaller().unmarshal(entityStream, List.class);
            }
            return getUnmarshaller().unmarshal(entityStream);
        }
        catch (XmlBindException e)
        {
            throw new IOException(e);
        }
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType)
    {
        // Any Collection, such as an ArrayList or a Set, is writeable, which is wider than the
        // exact List that isReadable accepts.
        return (Collection.class.isAssignableFrom(type) || isSupported(type))
                && MediaType.APPLICATION_XML_TYPE.isCompatible(mediaType);
    }

    @Override
    public long getSize(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType)
    {
        // -1 tells the JAX-RS runtime that the length is not known in advance.
        return -1;
    }

    /**
     * Writes UTF-8, the encoding that the marshaller declares. A parameterized type such as
     * List&lt;PileDTO&gt; names the root element of a collection ("pileDTOs"); any other object
     * is named after its runtime class, so a subclass reads back as itself.
     */
    @Override
    public void writeTo(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException
    {
        try
        {
            XmlMarshaller marshaller = marshallers.get();
            if (marshaller == null)
            {
                marshaller = provider.createMarshaller();
                marshallers.set(marshaller);
            }
            // The writer is flushed but not closed, so the entity stream stays open for its owner
            // to close.
            Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
            marshaller.marshal(o, genericType instanceof ParameterizedType ? genericType : null, writer);
            // Without this flush, characters buffered in the OutputStreamWriter would never reach
            // entityStream.
            writer.flush();
        }
        catch (XmlBindException e)
        {
            throw new IOException(e);
        }
    }
}
