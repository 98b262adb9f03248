/*
 * Builds a SAXParserFactory with DOCTYPE declarations disallowed, external general and parameter
 * entities turned off and secure processing turned on, setting each feature in turn.
 */
package com.prilarex.utils.sax;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * A utility that provides secure xml parsing APIs.
 *
 */
public class SecureSAXParserUtil
{
    public static SAXParserFactory secureSAXParserFactory()
    {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // ImmutableMap keeps insertion order, so the features are applied in the order listed.
        for (Map.Entry<String, Boolean> entry : ImmutableMap.of(
                "http://apache.org/xml/features/disallow-doctype-decl", true,
                "http://xml.org/sax/features/external-general-entities", false,
                "http://xml.org/sax/features/external-parameter-entities", false,
                "http://javax.xml.XMLConstants/feature/secure-processing", true
        ).entrySet())
        {
            // A feature the parser does not recognise or support is logged at WARNING and skipped.
            // The factory is still returned with whichever features did apply, and the caller gets
            // no exception.
            try
            {
                parserFactory.setFeature(entry.getKey(), entry.getValue());
            }
            catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException pce)
            {
                Logger.getLogger(SecureSAXParserUtil.class.getName()).
                        log(Level.WARNING, "{0} not supported for SAXParserFactory", entry.getKey());
            }
        }
        return parserFactory;
    }
}
