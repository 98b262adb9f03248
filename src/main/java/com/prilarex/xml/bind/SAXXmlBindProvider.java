/*
 * Binding provider that creates a SAX-based unmarshaller and a DOM-based marshaller for the
 * packages and class loader passed to init, which must be called first. Both get a Platform found
 * through ServiceLoader on that class loader.
 */
package com.prilarex.xml.bind;

import com.prilarex.platform.Platform;
import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.XmlBindProvider;
import com.prilarex.xml.bind.api.XmlMarshaller;
import com.prilarex.xml.bind.api.XmlUnmarshaller;
import com.prilarex.xml.bind.marshal.DOMMarshaller;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

public class SAXXmlBindProvider extends XmlBindProvider {

    private List<String> boundPackages;
    private ClassLoader classLoader;

    @Override
    public void init(ClassLoader classLoader, List<String> boundPackages) {
        this.classLoader = classLoader;
        this.boundPackages = boundPackages;
    }

    @Override
    public XmlUnmarshaller createUnmarshaller() throws IOException, XmlBindException, ParserConfigurationException, ClassNotFoundException {
        // Each call builds a new unmarshaller, which reads every package index again.
        return new SAXXmlUnmarshaller(classLoader, boundPackages, getPlatform());
    }

    @Override
    public XmlMarshaller createMarshaller() {
        Platform platform = getPlatform();
        return new DOMMarshaller(boundPackages, platform);
    }

    private Platform getPlatform() throws RuntimeException, Error {
        Iterator<Platform> iterator;
        try {
            iterator = ServiceLoader.load(Platform.class, classLoader).iterator();
            // The assert runs only with assertions enabled; otherwise a missing provider makes
            // next() below throw NoSuchElementException, outside the logging catch.
            assert iterator.hasNext();
        } catch (Error | RuntimeException e) {
            Logger.getLogger(DOMMarshaller.class.getName()).log(Level.SEVERE, "Unable to load Platform", e);
            throw e;
        }
        return iterator.next();
    }

}
