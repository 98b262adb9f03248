package com.prilarex.cards.impl.games.cribbage;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.PlayingCard;

/**
 * Simple cribbage play chooser. Will choose the first card it finds without
 * considering the effect on the game.
 */
public class SimplePlayChooser implements PlayChooser {
    /**
     * Throws NoSuchElementException if playableCards is empty, so callers must offer at least one
     * card.
     */
    @Override
    public PlayingCard chooseCard(Iterable<? extends Card> playableCards, Iterable<? extends Card> currentPlay) {
        return (PlayingCard) playableCards.iterator().next();
    }

}
