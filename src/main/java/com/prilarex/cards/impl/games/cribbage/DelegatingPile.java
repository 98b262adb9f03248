/*
 * A table pile view whose acceptance of offered cards is decided by whichever OfferDelegate is
 * installed, so the active game state sets the rules for this pile. With no delegate, every offer
 * is refused and no reason is given.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.OfferDelegate;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.utils.Pair;

import java.util.List;

public class DelegatingPile extends TablePileView {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not serialized; after deserialization the pile refuses offers until a
     * delegate is set again.
     */
    private transient OfferDelegate offerDelegate;

    public DelegatingPile(TablePile pile) {
        // Defaults to the EITHER policy.
        this(pile, PileView.Policy.EITHER);
    }

    public DelegatingPile(TablePile pile, PileView.Policy policy) {
        super(pile, policy);
    }

    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        return offerDelegate == null ? Pair.of(false, null) : offerDelegate.offer(this, cards, sourcePile, sourceIndex, destIndex);
    }

    /**
     * Package-private; the cribbage states install themselves here in enter and clear it with null
     * in exit.
     */
    void setOfferDelegate(OfferDelegate offerDelegate) {
        this.offerDelegate = offerDelegate;
    }
}
