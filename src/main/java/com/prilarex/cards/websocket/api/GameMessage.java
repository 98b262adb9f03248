/*
 * Common base giving each game-scoped message its gameId, which subclasses set through setGameId
 * since the field is private.
 */
package com.prilarex.cards.websocket.api;

import java.util.UUID;

/**
 * Base type for messages about one game; gameId names the game the message belongs to.
 */
public abstract class GameMessage implements CardsMessage {
    private UUID gameId;

    public UUID getGameId() {
        return gameId;
    }

    public void setGameId(UUID gameId) {
        this.gameId = gameId;
    }
}
