/*
 * State for a started server; leaving it stops the service, then unregisters from the event bus.
 */
package com.prilarex.cards.app.jettyandroid;

class RunningState extends JettyServiceState {

    public RunningState(JettyService service, ServerConfiguration config) {
        super(service, config);
    }
    
    @Override
    protected void exit() {
        service.stop();
        super.exit();
    }
}
