/*
 * Holds a text message sent by one player, with an optional list of card expressions to highlight.
 * It does not extend TargetedEvent, so it carries no target predicate.
 */
package com.prilarex.cards.api.events;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.rest.api.CardExpressionDTO;

import java.util.List;

public class PlayerBroadcastMessageEvent {
    private final Player sourcePlayer;
    private final String message;
    /**
     * Always starts as an empty list, so the two-argument constructor leaves getHighlights empty
     * rather than null.
     */
    private final List<CardExpressionDTO> highlights = Lists.newArrayList();

    public PlayerBroadcastMessageEvent(Player sourcePlayer, String message) {
        this.sourcePlayer = sourcePlayer;
        this.message = message;
    }

    public PlayerBroadcastMessageEvent(Player sourcePlayer, String message, List<CardExpressionDTO> highlights) {
        this.sourcePlayer = sourcePlayer;
        this.message = message;
        // Copies the given highlights into the event's own list; passing null throws
        // NullPointerException.
        this.highlights.addAll(highlights);
    }

    public Player getSourcePlayer() {
        return sourcePlayer;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Only the message is printed; the source player and highlights are left out.
        return "PlayerBroadcastMessageEvent{" +
                "message=" + message +
                '}';
    }

    public List<CardExpressionDTO> getHighlights() {
        return highlights;
    }
}
