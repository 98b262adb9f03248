/*
 * Collects an element's text and parses it as an XML Schema date/time lexical form through the
 * supplied DatatypeFactory.
 */
package com.prilarex.xml.bind;

import com.prilarex.xml.bind.api.XmlBindException;

import javax.xml.datatype.DatatypeFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlGregorianCalendarHandler extends DefaultHandler implements ValueHandler {
    private StringBuilder sb = new StringBuilder();
    private final DatatypeFactory factory;

    public XmlGregorianCalendarHandler(DatatypeFactory factory) {
        this.factory = factory;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one text node across several calls, so chunks are appended rather than
        // replaced.
        sb.append(ch, start, length);
    }

    @Override
    public Object value() throws XmlBindException {
        return factory.newXMLGregorianCalendar(sb.toString());
    }

    @Override
    public void init(Attributes attributes) throws InstantiationException, SAXException {
        // Clears text left over from any earlier element.
        sb = new StringBuilder();
    }
}
