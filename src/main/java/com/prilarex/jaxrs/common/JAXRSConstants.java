/*
 * Holds a shared Cache-Control header value that disables response caching.
 */
package com.prilarex.jaxrs.common;

public class JAXRSConstants
{
    public static final String CACHE_CONTROL_NO_CACHE = "max-age=0, no-cache, no-store";
}
