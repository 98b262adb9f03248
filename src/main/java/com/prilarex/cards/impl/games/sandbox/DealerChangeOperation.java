/*
 * Undoable operation that moves the dealer role from one player id to another. It checks that the
 * game's current dealer is still the expected old id, then sets the new id on a SandboxGame.
 * Afterwards it either restarts ReadyToDealState for the new dealer or posts a GameChangedEvent.
 * Its inverse swaps the two ids.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.UUID;

public class DealerChangeOperation extends CardOperation
{
    private static final long serialVersionUID = 1L;
    private final UUID oldDealerId;
    private final UUID newDealerId;

    public DealerChangeOperation(UUID oldDealerId, UUID newDealerId)
    {
        // Gets a random id and an empty target list, since it changes game-level state rather than
        // any pile.
        super(UUID.randomUUID(), Collections.EMPTY_LIST);
        this.oldDealerId = oldDealerId;
        this.newDealerId = newDealerId;
    }

    @Override
    protected void performImpl(Game tc, Iterable<? extends OperationTarget> itrbl) throws OperationRejectedException
    {
        // If the dealer has already changed since this operation was built, it is rejected rather
        // than overwriting the newer dealer.
        if(!oldDealerId.equals(tc.getDealerId())) {
            throw new OperationRejectedException("Couldn't change dealer - precondition not met.");
        }
        if(tc instanceof SandboxGame) {
            ((SandboxGame)tc).setDealerId(newDealerId);
        }
    }

    @Override
    protected void postPerformImpl(Game tc, Iterable<? extends OperationTarget> itrbl)
    {
        if(tc instanceof SandboxGame) {
            SandboxGame sandboxGame = ((SandboxGame) tc);
            // While waiting to deal, a fresh ReadyToDealState for the new dealer is set after
            // 1000; in any other state only a change event is posted.
            if(sandboxGame.getState() instanceof ReadyToDealState) {
                sandboxGame.asyncSetState(new ReadyToDealState(newDealerId), 1000);
            } else {
                sandboxGame.getEventBus().post(new GameChangedEvent());
            }
        }
    }

    @Override
    public boolean isSystemOperation()
    {
        return false;
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException
    {
        // The inverse swaps the ids, so its own precondition needs newDealerId to still be the
        // dealer when it is undone.
        return new DealerChangeOperation(newDealerId, oldDealerId);
    }
}
