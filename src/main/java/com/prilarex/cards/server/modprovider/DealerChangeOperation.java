/*
 * Moves the dealer role of a game from one player id to another, but only while the game's current
 * dealer still equals the expected old id. performImpl checks that condition and then sets the new
 * dealer. postPerformImpl then posts a GameChangedEvent, and inverse swaps the two ids so the
 * change can be undone.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Objects;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.UUID;

/**
 * An operation which changes the dealer for the game.  In order for this to work, the current dealer must be the
 * old dealer.
 */
public class DealerChangeOperation extends CardOperation {
    private static final long serialVersionUID = 1L;

    private final UUID oldDealerId;
    private final UUID newDealerId;

    public DealerChangeOperation(UUID oldDealerId, UUID newDealerId) {
        // Each instance gets a fresh random id and an empty target list.
        super(UUID.randomUUID(), Collections.emptyList());
        this.oldDealerId = oldDealerId;
        this.newDealerId = newDealerId;
    }

    @Override
    protected void performImpl(Game tc, Iterable<? extends OperationTarget> itrbl) throws OperationRejectedException {
        // Objects.equal treats two nulls as equal, so a null old id matches a game that has no
        // dealer.
        if (!Objects.equal(oldDealerId, tc.getDealerId())) {
            throw new OperationRejectedException("Couldn't change dealer - precondition not met.");
        }
        // A game of another type passes the check but is left unchanged.
        if (tc instanceof LuaJGame) {
            ((LuaJGame)tc).setDealerId(newDealerId);
        }
    }

    @Override
    protected void postPerformImpl(Game tc, Iterable<? extends OperationTarget> itrbl) {
        if (tc instanceof LuaJGame) {
            LuaJGame game = (LuaJGame)tc;
            // The change event is posted only for LuaJGame instances, after the dealer has been
            // set.
            game.getEventBus().post(new GameChangedEvent());
        }
    }

    @Override
    public boolean isSystemOperation() {
        return false;
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException {
        // The inverse is accepted only while the dealer is still the new id; otherwise the same
        // check rejects it.
        return new DealerChangeOperation(newDealerId, oldDealerId);
    }
}
