/*
 * Callback told of each JettyServiceState the service has entered.
 */
package com.prilarex.cards.app.jettyandroid;

interface JettyServiceStateListener {
    void onStateEntered(JettyServiceState newState);
}
