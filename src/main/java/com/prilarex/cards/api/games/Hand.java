/*
 * A pile with revealed and private flags whose incoming card moves can be judged by a settable
 * OfferDelegate.
 */
package com.prilarex.cards.api.games;

import com.prilarex.cards.api.Pile;

public interface Hand extends Pile {
    boolean isRevealed();
    boolean isPrivate();
    void setPrivate(boolean isPrivate);
    void setOfferDelegate(OfferDelegate offerDelegate);
}
