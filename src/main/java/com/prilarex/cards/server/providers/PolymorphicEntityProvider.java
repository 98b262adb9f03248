/*
 * Reads XML request bodies into objects whose classes belong to two listed packages. The
 * constructor takes the first XmlBindProvider that ServiceLoader finds and initialises it with the
 * context class loader and the package list. isReadable accepts a type only when its package is on
 * that same list and the media type is XML-compatible. readFrom then unmarshals the stream with an
 * unmarshaller kept per thread and created on first use.
 */
package com.prilarex.cards.server.providers;

import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.XmlBindProvider;
import com.prilarex.xml.bind.api.XmlUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.xml.parsers.ParserConfigurationException;

@Consumes(MediaType.APPLICATION_XML + "; charset=UTF-8")
public class PolymorphicEntityProvider implements MessageBodyReader {

    /**
     * Used both by the provider's init call and by isReadable, so a package added here becomes
     * bindable and accepted at once; the match is exact, so subpackages are not included.
     */
    private static final List<String> SUPPORTED_PACKAGES = Arrays.asList(
            "com.prilarex.cards.rest.api",
            "com.prilarex.cards.rest.api.actions");

    /**
     * Each thread gets its own unmarshaller, created lazily by getUnmarshaller, so concurrent
     * requests never share one instance.
     */
    private ThreadLocal<XmlUnmarshaller> unmarshaller = new ThreadLocal<>();
    private XmlBindProvider provider;

    public PolymorphicEntityProvider() {
        try {
            provider = ServiceLoader.load(XmlBindProvider.class).iterator().next();
            provider.init(Thread.currentThread().getContextClassLoader(), SUPPORTED_PACKAGES);
        } catch (XmlBindException ex) {
            Logger.getLogger(PolymorphicEntityProvider.class.getName()).log(Level.SEVERE, "Unable to initialize Xml Bind Provider", ex);
            // The failure is rethrown unchecked, so a provider whose binding setup fails cannot be
            // constructed.
            throw new RuntimeException(ex);
        }
    }

    private XmlUnmarshaller getUnmarshaller() {
        try {
            XmlUnmarshaller myUnmarshaller = unmarshaller.get();
            if (myUnmarshaller == null) {
                myUnmarshaller = provider.createUnmarshaller();
                // The instance is cached for this thread, so later requests on the same thread
                // reuse it instead of creating another.
                unmarshaller.set(myUnmarshaller);
            }
            return myUnmarshaller;
        } catch (XmlBindException | IOException | ParserConfigurationException | ClassNotFoundException e) {
            Logger.getLogger(PolymorphicEntityProvider.class.getName()).log(Level.SEVERE, "Unable to create unmarshaller", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isReadable(Class type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return SUPPORTED_PACKAGES.contains(type.getPackage().getName())
                && MediaType.APPLICATION_XML_TYPE.isCompatible(mediaType);
    }

    @Override
    public Object readFrom(Class type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        try {
            return getUnmarshaller().unmarshal(entityStream);
        } catch (XmlBindException ex) {
            Logger.getLogger(PolymorphicEntityProvider.class.getName()).log(Level.SEVERE, "Unable to unmarshal jaxb object", ex);
            // Bind failures surface as IOException, the checked exception readFrom declares for
            // stream problems.
            throw new IOException(ex);
        }
    }
}
