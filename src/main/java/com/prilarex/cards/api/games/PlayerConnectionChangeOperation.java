/*
 * Runs as a system operation that changes no state itself. Its only effect is firing the player's
 * state-changed notification after it runs, and transforming it keeps its id.
 */
package com.prilarex.cards.api.games;

import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.List;
import java.util.UUID;

public class PlayerConnectionChangeOperation extends AbstractPlayerChangeOperation {

    private static final long serialVersionUID = 1L;

    public PlayerConnectionChangeOperation(Player player)
    {
        super(UUID.randomUUID(), Pair.of(player.getId(), player.getSeqNo().toString()));
    }

    /**
     * Takes only the first pair of the given state list, matching the single player target.
     */
    private PlayerConnectionChangeOperation(UUID id, List<Pair<UUID, String>> state)
    {
        super(id, state.iterator().next());
    }

    @Override
    public boolean isSystemOperation() {
        return true;
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) {
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets) {
        context.getPlayer(getPlayerId()).fireStateChanged();
    }

    @Override
    public CardOperation transformedBy(CardOperation op) throws OperationRejectedException
    {
        // Rebuilt with the same id and with the state numbers that transformedStateNos derives
        // from this operation and op.
        return new PlayerConnectionChangeOperation(getId(), transformedStateNos(this, op));
    }
}
