/*
 * Parses an element's text into a primitive of a class fixed at construction and returns it boxed.
 * Text is gathered across characters calls and parsed only when value is called, so parse errors
 * surface there as runtime exceptions.
 */
package com.prilarex.xml.bind;

import com.google.common.primitives.Primitives;
import com.prilarex.xml.bind.api.XmlBindException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PrimitiveHandler extends DefaultHandler implements ValueHandler {
    private StringBuilder sb = new StringBuilder();
    private final Class<?> primitiveClass;

    public PrimitiveHandler(Class<?> primitiveClass) {
        // Primitives.unwrap maps a wrapper such as Integer.class to int.class and leaves other
        // classes unchanged, so both forms reach the same branch below.
        this.primitiveClass = Primitives.unwrap(primitiveClass);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }

    @Override
    public Object value() throws XmlBindException {
        Object o;
        if (boolean.class.equals(primitiveClass)) {
            // parseBoolean yields false for anything but "true" in any case, so no error is
            // raised.
            o = Boolean.parseBoolean(sb.toString());
        } else if (byte.class.equals(primitiveClass)) {
            // Byte, int, short and long parsing take the text unstripped, so " 5" or an
            // out-of-range value such as 300 for byte throws NumberFormatException.
            o = Byte.parseByte(sb.toString());
        } else if (int.class.equals(primitiveClass)) {
            o = Integer.parseInt(sb.toString());
        } else if (short.class.equals(primitiveClass)) {
            o = Short.parseShort(sb.toString());
        } else if (long.class.equals(primitiveClass)) {
            o = Long.parseLong(sb.toString());
        } else if (float.class.equals(primitiveClass)) {
            o = Float.parseFloat(sb.toString());
        } else if (double.class.equals(primitiveClass)) {
            o = Double.parseDouble(sb.toString());
        } else if (char.class.equals(primitiveClass)) {
            // Only the first character is kept; empty text throws StringIndexOutOfBoundsException.
            o = sb.charAt(0);
        } else {
            // Types other than the primitives above end up here.
            throw new XmlBindException("Unable to handle type of " + primitiveClass.getName());
        }
        return o;
    }

    @Override
    public void init(Attributes attributes) throws InstantiationException, SAXException {
        sb = new StringBuilder();
    }
}
