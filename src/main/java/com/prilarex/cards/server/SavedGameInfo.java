/*
 * Mutable holder of a saved game id, password and player id.
 */
package com.prilarex.cards.server;

import java.util.UUID;

public class SavedGameInfo
{
    public UUID gameId;
    public String password;
    public UUID playerId;
}
