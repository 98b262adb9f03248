package com.prilarex.cards.api.games;

import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.utils.graphics.Colour;

import java.util.List;

public interface MutablePlayer extends Player {
    /**
     * Add an achievement to this player.
     * @param achievement the achievement to add.
     */
    void addAchievement(String achievement);

    /**
     * Sets the stat to newValue (callers add any delta themselves).
     */
    void updateStat(String statName, int newValue);

    void clearStat(String statName);

    void setStrategy(AIStrategy strategy);

    void setPlayerState(PlayerState state);

    void setActions(List<? extends CardActionInfo> actions);

    void setMyTurn(boolean myTurn);

    void setFlags(int flags);

    void setColour(Colour value);

    /**
     * Sets the simple player state; GenericPlayerStateChangeOperation uses this to apply changes.
     */
    void setState(SimplePlayerState newState);
}
