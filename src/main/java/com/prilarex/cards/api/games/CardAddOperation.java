/*
 * Inserts a fixed list of cards into one pile at a fixed index, as a system operation that cannot
 * be inverted. The constructor settles each card's facing, converts the cards to the pile's
 * backing form and fixes their order. That leaves performImpl only to insert them, and
 * postPerformImpl then reports the insertion through the game's event bus.
 */
package com.prilarex.cards.api.games;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Adds cards to a pile at a given index.
 */
public class CardAddOperation extends CardOperation {
    private static final long serialVersionUID = 1L;
    private final int targetIndex;
    /**
     * Already face-set, converted and ordered at construction; the same list is inserted and then
     * sent in the event.
     */
    private final ArrayList<Card> cards;

    public CardAddOperation(Pile targetPile, int targetIndex, Card card, boolean isFaceDown) {
        // A single card is never reversed, since one card has no order to change.
        this(targetPile, targetIndex, Collections.singletonList(card), isFaceDown, false);
    }

    public CardAddOperation(Pile targetPile, int targetIndex, Iterable<? extends Card> cards, final boolean isFaceDown, boolean reverse) {
        // The pile's current sequence number is recorded as its initial state, tying the operation
        // to the pile as it was when built.
        super(UUID.randomUUID(), Pair.of(targetPile.getId(), targetPile.getSeqNo().toString()));
        this.targetIndex = targetIndex;
        List<Card> cardList = Lists.newArrayList(targetPile.toBacking(Iterables.transform(cards, new Function<Card, Card>() {
            @Override
            public Card apply(Card card) {
                return isFaceDown ? Cards.faceDown(card) : Cards.faceUp(card);
            }
        })));
        // With reverse true, cards [A, B, C] are stored as [C, B, A]; the copy keeps the stored
        // list apart from the reversed view.
        if (reverse) {
            this.cards = Lists.newArrayList(Lists.reverse(cardList));
        } else {
            this.cards = Lists.newArrayList(cardList);
        }
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) {
        getTargetPile(context).add(targetIndex, cards);
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets) {
        // Uses the same cards and index as the insert, and passes whether the game is undoing.
        context.getEventBus().post(PileChangedEvent.inserted(getId(), cards, getTargetPile(context), targetIndex, context.isUndoing()));
    }

    private Pile getTargetPile(Game context) {
        // The operation has exactly one target, so getOnlyElement fails if more are ever given.
        return (Pile) context.getTarget(Iterables.getOnlyElement(getTargetIds()));
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException {
        throw new OperationNotInvertableException("This operation cannot be inverted.");
    }

    @Override
    public boolean isSystemOperation() {
        return true;
    }
}
