/*
 * Builds one object of a given class from an XML element by reflection. A new instance is made on
 * init, and its attributes are converted and passed to matching setters. Each child element is
 * handed to a child handler pushed onto the root handler, whose callback stores the child's value.
 * Children whose setter takes a List are gathered per element name and handed to the setter only
 * in endElement. Setters are found by name through a static cache that all instances and threads
 * share, guarded by one lock.
 */
package com.prilarex.xml.bind;

import com.prilarex.utils.Callbacks;
import com.prilarex.utils.ThrowingCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.XMLConstants;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ClassHandler extends DefaultHandler implements ValueHandler {
    /**
     * Public methods per class, keyed by name; filled on first lookup, never evicted, and read or
     * written only under classMethodsMutex since several threads may parse at once.
     */
    private static final Map<Class<?>, Map<String, Method>> classMethods = new HashMap<>();
    private static final Object classMethodsMutex = new Object();
    private Object instance;
    /**
     * Lists being filled for List-typed properties, keyed by child element qName, so repeated
     * children with the same name append to one list.
     */
    private Map<String, List<?>> listProperties = new HashMap<>();
    private final XmlBinderSAXHandler rootHandler;
    private final Class<?> clazz;

    ClassHandler(XmlBinderSAXHandler rootHandler, Class<?> clazz, Attributes attributes) throws SAXException, InstantiationException {
        this.rootHandler = rootHandler;
        this.clazz = clazz;
        init(attributes);
    }

    @Override
    public void init(Attributes attributes) throws SAXException, InstantiationException {
        try {
            // Needs an accessible no-argument constructor; failures surface as
            // InstantiationException, or as IllegalAccessException wrapped in SAXException below.
            init(clazz.newInstance());
            for (int i = 0; i < attributes.getLength(); i++) {
                String namespace = attributes.getURI(i),
                        qName = attributes.getQName(i),
                        localName = attributes.getLocalName(i);
                // Namespace declarations and xml-namespace attributes such as xml:lang are
                // skipped, so they never reach a setter.
                if (!"http://www.w3.org/2000/xmlns/".equals(namespace)
                        && !"http://www.w3.org/XML/1998/namespace".equals(namespace)) {
                    String attributeName = localName, value = attributes.getValue(i);
                    // Attributes with no matching setter are ignored; the lookup uses the qName,
                    // so a prefixed attribute like a:id looks for setA:id.
                    Method setter = resolveSetter(instance.getClass(), qName);
                    if (setter != null) {
                        Class<?> targetClass = setter.getParameterTypes()[0];
                        // For example count="42" with setCount(int) gives Integer 42, which invoke
                        // unboxes; a conversion error such as NumberFormatException is not caught
                        // here.
                        Object valueObject = parseValue(targetClass, value);
                        try {
                            setter.invoke(instance, valueObject);
                        } catch (IllegalArgumentException | InvocationTargetException e) {
                            throw new SAXException("Unable to invoke setter for attribute " + attributeName);
                        }
                    }
                }
            }
        } catch (IllegalAccessException ex) {
            throw new SAXException(ex);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        Method setter = resolveSetter(instance.getClass(), qName);
        if (setter != null) {
            Class<List> listClass = List.class;
            Class<?> targetClass = setter.getParameterTypes()[0];
            // Only a parameter declared exactly as List takes this path; an ArrayList or
            // Collection parameter falls to the single-value branch.
            if (listClass.equals(targetClass)) {
                List<?> list = listProperties.get(qName);
                if (list == null) {
                    list = new ArrayList<>();
                    listProperties.put(qName, list);
                }
                Type listElementType = setter.getGenericParameterTypes()[0];
                // The element class comes from the setter's generic parameter, so a raw List
                // setter cannot be bound.
                if (!(listElementType instanceof ParameterizedType)) {
                    throw new SAXException("Cannot read list of raw object.");
                }
                // An xsi:type attribute on the child selects the element class by name through the
                // root handler instead of the declared type argument.
                String xsiType = attributes.getValue(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type");
                Class listElementClass;
                if (xsiType != null) {
                    listElementClass = rootHandler.resolveClass(xsiType);
                } else {
                    // For a setter taking List<Item> this yields Item.class.
                    listElementClass = (Class) ((ParameterizedType) listElementType).getActualTypeArguments()[0];
                }
                rootHandler.push(rootHandler.resolveHandler(listElementClass, attributes), appendListElement(list));
            } else {
                // Single-valued property: the pushed callback passes the child's finished value to
                // the setter.
                rootHandler.push(rootHandler.resolveHandler(targetClass, attributes), invokeSetter(setter, instance));
            }
        } else {
            // No setter matches this element, so its whole subtree goes to an
            // UnknownElementHandler and its value is dropped.
            rootHandler.push(new UnknownElementHandler(rootHandler), Callbacks.NOOP);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Hands every gathered list to its setter; these are the same list objects children were
        // appended to, so running this again sets the same lists again.
        for (Map.Entry<String,List<?>> listEntry : listProperties.entrySet()) {
            Method setter = resolveSetter(instance.getClass(), listEntry.getKey());
            try {
                setter.invoke(instance, listEntry.getValue());
            } catch (IllegalAccessException ex) {
                throw new SAXException(ex);
            } catch (IllegalArgumentException ex) {
                throw new SAXException(ex);
            } catch (InvocationTargetException ex) {
                throw new SAXException(ex);
            }
        }
    }

    @Override
    public Object value() {
        return instance;
    }

    /**
     * Clearing listProperties keeps lists gathered for a previous instance from being applied to
     * the new one.
     */
    void init(Object instance) {
        this.instance = instance;
        listProperties.clear();
    }

    private ThrowingCallback<Object, SAXException> appendListElement(final List list) {
        return new ThrowingCallback<Object, SAXException>() {
            @Override
            public void call(Object value) throws SAXException {
                list.add(value);
            }
        };
    }

    /**
     * The instance is captured at push time, so the value lands on the object that was being built
     * when the child started, even if init later replaces this.instance.
     */
    private ThrowingCallback<Object, SAXException> invokeSetter(final Method setter, final Object instance) {
        return new ThrowingCallback<Object, SAXException>() {
            @Override
            public void call(Object value) throws SAXException {
                try {
                    setter.invoke(instance, value);
                } catch (IllegalAccessException ex) {
                    throw new SAXException(ex);
                } catch (IllegalArgumentException ex) {
                    throw new SAXException(ex);
                } catch (InvocationTargetException ex) {
                    throw new SAXException(ex);
                }
            }
        };
    }

    private Method resolveSetter(Class<? extends Object> aClass, String qName) throws SAXException {
        // For example qName "name" becomes setName; Locale.US keeps locales such as Turkish from
        // turning i into a dotted capital.
        String setterName = "set" + qName.substring(0, 1).toUpperCase(Locale.US) + qName.substring(1);
        synchronized (classMethodsMutex) {
            Map<String, Method> methods = classMethods.get(aClass);
            if (methods == null) {
                methods = new HashMap<String,Method>();
                classMethods.put(aClass, methods);
                // Methods are keyed only by name, so among overloads the map keeps whichever
                // getMethods lists last, and inherited public methods can match too.
                Method[] allMethods = aClass.getMethods();
                for (Method method : allMethods) {
                    methods.put(method.getName(), method);
                }
            }
            Method setter = methods.get(setterName);
            return setter;
        }
    }

    /**
     * Converts attribute text to the setter's parameter type; any type not listed below, boxed
     * types such as Integer included, raises SAXException.
     */
    private Object parseValue(Class<?> targetClass, String s) throws SAXException {
        Object o = s;
        if (int.class.equals(targetClass)) {
            o = Integer.valueOf(s);
        } else if (float.class.equals(targetClass)) {
            o = Float.valueOf(s);
        } else if (double.class.equals(targetClass)) {
            o = Double.valueOf(s);
        } else if (char.class.equals(targetClass)) {
            // Only the first character is kept; an empty attribute makes charAt throw
            // StringIndexOutOfBoundsException.
            o = s.charAt(0);
        } else if (long.class.equals(targetClass)) {
            o = Long.valueOf(s);
        } else if (String.class.equals(targetClass)) {
            // strings are used as they are
        } else if (UUID.class.equals(targetClass)) {
            o = UUID.fromString(s);
        } else if (Enum.class.isAssignableFrom(targetClass)) {
            // The constant name must match exactly; an unknown name throws
            // IllegalArgumentException.
            o = Enum.valueOf((Class<Enum>)targetClass, s);
        } else if (boolean.class.equals(targetClass)) {
            // Boolean.valueOf yields true only for "true", ignoring case, so "1" gives false.
            o = Boolean.valueOf(s);
        } else {
            throw new SAXException("Unsupported attribute type " + targetClass);
        }
        return o;
    }

}
