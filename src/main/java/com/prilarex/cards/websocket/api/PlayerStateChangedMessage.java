/*
 * Reports a change to one player's state in one game. Besides the new state and sequence number,
 * it carries what the recipient may see: whether the player is connected, whether it is their
 * turn, the actions on offer, and the player's stats and achievements. Lists start empty and both
 * flags start false, so the four-argument constructor yields a message with no actions, stats or
 * achievements and both flags off until setters fill them.
 */
package com.prilarex.cards.websocket.api;

import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.cards.rest.api.StatDTO;
import com.prilarex.cards.rest.api.actions.ActionInfoDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The state of a player in a game changed, with the actions, stats and achievements the recipient
 * may see.
 */
public class PlayerStateChangedMessage extends GameMessage {
    private UUID playerId;
    private PlayerState state;
    /**
     * A string, matching the seqNo type used by the SequencedStateDTO classes.
     */
    private String seqNo;
    private boolean connected;
    private boolean myTurn;
    private List<ActionInfoDTO> actions = new ArrayList<>();
    private List<StatDTO> stats = new ArrayList<>();
    private List<String> achievements = new ArrayList<>();

    public PlayerStateChangedMessage() {
    }

    public PlayerStateChangedMessage(UUID gameId, UUID playerId, PlayerState state, String seqNo) {
        // gameId is private to GameMessage, so it is set through the inherited setter.
        setGameId(gameId);
        this.playerId = playerId;
        this.state = state;
        this.seqNo = seqNo;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public void setPlayerId(UUID playerId) {
        this.playerId = playerId;
    }

    public PlayerState getState() {
        return state;
    }

    public void setState(PlayerState state) {
        this.state = state;
    }

    public String getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(String seqNo) {
        this.seqNo = seqNo;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isMyTurn() {
        return myTurn;
    }

    public void setMyTurn(boolean myTurn) {
        this.myTurn = myTurn;
    }

    /**
     * Returns the live list; callers can add actions to it in place.
     */
    public List<ActionInfoDTO> getActions() {
        return actions;
    }

    public void setActions(List<ActionInfoDTO> actions) {
        this.actions = actions;
    }

    public List<StatDTO> getStats() {
        return stats;
    }

    public void setStats(List<StatDTO> stats) {
        this.stats = stats;
    }

    public List<String> getAchievements() {
        return achievements;
    }

    public void setAchievements(List<String> achievements) {
        this.achievements = achievements;
    }
}
