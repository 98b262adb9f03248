/*
 * Assembles a request for a cacheable resource from a target, its accepted media types and an
 * optional authorization header, then wraps it as a CacheableRequest. A mediaType overload must
 * run before build, because it is what creates the underlying request builder. authorization may
 * be set before or after, since it is only applied inside build. The wrapper reports the builder's
 * target URI and can add an If-None-Match header before the GET is built.
 */
package com.prilarex.cards.client.impl;

import com.prilarex.cards.client.CacheableRequest;

import java.net.URI;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

public class CacheableRequestBuilder {
    private final WebTarget webTarget;
    private String authorization;
    /**
     * Stays null until a mediaType overload is called; build dereferences it.
     */
    private Invocation.Builder request;

    public CacheableRequestBuilder(WebTarget webTarget) {
        this.webTarget = webTarget;
    }

    public CacheableRequestBuilder authorization(String authorizationHeader) {
        this.authorization = authorizationHeader;
        return this;
    }

    public CacheableRequestBuilder mediaType(String mediaType) {
        request = webTarget.request(mediaType);
        return this;
    }

    /**
     * Each string is parsed with MediaType.valueOf, so a malformed type throws before any request
     * is made.
     */
    public CacheableRequestBuilder mediaType(String... mediaTypes) {
        MediaType [] types = new MediaType[mediaTypes.length];
        for (int i = 0; i < mediaTypes.length; ++i) {
            types[i] = MediaType.valueOf(mediaTypes[i]);
        }
        // A later mediaType call replaces the request builder created by an earlier one.
        request = webTarget.request(types);
        return this;
    }

    public CacheableRequest build() {
        if (authorization != null) {
            request.header(HttpHeaders.AUTHORIZATION, authorization);
        }
        return new SimpleCacheableRequest(request);
    }

    private class SimpleCacheableRequest implements CacheableRequest {
        private Invocation.Builder invocation;

        public SimpleCacheableRequest(Invocation.Builder invocation) {
            this.invocation = invocation;
        }

        @Override
        public URI getRequestURI() {
            // Reports the target URI; headers and the If-None-Match value are not part of it.
            return webTarget.getUri();
        }

        @Override
        public CacheableRequest ifNoneMatch(String entityTag) {
            // The tag is wrapped in double quotes, so abc becomes "abc" in the header; callers
            // pass the bare tag.
            this.invocation = this.invocation.header("If-None-Match", String.format("\"%s\"", entityTag));
            return this;
        }

        @Override
        public Invocation buildGet() {
            return invocation.buildGet();
        }
    }
}
