/*
 * Turns XML into objects of the bound classes. The constructor reads each package's jaxb.index to
 * learn the root element classes and configures a namespace-aware SAX parser factory. Each
 * unmarshal call then parses with a per-thread parser and a fresh XmlBinderSAXHandler that builds
 * the result. During a parse the thread's context class loader is switched to the class loader of
 * the bound classes and restored afterwards. Parser, SAX and IO failures are all rethrown as
 * XmlBindException.
 */
package com.prilarex.xml.bind;

import com.prilarex.platform.Platform;
import com.prilarex.utils.StandardCharsets;
import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.XmlUnmarshaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SAXXmlUnmarshaller implements XmlUnmarshaller {
    /**
     * Static and shared by all instances; each constructor replaces it, and it is accessed only
     * under the class monitor because a SAXParserFactory is not guaranteed thread-safe.
     */
    private static SAXParserFactory parserFactory;
    private static ThreadLocal<DatatypeFactory> dataTypeFactory = new ThreadLocal<>();
    private Set<Class<?>> rootElementClasses = new HashSet<>();
    /**
     * SAXParser instances are not guaranteed thread-safe, so each thread lazily gets its own
     * parser per unmarshaller and reuses it across calls.
     */
    private ThreadLocal<SAXParser> parser = new ThreadLocal<>();
    private final ClassLoader dtoClassLoader;
    private final Platform platform;

    public SAXXmlUnmarshaller(ClassLoader dtoClassLoader, List<String> packageNames, Platform platform)
            throws IOException, ClassNotFoundException, ParserConfigurationException, XmlBindException {
        this.dtoClassLoader = dtoClassLoader;
        this.platform = platform;
        for (String packageName : packageNames) {
            bind(packageName);
        }
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            // With external entities off, documents cannot pull in external files or URLs during
            // parsing.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException | SAXException ex) {
            // the parser does not support these features; keep its defaults
        }
        synchronized (SAXXmlUnmarshaller.class) {
            parserFactory = factory;
        }
    }

    private static synchronized SAXParser createParser() throws ParserConfigurationException, SAXException {
        return parserFactory.newSAXParser();
    }

    private SAXParser getParser() throws ParserConfigurationException, SAXException {
        SAXParser p = parser.get();
        if (p == null) {
            p = createParser();
            parser.set(p);
        }
        return p;
    }

    private void bind(String packageName) throws IOException, ClassNotFoundException {
        // For package com.example.dto the index is read from com/example/dto/jaxb.index; each line
        // names a class relative to the package, e.g. Order becomes com.example.dto.Order.
        InputStream is = dtoClassLoader.getResourceAsStream(packageName.replaceAll("\\.", "/") + "/jaxb.index");
        try {
            Reader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                String className = packageName + "." + line.trim();
                // Every listed class must load, or ClassNotFoundException aborts construction.
                rootElementClasses.add(dtoClassLoader.loadClass(className));
            }
            isr.close();
            br.close();
        } finally {
            is.close();
        }
    }

    @Override
    public <T> T unmarshal(InputStream is) throws XmlBindException {
        return (T) unmarshal(is, null);
    }

    @Override
    public <T> T unmarshal(InputStream is, Class<T> declaredType) throws XmlBindException {
        InputSource inputSource = new InputSource(is);
        // Byte input is read as UTF-8; the Reader variant below passes characters that are already
        // decoded.
        inputSource.setEncoding("UTF-8");
        return unmarshal(inputSource, declaredType);
    }

    @Override
    public <T> T unmarshal(Reader r) throws XmlBindException {
        return (T) unmarshal(new InputSource(r), null);
    }

    private <T> T unmarshal(InputSource is, Class<T> declaredType) throws XmlBindException {
        Thread thread = Thread.currentThread();
        ClassLoader oldClassLoader = thread.getContextClassLoader();
        // Code running during the parse that uses the context class loader then sees the bound
        // classes; the finally block restores the caller's loader even on failure.
        thread.setContextClassLoader(dtoClassLoader);
        try {
            // A fresh handler per call keeps parse state apart while the parser itself is reused.
            XmlBinderSAXHandler handler = new XmlBinderSAXHandler(this, declaredType, platform);
            getParser().parse(is, handler);
            return (T) handler.getResult();
        } catch (ParserConfigurationException ex) {
            throw new XmlBindException(ex);
        } catch (SAXException ex) {
            throw new XmlBindException(ex);
        } catch (IOException ex) {
            throw new XmlBindException(ex);
        } finally {
            thread.setContextClassLoader(oldClassLoader);
        }
    }

    Set<Class<?>> getRootElementClasses() {
        return rootElementClasses;
    }

    /**
     * Kept per thread and created on first use, so each thread builds at most one DatatypeFactory.
     */
    DatatypeFactory getDatatypeFactory() throws DatatypeConfigurationException {
        DatatypeFactory factory = dataTypeFactory.get();
        if (factory == null) {
            dataTypeFactory.set(DatatypeFactory.newInstance());
            factory = dataTypeFactory.get();
        }
        return factory;
    }
}
