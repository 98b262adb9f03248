/*
 * Finds the hosted game context belonging to a game UUID.
 */
package com.prilarex.cards.server;

import java.util.UUID;

public interface GameLookup {
    public HostedGameContext getHostedGame(UUID gameUUID);
}
