package com.prilarex.cards.server;

import java.io.InputStream;

/**
 * Abstraction over where asset bytes come from, so fetchers can be pointed at different roots.
 */
public interface ResourceProvider
{
    /**
     * Obtain an InputStream for a given resource path, or null if the resource is not accessible.
     * @param resourcePath the path to be read.
     * @return the resource, or null if the resource does not exist or is not accessible.
     */
    InputStream getResourceAsStream(String resourcePath);
}
