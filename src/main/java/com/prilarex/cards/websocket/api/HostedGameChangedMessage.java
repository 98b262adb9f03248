/*
 * Carries full lists and values for a hosted game, so a client can replace what it holds with this
 * message's contents. Players and non-players come as DTOs, the dealer as an id, and the messages
 * as a list of ids. The list fields start empty, so a game with no non-players or messages still
 * sends empty lists rather than null.
 */
package com.prilarex.cards.websocket.api;

import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.NonPlayerDTO;
import com.prilarex.cards.rest.api.PlayerDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The state of a hosted game changed: its players, dealer, match and messages as now seen by the
 * recipient.
 */
public class HostedGameChangedMessage extends GameMessage {
    private HostedGameDTO.State state;
    private boolean canStart;
    private List<PlayerDTO> players = new ArrayList<>();
    private List<NonPlayerDTO> nonPlayers = new ArrayList<>();
    /**
     * matchType stays null and matchThreshold 0 until a setter runs.
     */
    private MatchType matchType;
    private int matchThreshold;
    /**
     * Null when no dealer has been set.
     */
    private UUID dealerId;
    private List<UUID> messages = new ArrayList<>();

    public HostedGameDTO.State getState() {
        return state;
    }

    public void setState(HostedGameDTO.State state) {
        this.state = state;
    }

    public boolean isCanStart() {
        return canStart;
    }

    public void setCanStart(boolean canStart) {
        this.canStart = canStart;
    }

    /**
     * Returns the live list; setPlayers stores the given list itself.
     */
    public List<PlayerDTO> getPlayers() {
        return players;
    }

    public void setPlayers(List<PlayerDTO> players) {
        this.players = players;
    }

    public List<NonPlayerDTO> getNonPlayers() {
        return nonPlayers;
    }

    public void setNonPlayers(List<NonPlayerDTO> nonPlayers) {
        this.nonPlayers = nonPlayers;
    }

    public MatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(MatchType matchType) {
        this.matchType = matchType;
    }

    public int getMatchThreshold() {
        return matchThreshold;
    }

    public void setMatchThreshold(int matchThreshold) {
        this.matchThreshold = matchThreshold;
    }

    public UUID getDealerId() {
        return dealerId;
    }

    public void setDealerId(UUID dealerId) {
        this.dealerId = dealerId;
    }

    public List<UUID> getMessages() {
        return messages;
    }

    public void setMessages(List<UUID> messages) {
        this.messages = messages;
    }
}
