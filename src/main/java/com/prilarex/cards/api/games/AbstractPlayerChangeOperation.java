package com.prilarex.cards.api.games;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

/**
 * A helper for operations which modify a Player's state to ensure that follow-ups which act on their hands work.
 */
abstract class AbstractPlayerChangeOperation extends CardOperation {
    private static final long serialVersionUID = -3498645608308690916L;

    public AbstractPlayerChangeOperation(UUID id, Pair<UUID, String> ... stateMap) {
        super(id, stateMap);
    }

    protected UUID getPlayerId() {
        // The state map is assumed to hold at least one entry, and the first key is taken as the
        // player; with an empty map this throws NoSuchElementException.
        return getStateMap().keySet().iterator().next();
    }

    /**
     * If the other operation acts on the Player's hand, then shift it to act on the player's hand after the change.
     * @param other the pre-transformed operation
     * @return the transformed operation
     * @throws OperationRejectedException
     */
    @Override
    public Operation<OperationTarget, Game> transform(Operation<OperationTarget, Game> other) throws OperationRejectedException {
        // Only operations that target this player are reshaped; all others pass through unchanged.
        if (Iterables.tryFind(other.getTargetIds(), Predicates.equalTo(getPlayerId())).isPresent()) {
            if (other instanceof CardOperation) {
                // Card operations know how to adjust themselves, so they are asked first; other
                // kinds fall back to the generic transform.
                other = ((CardOperation) other).transformedBy(this);
            } else {
                other = super.transform(other);
            }
        }
        return other;
    }

    /**
     * This operation cannot be inverted.
     * @return (never)
     * @throws OperationNotInvertableException always.
     */
    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException {
        throw new OperationNotInvertableException("This operation is not invertable.");
    }

}
