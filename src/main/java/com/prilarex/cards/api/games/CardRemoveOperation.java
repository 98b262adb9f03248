/*
 * Removes a range of cards from one pile or hand as a system operation that cannot be inverted.
 * performImpl records the removed cards, and postPerformImpl posts them with the start index in a
 * removed event, so perform must run before post-perform.
 */
package com.prilarex.cards.api.games;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;

import java.util.ArrayList;
import java.util.UUID;

/**
 * An operation for removing cards from a pile.
 */
public class CardRemoveOperation extends CardOperation {
    private static final long serialVersionUID = 1L;
    /**
     * Null until performImpl runs; copied so the event holds its own list.
     */
    private ArrayList<Card> cardsRemoved;
    private final int sourceStartIndex;
    private final int sourceEndIndex;

    public CardRemoveOperation(Pile sourcePile, int sourceStartIndex, int sourceEndIndex) {
        // Records the pile's sequence number at construction as the single target's initial state.
        super(UUID.randomUUID(), Pair.of(sourcePile.getId(), sourcePile.getSeqNo().toString()));
        this.sourceStartIndex = sourceStartIndex;
        this.sourceEndIndex = sourceEndIndex;
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) {
        cardsRemoved = Lists.newArrayList(getSourcePile(context).remove(sourceStartIndex, sourceEndIndex));
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets) {
        context.getEventBus().post(
                PileChangedEvent.removed(getId(), getSourcePile(context), cardsRemoved, sourceStartIndex, context.isUndoing()));
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException {
        throw new OperationNotInvertableException("This operation cannot be inverted.");
    }

    private Pile getSourcePile(Game context) {
        // Looks the id up among piles and hands; getOnlyElement relies on the single target given
        // in the constructor.
        return context.getPileOrHand(Iterables.getOnlyElement(getTargetIds()));
    }

    @Override
    public boolean isSystemOperation() {
        return true;
    }
}
