/*
 * Toggles the face orientation of one card at a fixed index in a single target pile, replacing it
 * in place with its face-up or face-down form. After the change it posts a PileChangedEvent
 * carrying the card now at that index. Because flipping twice restores a card, the inverse is
 * another flip of the same index, aimed at the pile's final state number. A second constructor
 * copies an operation while rebuilding its target state numbers through an orthogonal transform.
 */
package com.prilarex.cards.api.games;

import com.google.common.collect.Iterables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.StateNo;

import java.util.Arrays;
import java.util.UUID;

public class FlipTopCardOperation extends CardOperation
{
    private static final long serialVersionUID = 1l;
    /**
     * Index of the card to flip; the inverse and the transformed copy reuse it unchanged.
     */
    private final int index;

    private final boolean systemOperation;

    public FlipTopCardOperation(UUID id, Pair<UUID, String> targetPile, int index, boolean isSystem) {
        super(id, targetPile);
        this.index = index;
        this.systemOperation = isSystem;
    }

    FlipTopCardOperation(FlipTopCardOperation other, CardOperation orthogonalTransform) {
        // Keeps the id, index and system flag of the other operation but takes target state
        // numbers from transformedStateNos, turned into a raw Pair array for the varargs super
        // constructor.
        super(other.getId(), transformedStateNos(other, orthogonalTransform).toArray(new Pair[0]));
        this.index = other.index;
        systemOperation = other.systemOperation;
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        // getOnlyElement throws unless exactly one target is given, so this operation always works
        // on a single pile.
        Pile targetPile = (Pile) Iterables.getOnlyElement(targets);
        Card flipped = targetPile.get(index);
        if (Cards.isFaceDown(flipped))
        {
            flipped = Cards.faceUp(flipped);
        } else
        {
            flipped = Cards.faceDown(flipped);
        }
        targetPile.set(index, flipped);
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        Pile targetPile = (Pile) Iterables.getOnlyElement(targets);
        // Reads the card back after performImpl, so the event carries the flipped card; isUndoing
        // tells listeners whether this run is an undo.
        context.getEventBus().post(PileChangedEvent.changed(getId(), targetPile, Arrays.asList(targetPile.get(index)), index, context.isUndoing(), false));
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException
    {
        UUID targetId = Iterables.getOnlyElement(getTargetIds());
        StateNo finalStateNo = getFinalStateNo(targetId);
        // Flipping is its own inverse, so the undo is the same flip keyed to the state number this
        // operation leaves the pile in.
        return new FlipTopCardOperation(getId(), Pair.of(targetId, finalStateNo.toString()), index, systemOperation);
    }

    @Override
    public boolean isSystemOperation()
    {
        return systemOperation;
    }
}
