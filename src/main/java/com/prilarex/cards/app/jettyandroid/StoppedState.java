/*
 * State with null configuration; entering registers on the bus, then calls
 * stopAllOutstandingServiceRequests.
 */
package com.prilarex.cards.app.jettyandroid;

class StoppedState extends JettyServiceState {

    public StoppedState(JettyService service) {
        super(service, null);
    }

    @Override
    protected void enter() {
        super.enter();
        service.stopAllOutstandingServiceRequests();
    }
}
