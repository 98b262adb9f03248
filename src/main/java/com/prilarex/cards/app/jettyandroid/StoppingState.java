/*
 * Shuts the server down: entering sends the service a serverStopping intent, then stops the Jetty
 * server.
 */
package com.prilarex.cards.app.jettyandroid;

import android.content.Intent;

import java.util.logging.Level;

class StoppingState extends JettyServiceState {

    public StoppingState(JettyService service, ServerConfiguration config) {
        super(service, config);
    }

    @Override
    protected void enter() {
        super.enter();
        // Any exception from the intent or Server.stop() is logged and swallowed, and no other
        // state is set here.
        try {
            JettyService.log.info("Stopping game server.");

            Intent stopIntent = new Intent(service, JettyService.class)
                    .setAction("com.prilarex.cards.jettyservice.serverStopping");
            service.startService(stopIntent);

            service.getServer().stop();
        } catch (Exception ex) {
            JettyService.log.log(Level.SEVERE, "Caught exception stopping Jetty", ex);
        }
    }
}
