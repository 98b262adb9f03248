/*
 * Sets a player's PlayerState as a system operation and then fires the player's state-changed
 * notification to everyone. The player's state before the change is recorded when the operation is
 * built.
 */
package com.prilarex.cards.api.games;

import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.utils.Pair;

import java.util.UUID;

public class PlayerStateChangeOperation extends AbstractPlayerChangeOperation
{
    private static final long serialVersionUID = 1L;
    /**
     * Package-private; targets the player's id paired with its current sequence number.
     */
    PlayerStateChangeOperation(Player player, PlayerState newState)
    {
        super(UUID.randomUUID(), Pair.of(player.getId(), player.getSeqNo().toString()));
        oldState = player.getState();
        this.newState = newState;
    }

    private final PlayerState oldState;
    private final PlayerState newState;

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        getPlayer(context).setPlayerState(newState);
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        Player player = getPlayer(context);
        player.fireStateChanged();
    }

    private MutablePlayer getPlayer(Game context)
    {
        // Uses the first target id, which is the player passed to the constructor, and casts to
        // MutablePlayer.
        return (MutablePlayer)context.getParticipant(getTargetIds().iterator().next());
    }

    @Override
    public boolean isSystemOperation()
    {
        return true;
    }
}
