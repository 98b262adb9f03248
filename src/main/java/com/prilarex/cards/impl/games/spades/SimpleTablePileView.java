/*
 * Provides a table slot for a Spades game that can hand its drop checks to an optional delegate.
 * It also normalizes cards stored in it: it applies the pile's face-up or face-down policy, clears
 * position offsets, and removes rotation unless the pile is marked untidy.
 */
package com.prilarex.cards.impl.games.spades;

import com.google.common.eventbus.EventBus;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.games.OfferDelegate;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.utils.Pair;

import java.util.List;

/**
 * One of the slots on the table that cards can be dragged to.
 */
class SimpleTablePileView extends TablePileView {
    private static final long serialVersionUID = 1L;
    /**
     * When set, it replaces the inherited offer rules entirely.
     */
    private OfferDelegate delegate;
    /**
     * Untidy piles keep each card's rotation, so stacked cards can look scattered.
     */
    private boolean untidy;

    public SimpleTablePileView(EventBus eventBus, String name, Player owner, PileView.Policy policy) {
        super(new SimpleTablePile(eventBus, name, owner), policy);
    }

    @Override
    public Pair<Boolean,String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        return delegate!=null ? delegate.offer(this, cards, sourcePile, sourceIndex, destIndex) : super.offerWithReason(cards, sourcePile, sourceIndex, destIndex);
    }

    public OfferDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(OfferDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isUntidy() {
        return untidy;
    }

    public void setUntidy(boolean untidy) {
        if (untidy!=this.untidy) {
            this.untidy = untidy;
        }
    }

    @Override
    protected Card toBacking(Card card) {
        // FACE_DOWN and FACE_UP force the card's facing; any other policy stores the card as
        // given.
        Card card1;
        if (policy == PileView.Policy.FACE_DOWN) {
            card1 = Cards.faceDown(card);
        } else {
            if (policy == PileView.Policy.FACE_UP) {
                card1 = Cards.faceUp(card);
            } else {
                card1 = card;
            }
        }
        // Offsets are always cleared, so cards sit exactly on the pile position regardless of
        // where they were dropped.
        if (card1.getOffsetX()!=0 || card1.getOffsetY()!=0) card1=card1.withOffset(0, 0);
        return untidy ? card1 : card1.withRotation(0);
    }
}
