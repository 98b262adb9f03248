/*
 * Decodes an element's base64 text into a byte array through the platform's base64 utility when
 * value is called. Text is appended across characters calls since SAX may deliver one text node in
 * chunks, and init starts a fresh buffer for each element.
 */
package com.prilarex.xml.bind;

import com.prilarex.platform.Platform;
import com.prilarex.xml.bind.api.XmlBindException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ByteArrayHandler extends DefaultHandler implements ValueHandler {

    private StringBuilder sb = new StringBuilder();
    private final Platform platform;

    public ByteArrayHandler(Platform platform) {
        this.platform = platform;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }

    @Override
    public Object value() throws XmlBindException {
        return platform.util().base64().parseBase64Binary(sb.toString());
    }

    @Override
    public void init(Attributes attributes) throws InstantiationException, SAXException {
        sb = new StringBuilder();
    }
}
