package com.prilarex.utils.sax;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that overrides undesirable behaviour.
 *
 */
public class SecureHandler extends DefaultHandler
{

    /**
     * Every external entity or DTD resolves to a one-character in-memory document, so nothing is
     * fetched from the file system or the network.
     */
    @Override
    public InputSource resolveEntity(final String publicId, final String systemId)
    {
        // Technique to prevent exploitation of XXE by DTD
        return new InputSource(new StringReader("?"));
    }
}
