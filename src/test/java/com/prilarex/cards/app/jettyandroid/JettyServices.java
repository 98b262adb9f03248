/*
 * Gives tests access to JettyService's server and lets them stop it between tests.
 */
package com.prilarex.cards.app.jettyandroid;

import org.eclipse.jetty.server.Server;

/** Reaches the service's Jetty server from tests. */
public class JettyServices
{
    /** The server, or null before the service first started it. */
    public static Server server(JettyService service)
    {
        return service.getServer();
    }

    /** Stops the server if it runs, so that the next test starts its own. */
    public static void stop(JettyService service) throws Exception
    {
        Server server = service.getServer();
        // A null server was never started, and a server that is already stopped is left alone.
        if (server != null && !server.isStopped()) {
            server.stop();
        }
    }
}
