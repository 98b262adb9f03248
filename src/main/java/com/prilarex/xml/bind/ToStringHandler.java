/*
 * Builds a value from an element's text by passing the whole text to a given fromString method
 * when the element ends. The method is invoked with a null receiver, so it must be static, and any
 * reflective or thrown failure is wrapped in SAXException.
 */
package com.prilarex.xml.bind;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ToStringHandler extends DefaultHandler implements ValueHandler {

    private Object instance;

    private StringBuilder sb = new StringBuilder();
    private final Method fromString;

    ToStringHandler(Method fromString) {
        this.fromString = fromString;
    }

    @Override
    public void init(Attributes attributes) throws InstantiationException, SAXException {
        sb = new StringBuilder();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
            instance = fromString.invoke(null, sb.toString());
        } catch (IllegalAccessException ex) {
            throw new SAXException(ex);
        } catch (IllegalArgumentException ex) {
            throw new SAXException(ex);
        } catch (InvocationTargetException ex) {
            throw new SAXException(ex);
        }
    }

    @Override
    public Object value() {
        // Null until endElement has run; init resets the text but keeps the previous instance.
        return instance;
    }
}
