/*
 * Defines a system operation about one player's stat, targeting that player by id paired with the
 * text of the player's sequence number, and holding the amount to apply.
 */
package com.prilarex.cards.api.games;

import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;

import java.util.UUID;

public class UpdatePlayerStatOperation extends CardOperation
{
    private static final long serialVersionUID = 1L;

    private final int amount;

    public UpdatePlayerStatOperation(String statName, Player player, int amount)
    {
        // Each instance gets a fresh random operation id; the target pair uses String.valueOf, so
        // the sequence number is captured as text at the moment the operation is built.
        super(UUID.randomUUID(), Pair.of(player.getId(), String.valueOf(player.getSeqNo())));
        this.amount = amount;
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void performImpl(Game tc, Iterable<? extends OperationTarget> itrbl)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void postPerformImpl(Game tc, Iterable<? extends OperationTarget> itrbl)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isSystemOperation()
    {
        return true;
    }
}
