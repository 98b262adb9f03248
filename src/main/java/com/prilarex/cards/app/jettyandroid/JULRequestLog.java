/*
 * Jetty request log that writes the method, URI and status of each request to java.util.logging at
 * FINE level; AbstractLifeCycle lets the server start and stop it.
 */
package com.prilarex.cards.app.jettyandroid;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

public class JULRequestLog extends AbstractLifeCycle implements RequestLog {
    private final static Logger log = Logger.getLogger(JULRequestLog.class.getName());
    @Override
    public void log(Request request, Response response) {
        // The status is logged as "null" when there is no response.
        log.log(Level.FINE, "{0} {1} - {2}", new Object[] { request.getMethod(), request.getUri(), response != null ? response.getStatus() : "null" });
    }
}
