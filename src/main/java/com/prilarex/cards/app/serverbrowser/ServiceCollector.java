/*
 * Receives each game server that a probe finds answering.
 */
package com.prilarex.cards.app.serverbrowser;

public interface ServiceCollector {
    void serviceDiscovered(GameServer server);
}
