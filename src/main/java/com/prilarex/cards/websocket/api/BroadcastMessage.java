/*
 * Carries a text message from one player within a game, together with a list of card expressions
 * to highlight. The two-argument-plus-game constructor sets the game id through the inherited
 * setGameId.
 */
package com.prilarex.cards.websocket.api;

import com.google.common.collect.Lists;
import com.prilarex.cards.rest.api.CardExpressionDTO;

import java.util.List;
import java.util.UUID;

public class BroadcastMessage extends GameMessage {
    private UUID sourcePlayerId;
    private String message;
    /**
     * Starts as an empty mutable list, so a fresh message has no highlights rather than null;
     * setHighlights replaces the list reference.
     */
    private List<CardExpressionDTO> highlights = Lists.newArrayList();

    /**
     * Leaves sourcePlayerId, message and the game id unset.
     */
    public BroadcastMessage()
    {}

    public BroadcastMessage(UUID gameId, UUID sourcePlayerId, String message) {
        setGameId(gameId);
        this.sourcePlayerId = sourcePlayerId;
        this.message = message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setSourcePlayerId(UUID sourcePlayerId) {
        this.sourcePlayerId = sourcePlayerId;
    }

    public UUID getSourcePlayerId() {
        return sourcePlayerId;
    }

    public List<CardExpressionDTO> getHighlights() {
        return highlights;
    }

    public void setHighlights(List<CardExpressionDTO> objRefs) {
        this.highlights = objRefs;
    }
}
