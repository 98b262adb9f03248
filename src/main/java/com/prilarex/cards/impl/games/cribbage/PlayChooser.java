/*
 * A strategy that picks the card to play from a hand, given the cards already played.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.PlayingCard;

public interface PlayChooser {
    public PlayingCard chooseCard(Iterable<? extends Card> hand, Iterable<? extends Card> played);
}
