/*
 * Gathers an element's text over the SAX characters calls and, when value is asked for, parses the
 * whole buffer as a URI; init starts a fresh buffer for each element.
 */
package com.prilarex.xml.bind;

import com.prilarex.xml.bind.api.XmlBindException;

import java.net.URI;
import java.net.URISyntaxException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the element text, written by DOMMarshaller with toString(), back into a URI.
 */
class URIHandler extends DefaultHandler implements ValueHandler {
    private StringBuilder sb = new StringBuilder();

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }

    @Override
    public Object value() throws XmlBindException {
        try {
            // Text that is not a legal URI, such as text with spaces, fails here, while an empty
            // element parses to an empty relative URI.
            return new URI(sb.toString());
        } catch (URISyntaxException ex) {
            throw new XmlBindException(ex);
        }
    }

    @Override
    public void init(Attributes attributes) throws InstantiationException, SAXException {
        sb = new StringBuilder();
    }
}
