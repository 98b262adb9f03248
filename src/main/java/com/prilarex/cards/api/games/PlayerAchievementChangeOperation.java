/*
 * Adds one named achievement to a player and then fires the player's state-changed notification,
 * as a system operation targeting the player's id and sequence number.
 */
package com.prilarex.cards.api.games;

import com.prilarex.cards.api.OperationTarget;
import com.prilarex.utils.Pair;

import java.util.UUID;

public class PlayerAchievementChangeOperation extends AbstractPlayerChangeOperation
{
    private static final long serialVersionUID = 1L;
    private final String achievementQName;

    public PlayerAchievementChangeOperation(Player player, String achievementQName)
    {
        super(UUID.randomUUID(), Pair.of(player.getId(), player.getSeqNo().toString()));
        this.achievementQName = achievementQName;
    }

    @Override
    public boolean isSystemOperation()
    {
        return true;
    }

    /**
     * Casts to MutablePlayer, so a player type without that interface throws ClassCastException
     * here.
     */
    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
       ((MutablePlayer)context.getPlayer(getPlayerId())).addAchievement(achievementQName);
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        context.getPlayer(getPlayerId()).fireStateChanged();
    }
}
