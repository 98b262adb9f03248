/*
 * A player-initiated operation that sets one player's SimplePlayerState and then tells that player
 * its state changed. The constructor targets the player's id with its current sequence number.
 * performImpl looks the participant up again by that id and writes the state, and postPerformImpl
 * fires that participant's change notification.
 */
package com.prilarex.cards.api.games;

import com.prilarex.cards.api.OperationTarget;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class GenericPlayerStateChangeOperation extends AbstractPlayerChangeOperation {
    private static final long serialVersionUID = 1L;
    private final SimplePlayerState newState;

    public GenericPlayerStateChangeOperation(Player player, SimplePlayerState newState) {
        super(UUID.randomUUID(), Pair.of(player.getId(), player.getSeqNo().toString()));
        this.newState = newState;
    }

    @Override
    public boolean isSystemOperation() {
        return false;
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) throws OperationRejectedException {
        // Throws ClassCastException if the participant found is not a MutablePlayer.
        MutablePlayer player = (MutablePlayer) context.getParticipant(getPlayerID());
        player.setState(newState);
    }

    private UUID getPlayerID() {
        return getTargetIds().iterator().next();
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets) {
        context.getParticipant(getPlayerID()).fireStateChanged();
    }
}
