/*
 * Reports a player's new state, connection status and turn flag to the players matching the target
 * predicate. Only the player id, the SimplePlayerState and the connection flag are stored. State,
 * actions, sequence number, turn flag, stats and achievements are all read through the stored
 * SimplePlayerState each time a getter is called.
 */
package com.prilarex.cards.api.events;

import com.google.common.base.Predicate;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.SimplePlayerState;
import com.prilarex.cards.rest.api.PlayerState;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayerChangedEvent extends TargetedEvent {
    private final UUID playerId;
    private final SimplePlayerState newState;
    private final boolean isConnected;

    public PlayerChangedEvent(Predicate<? super Player> target, UUID playerId, SimplePlayerState newState, boolean isConnected) {
        super(target);
        this.playerId = playerId;
        this.isConnected = isConnected;
        this.newState = newState;
    }

    /**
     * Unwraps the stored SimplePlayerState to the REST-level PlayerState; newState must not be
     * null for this or the other delegating getters.
     */
    public PlayerState getNewState() {
        return newState.getState();
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public List<? extends CardActionInfo> getActions() {
        return newState.getPlayerActions();
    }

    /**
     * Converted to a string, matching the string sequence numbers carried by the other events.
     */
    public String getNewSeqNo() {
        return newState.getSeqNo().toString();
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isMyTurn() {
        return newState.isMyTurn();
    }

    public Map<String, Integer> getStats() {
        return newState.getStats();
    }

    public List<String> getAchievements() {
        return newState.getAchievements();
    }

    @Override
    public String toString() {
        return "PlayerChangedEvent{" +
                "playerId=" + playerId +
                ", actions=" + getActions() +
                ", newSeqNo=" + getNewSeqNo() +
                ", isConnected=" + isConnected +
                ", myTurn=" + isMyTurn() +
                '}';
    }
}
