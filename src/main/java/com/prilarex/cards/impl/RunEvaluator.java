package com.prilarex.cards.impl;

import com.prilarex.cards.api.Card;

import java.util.Set;

/**
 * The method by which runs are identified.
 */
public interface RunEvaluator {

    /**
     * Find a set of cards which are adjacent to a specified card.
     * @param card A card that has already been selected.
     * @return The possible cards that could follow {@code card} to form a run.
     */
    Set<? extends Card> adjacentCards(Card card);

    /**
     * Indicates if a second card is adjacent to the first.
     * @return if {@code second} is adjacent to {@code first}.
     */
    boolean isAdjacent(Card first, Card second);
}
