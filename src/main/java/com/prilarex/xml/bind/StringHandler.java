/*
 * Gathers the SAX character chunks of one element into a buffer that init replaces for each new
 * element; value returns the text joined so far.
 */
package com.prilarex.xml.bind;

import com.prilarex.xml.bind.api.XmlBindException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the element's text as it is; an empty element gives the empty string.
 */
class StringHandler extends DefaultHandler implements ValueHandler {
    private StringBuilder sb = new StringBuilder();

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // A parser may split one text node over several calls, so chunks are appended, not
        // assigned.
        sb.append(ch, start, length);
    }

    @Override
    public Object value() throws XmlBindException {
        return sb.toString();
    }

    @Override
    public void init(Attributes attributes) throws InstantiationException, SAXException {
        sb = new StringBuilder();
    }
}
