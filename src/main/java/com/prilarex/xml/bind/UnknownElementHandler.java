/*
 * Skips an element and its whole subtree: it pushes itself again for every nested start tag, with
 * a callback that discards the value, so nesting stays matched while nothing is bound.
 */
package com.prilarex.xml.bind;

import com.prilarex.utils.Callbacks;
import com.prilarex.xml.bind.api.XmlBindException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UnknownElementHandler extends DefaultHandler implements ValueHandler {

    private final XmlBinderSAXHandler rootHandler;

    UnknownElementHandler(XmlBinderSAXHandler rootHandler) {
        this.rootHandler = rootHandler;
    }

    @Override
    public Object value() throws XmlBindException {
        // Nothing is ever built here.
        return null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        rootHandler.push(this, Callbacks.NOOP);
    }

    @Override
    public void init(Attributes attributes) throws InstantiationException, SAXException {

    }
}
