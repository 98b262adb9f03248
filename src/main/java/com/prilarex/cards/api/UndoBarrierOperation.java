/*
 * A card operation that changes nothing, with a fresh random id and no targets. It reports itself
 * as a system operation, and both inverse and transform throw, so any request to invert it or
 * transform another operation against it fails.
 */
package com.prilarex.cards.api;

import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.UUID;

public class UndoBarrierOperation extends CardOperation {
    private static final long serialVersionUID = 1L;

    public UndoBarrierOperation() {
        // Each instance gets its own random id, and the target list is empty.
        super(UUID.randomUUID(), Collections.emptyList());
    }

    @Override
    public boolean isSystemOperation() {
        return true;
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException {
        throw new OperationNotInvertableException("This operation cannot be undone.");
    }

    /**
     * Performing it changes no state.
     */
    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) throws OperationRejectedException {

    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets) {

    }

    @Override
    public Operation<OperationTarget, Game> transform(Operation<OperationTarget, Game> other) throws OperationRejectedException {
        // Throws for every operation passed in, with OperationRejectedException here rather than
        // the OperationNotInvertableException thrown by inverse.
        throw new OperationRejectedException("Cannot transform past UndoBarrierOperation");
    }
}
