/*
 * Collects a run of child elements into a list in document order. Each child's class is resolved
 * from its element name through the root handler, and a handler is pushed for it whose callback
 * appends the finished value. init empties the list for reuse.
 */
package com.prilarex.xml.bind;

import com.prilarex.utils.ThrowingCallback;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ListHandler<T> extends DefaultHandler implements ValueHandler {

    private final XmlBinderSAXHandler rootHandler;
    private final List<T> list;

    ListHandler(XmlBinderSAXHandler rootHandler) {
        this.rootHandler = rootHandler;
        list = new ArrayList<T>();
    }

    @Override
    public List<T> value() {
        return list;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Unlike ClassHandler, the element name itself names the class, so elements of different
        // types can share one list.
        Class<?> elementClass = rootHandler.resolveClass(qName);
        ValueHandler elementHandler = rootHandler.resolveHandler(elementClass, attributes);
        rootHandler.push(elementHandler, new ThrowingCallback<Object, SAXException>() {
            @Override
            public void call(Object value) throws SAXException {
                list.add((T) value);
            }
        });
    }

    @Override
    public void init(Attributes attributes) throws InstantiationException, SAXException {
        list.clear();
    }
}
