/*
 * Replaces a player's list of available card actions and notifies only that player. The change is
 * a system operation, and undo skips it.
 */
package com.prilarex.cards.api.games;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;

import java.util.List;
import java.util.UUID;

public class PlayerActionsChangeOperation extends AbstractPlayerChangeOperation
{
    private static final long serialVersionUID = 1L;
    private final List<? extends CardActionInfo> actions;

    public PlayerActionsChangeOperation(Player player, List<? extends CardActionInfo> actions)
    {
        super(UUID.randomUUID(), Pair.of(player.getId(), player.getSeqNo().toString()));
        // Copied into a new list, so later changes to the caller's list do not alter what this
        // operation applies.
        this.actions = Lists.newArrayList(actions);
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        getPlayer(context).setActions(actions);
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        // Restricts the state-changed notification to the player whose actions changed.
        getPlayer(context).fireStateChanged(Uuids.withId(getPlayerId()));
    }

    @Override
    public boolean isIgnoredForUndo()
    {
        return true;
    }

    private MutablePlayer getPlayer(Game game)
    {
        // Looks the player up through getParticipant and casts to MutablePlayer.
        return ((MutablePlayer)game.getParticipant(getPlayerId()));
    }

    @Override
    public boolean isSystemOperation()
    {
        return true;
    }
}
