/*
 * A SAX content handler that init resets for each element, given that element's attributes, and
 * that then yields the built object from value.
 */
package com.prilarex.xml.bind;

import com.prilarex.xml.bind.api.XmlBindException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public interface ValueHandler extends ContentHandler {
    void init(Attributes attributes) throws InstantiationException, SAXException;

    Object value() throws XmlBindException;
}
