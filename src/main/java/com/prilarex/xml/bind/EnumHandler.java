/*
 * Turns the text of one element into a constant of the enum class given at construction.
 * characters gathers the SAX chunks, init clears them for the next element, and value converts the
 * whole buffer.
 */
package com.prilarex.xml.bind;

import com.prilarex.xml.bind.api.XmlBindException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the element text as the name of a constant of the enum class, as DOMMarshaller writes it
 * with name().
 */
class EnumHandler extends DefaultHandler implements ValueHandler {
    private StringBuilder sb = new StringBuilder();
    private final Class<?> enumClass;

    public EnumHandler(Class<?> enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }

    @Override
    public Object value() throws XmlBindException {
        try {
            // The name must match a constant exactly, so surrounding whitespace makes valueOf
            // fail, and that failure is rethrown as XmlBindException.
            return Enum.valueOf((Class<Enum>) enumClass, sb.toString());
        } catch (IllegalArgumentException ex) {
            throw new XmlBindException(ex);
        }
    }

    @Override
    public void init(Attributes attributes) throws InstantiationException, SAXException {
        sb = new StringBuilder();
    }
}
