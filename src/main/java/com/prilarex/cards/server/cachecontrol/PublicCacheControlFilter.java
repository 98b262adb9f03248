/*
 * Wraps every HTTP response so it starts with a public six-hour Cache-Control header. The wrapper
 * then watches status and error calls made further down the chain. A 4xx or 5xx status replaces
 * that header with a no-cache one if the response is still uncommitted. Non-HTTP responses pass
 * through untouched.
 */
package com.prilarex.cards.server.cachecontrol;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * This filter adds a Cache-Control header with public scope and a default max-age. Error responses are
 * marked as not cacheable.
 */
public class PublicCacheControlFilter implements Filter {
    /**
     * In seconds: 21600 is six hours.
     */
    private static final int MAX_AGE = 21600;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (response instanceof HttpServletResponse) {
            // The response is wrapped before the header is set and before the chain runs, so later
            // setStatus or sendError calls go through the wrapper and can replace the header.
            response = new NoCacheErrorsHttpServletResponseWrapper((HttpServletResponse) response);
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // This default is written first; it stays only if no error status follows.
            httpResponse.setHeader(HttpHeaders.CACHE_CONTROL, String.format("public,max-age=%d", MAX_AGE));
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {

    }

    private static class NoCacheErrorsHttpServletResponseWrapper extends HttpServletResponseWrapper {
        public NoCacheErrorsHttpServletResponseWrapper(HttpServletResponse response) {
            super(response);
        }

        @Override
        public void setStatus(int sc, String sm) {
            // Headers must change before the status call, because sendError can commit the
            // response, after which header writes have no effect.
            setErrorCacheHeaders(sc);
            super.setStatus(sc, sm);
        }

        @Override
        public void setStatus(int sc) {
            setErrorCacheHeaders(sc);
            super.setStatus(sc);
        }

        @Override
        public void sendError(int sc) throws IOException {
            setErrorCacheHeaders(sc);
            super.sendError(sc);
        }

        @Override
        public void sendError(int sc, String msg) throws IOException {
            setErrorCacheHeaders(sc);
            super.sendError(sc, msg);
        }

        void setErrorCacheHeaders(int status) {
            // familyOf maps for example 404 to CLIENT_ERROR and 503 to SERVER_ERROR; 2xx and 3xx
            // fall to default and keep the public header.
            switch (Response.Status.Family.familyOf(status)) {
                case CLIENT_ERROR:
                case SERVER_ERROR:
                    // Once the response is committed, headers can no longer be changed, so the
                    // public header stays.
                    if (!isCommitted()) {
                        setHeader(HttpHeaders.CACHE_CONTROL, "max-age=0, no-cache, no-store");
                    }
                default:
                    break;
            }
        }
    }
}
