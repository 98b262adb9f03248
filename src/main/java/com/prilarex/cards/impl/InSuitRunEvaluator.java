/*
 * Decorator that limits another run evaluator to same-suit runs: adjacency needs equal suits plus
 * the wrapped evaluator's verdict, and neighbour sets are filtered to the card's suit.
 * acesLowEvaluator is a shared instance wrapping the aces-low evaluator.
 */
package com.prilarex.cards.impl;

import com.google.common.collect.Sets;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.PlayingCard;

import java.util.Set;

public class InSuitRunEvaluator implements RunEvaluator {
    public static final RunEvaluator acesLowEvaluator = new InSuitRunEvaluator(AcesLowRunEvaluator.instance);
    private final RunEvaluator evaluator;

    public InSuitRunEvaluator(RunEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    @Override
    public boolean isAdjacent(Card c1, Card c2) {
        // Non-playing cards are never adjacent here, whatever the wrapped evaluator would say.
        return (c1 instanceof PlayingCard && c2 instanceof PlayingCard) ?
                ((PlayingCard)c1).getSuit() == ((PlayingCard)c2).getSuit() && evaluator.isAdjacent(c1, c2) :
                false;
    }

    @Override
    public Set<? extends Card> adjacentCards(Card c) {
        // Sets.filter returns a live filtered view rather than a copy, and for a non-playing card
        // the wrapped evaluator's result passes through unfiltered.
        return c instanceof PlayingCard ?
                Sets.filter(evaluator.adjacentCards(c), Cards.withSuit(((PlayingCard) c).getSuit())) :
                evaluator.adjacentCards(c);
    }
}
