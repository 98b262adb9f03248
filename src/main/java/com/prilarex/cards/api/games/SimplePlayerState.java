/*
 * Holds one player's state as a value that is changed by copying: each with or without method
 * builds a new instance through the private copy constructor, changes one field on the copy and
 * returns it, leaving the receiver as it was. The copy constructor clones the sequence number and
 * copies the achievements list, while the actions list, stats map and image array are shared with
 * the source until a with method replaces them. Deserialization runs init before the default field
 * read, so fields absent from the stream still get starting values.
 */
package com.prilarex.cards.api.games;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.utils.graphics.Colour;
import com.prilarex.utils.state.StateNo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SimplePlayerState implements Serializable
{
    private static final long serialVersionUID = 1L;

    private StateNo stateNo;
    private PlayerState state;
    /**
     * Shared by reference between an instance and its copies; withPlayerActions replaces the
     * reference rather than changing the list.
     */
    private List<? extends CardActionInfo> playerActions = Lists.newArrayList();
    private boolean myTurn;
    /**
     * Starts as an unmodifiable empty map, so withStat and withoutStat copy it into a HashMap
     * before changing it.
     */
    private Map<String, Integer> stats = Collections.emptyMap();
    private Colour colour = Colour.BLACK;
    private List<String> achievements;
    private byte[] image;
    private int flags = 0;

    public SimplePlayerState()
    {
        init();
    }

    private void init()
    {
        stateNo = new StateNo();
        state = PlayerState.WAITING_TO_START;
        myTurn = false;
        achievements = Lists.newArrayList();
        flags = 0;
    }

    /**
     * Deserialization does not call the no-arg constructor, so init supplies starting values first
     * and defaultReadObject then overwrites each field that the stream holds.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        init();
        stream.defaultReadObject();
    }

    /**
     * stateNo is cloned and achievements copied into a new list so withAchievement can add to the
     * copy without touching the source; the other reference fields are shared.
     */
    private SimplePlayerState(SimplePlayerState state)
    {
        this.stateNo = state.stateNo.clone();
        this.state = state.state;
        this.playerActions = state.playerActions;
        this.myTurn = state.myTurn;
        this.stats = state.stats;
        this.colour = state.colour;
        this.achievements = Lists.newArrayList(state.achievements);
        this.image = state.image;
        this.flags = state.flags;
    }

    public SimplePlayerState withState(PlayerState state)
    {
        SimplePlayerState copy = new SimplePlayerState(this);
        copy.state = state;
        return copy;
    }

    public SimplePlayerState withPlayerActions(List<? extends CardActionInfo> playerActions)
    {
        SimplePlayerState copy = new SimplePlayerState(this);
        copy.playerActions = playerActions;
        return copy;
    }

    public SimplePlayerState withMyTurn(boolean myTurn)
    {
        SimplePlayerState copy = new SimplePlayerState(this);
        copy.myTurn = myTurn;
        return copy;
    }

    /**
     * Copies the map before putting so the source keeps its stats, e.g. stats {score=3} with
     * withStat("score", 5) gives {score=5} on the copy only.
     */
    public SimplePlayerState withStat(String stat, int value)
    {
        SimplePlayerState copy = new SimplePlayerState(this);
        copy.stats = Maps.newHashMap(stats);
        copy.stats.put(stat, value);
        return copy;
    }

    public SimplePlayerState withoutStat(String stat)
    {
        SimplePlayerState copy = new SimplePlayerState(this);
        copy.stats = Maps.newHashMap(stats);
        copy.stats.remove(stat);
        return copy;
    }

    public SimplePlayerState withColour(Colour colour)
    {
        SimplePlayerState copy = new SimplePlayerState(this);
        copy.colour = colour;
        return copy;
    }

    /**
     * Adds to the copy's own list made by the copy constructor; a repeated achievement is added
     * again.
     */
    public SimplePlayerState withAchievement(String achievement)
    {
        SimplePlayerState copy = new SimplePlayerState(this);
        copy.achievements.add(achievement);
        return copy;
    }

    public SimplePlayerState withImage(byte[] image)
    {
        SimplePlayerState copy = new SimplePlayerState(this);
        copy.image = image;
        return copy;
    }

    public SimplePlayerState withFlags(int flags)
    {
        SimplePlayerState copy = new SimplePlayerState(this);
        copy.flags = flags;
        return copy;
    }

    public StateNo getSeqNo()
    {
        return stateNo;
    }

    public PlayerState getState()
    {
        return state;
    }

    public List<? extends CardActionInfo> getPlayerActions()
    {
        return playerActions;
    }

    public boolean isMyTurn()
    {
        return myTurn;
    }

    public Map<String, Integer> getStats()
    {
        return stats;
    }

    public Colour getColour()
    {
        return colour;
    }

    public List<String> getAchievements()
    {
        return achievements;
    }

    public byte[] getImage()
    {
        return image;
    }

    public int getFlags()
    {
        return flags;
    }
}
