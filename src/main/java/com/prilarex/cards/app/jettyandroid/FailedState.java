/*
 * A stopped service state that also keeps the error that caused the failure.
 */
package com.prilarex.cards.app.jettyandroid;

class FailedState extends StoppedState {
    final Throwable error;

    public FailedState(JettyService service, Throwable error) {
        super(service);
        this.error = error;
    }

}
