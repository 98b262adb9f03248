/*
 * Binds SAX parse events to Java objects through a stack of value handlers, one entry per element
 * whose value is still being built. The root start tag picks the first handler from the requested
 * result class, or from the tag name when no class was given. Later start tags, text and end tags
 * go to whichever handler is on top. Each end tag pops the top entry and passes its handler's
 * finished value to the callback stored with it, and the root entry's callback keeps that value as
 * the result. resolveHandler gives simple types a new handler and other types a cached class
 * handler, honouring xsi:type.
 */
package com.prilarex.xml.bind;

import com.google.common.primitives.Primitives;
import com.prilarex.platform.Platform;
import com.prilarex.utils.ThrowingCallback;
import com.prilarex.xml.bind.api.XmlBindException;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class XmlBinderSAXHandler extends DefaultHandler {
    private final SAXXmlUnmarshaller binder;
    /**
     * When null, the root tag name picks the root class through resolveClass; List picks a
     * ListHandler instead of a class handler.
     */
    private final Class<?> returnValueClass;
    private final Platform platform;
    /**
     * Set only by the root entry's callback, so it stays null until the root element's end tag has
     * been processed.
     */
    private Object rootObject;
    private Stack<StackElement> stack = new Stack<>();

    /**
     * Pairs a handler with the callback that receives its finished value when the entry is popped.
     */
    private static class StackElement {
        ValueHandler handler;
        ThrowingCallback<Object, SAXException> callback;
        StackElement(ValueHandler handler, ThrowingCallback<Object, SAXException> callback) {
            this.handler = handler;
            this.callback = callback;
        }
    }

    /**
     * Keyed by fully qualified class name; only class handlers are cached here.
     */
    private final Map<String, ValueHandler> classHandlers = new HashMap<>();
    public XmlBinderSAXHandler(SAXXmlUnmarshaller binder, Class<?> returnValueClass, Platform platform) {
        this.binder = binder;
        this.returnValueClass = returnValueClass;
        this.platform = platform;
    }

    public Object getResult() { return rootObject; }

    /**
     * Handlers are cached per class name, so a cached handler not in use on the stack is reset
     * with init(attributes) instead of being rebuilt; a class with no usable default constructor falls back to its
     * static fromString(String) method.
     */
    private ValueHandler classHandlerFor(Class<?> concreteClass, Attributes attributes) throws SAXException {
        ValueHandler ch = classHandlers.get(concreteClass.getName());
        // A cached handler still on the stack belongs to an enclosing element of the same class,
        // such as a node nested in a node; init would wipe the outer object in progress, so a
        // fresh handler is built and takes the cache slot.
        if (ch == null || isOnStack(ch)) {
            try {
                ch = new ClassHandler(this, concreteClass, attributes);
            } catch (InstantiationException e) {
                // no default constructor - look for fromString method
                try {
                    ch = new ToStringHandler(concreteClass.getMethod("fromString", String.class));
                } catch (NoSuchMethodException ex) {
                    // Neither a usable constructor nor a public fromString(String) method exists,
                    // so parsing fails.
                    throw new SAXException(ex);
                }
            }
            classHandlers.put(concreteClass.getName(), ch);
        } else {
            try {
                ch.init(attributes);
            } catch (InstantiationException e) {
                throw new SAXException(e);
            }
        }
        return ch;
    }

    /**
     * Compares by identity and scans the whole stack, so the cost grows with nesting depth.
     */
    private boolean isOnStack(ValueHandler handler) {
        for (StackElement element : stack) {
            if (element.handler == handler) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (stack.isEmpty()) {
            ValueHandler valueHandler;
            if (returnValueClass != null) {
                Class<?> concreteClass = returnValueClass;
                if (List.class.equals(returnValueClass)) {
                    valueHandler = new ListHandler<>(this);
                } else {
                    valueHandler = classHandlerFor(concreteClass, attributes);
                }
            } else {
                Class<?> clazz = resolveClass(qName);
                valueHandler = classHandlerFor(clazz, attributes);
            }
            push(valueHandler, new ThrowingCallback<Object, SAXException>() {
                @Override
                public void call(Object value) {
                    rootObject = value;
                }
            });
        } else {
            stack.peek().handler.startElement(uri, localName, qName, attributes);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        stack.peek().handler.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Pops exactly once per end tag, so the stack stays aligned with element nesting only if
        // each nested start tag led to exactly one push.
        stack.peek().handler.endElement(uri, localName, qName);
        pop();
    }

    SAXXmlUnmarshaller getBinder() {
        return binder;
    }

    void push(ValueHandler handler, ThrowingCallback<Object, SAXException> callback) {
        stack.push(new StackElement(handler, callback));
    }

    /**
     * The entry is removed before value() runs, so a failed conversion still leaves the stack one
     * shorter; XmlBindException is rewrapped because SAX callbacks may throw only SAXException.
     */
    ValueHandler pop() throws SAXException {
        try {
            StackElement element = stack.pop();
            element.callback.call(element.handler.value());
            return element.handler;
        } catch (XmlBindException ex) {
            throw new SAXException(ex.getMessage(), ex);
        }
    }

    /**
     * The qName is used as given, prefix included; for example the tag order becomes Order, which
     * must equal the simple name of one of the binder's root element classes.
     */
    Class<?> resolveClass(String qName) throws SAXException {
        // take the first character of the tag name and uppercase it, and match it to a class name
        String unqualifiedClassName = qName.substring(0, 1).toUpperCase() + qName.substring(1);
        for (Class<?> clazz : getBinder().getRootElementClasses()) {
            if (clazz.getSimpleName().equals(unqualifiedClassName)) {
                return clazz;
            }
        }
        throw new SAXException("Cannot resolve element " + qName);
    }

    private static String getXsiType(Attributes attributes) {
        for (int i = 0; i < attributes.getLength(); i++) {
            // Matched by namespace URI and local name, so any prefix bound to the schema-instance
            // namespace works; SAX parsers fill getURI only when they are namespace-aware.
            if ("http://www.w3.org/2001/XMLSchema-instance".equals(attributes.getURI(i)) && "type".equals(attributes.getLocalName(i))) {
                return attributes.getValue(i);
            }
        }
        return null;
    }

    /**
     * String, enums, primitives and their wrappers, URI, byte[] and XMLGregorianCalendar get a new
     * handler on each call; any other type goes through the class-handler cache.
     */
    ValueHandler resolveHandler(Class<?> targetClass, Attributes attributes) throws SAXException {
        ValueHandler handler;
        if (String.class.equals(targetClass)) {
            handler = new StringHandler();
        } else if (targetClass.isEnum()) {
            handler = new EnumHandler(targetClass);
        } else if (targetClass.isPrimitive() || Primitives.isWrapperType(targetClass)) {
            handler = new PrimitiveHandler(targetClass);
        } else if (URI.class.equals(targetClass)) {
            handler = new URIHandler();
        } else if (targetClass.isArray() && byte.class.equals(targetClass.getComponentType())) {
            handler = new ByteArrayHandler(platform);
        } else if (XMLGregorianCalendar.class.equals(targetClass)) {
            try {
                handler = new XmlGregorianCalendarHandler(binder.getDatatypeFactory());
            } catch (DatatypeConfigurationException ex) {
                throw new SAXException("Unable to create DatatypeFactory.", ex);
            }
        } else {
            // not a primitive
            String xsiType = getXsiType(attributes);
            // An xsi:type overrides the declared type and is resolved like a tag name: a field
            // typed Animal on an element with xsi:type="dog" binds as Dog, which must be a root
            // element class.
            handler = classHandlerFor(xsiType != null ? resolveClass(xsiType) : targetClass, attributes);
        }
        return handler;
    }
}
