package com.prilarex.cards.client;

import java.net.URI;

import javax.ws.rs.client.Invocation;

/**
 * A cacheable request represents a specific asset or resource that may be persisted to flash storage.
 */
public interface CacheableRequest {
    /**
     * Adds the given etag as the cache etag. This can be used in cases where a file has already been
     * persisted to flash storage.
     * @param etag the etag to use for the cached file.
     * @return the modified CacheableRequest.
     */
    CacheableRequest ifNoneMatch(String etag);

    /**
     * Builds an invocation which can be used to send the request.
     */
    Invocation buildGet();

    /**
     * @return the request URI for this request.
     */
    URI getRequestURI();
}
