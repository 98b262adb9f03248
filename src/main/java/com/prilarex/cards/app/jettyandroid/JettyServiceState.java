/*
 * Base of the service's lifecycle states: each keeps the owning service and a configuration, and
 * registers on the service's event bus while entered, so subclass @Subscribe methods receive
 * events.
 */
package com.prilarex.cards.app.jettyandroid;

abstract class JettyServiceState {
    protected final JettyService service;
    private final ServerConfiguration config;

    public JettyServiceState(JettyService service, ServerConfiguration config) {
        this.service = service;
        this.config = config;
    }
    
    protected void enter() {
        service.getEventBus().register(this);
    }
    
    protected void exit() {
        service.getEventBus().unregister(this);

    }

    protected final ServerConfiguration getConfig() {
        return config;
    }
}
