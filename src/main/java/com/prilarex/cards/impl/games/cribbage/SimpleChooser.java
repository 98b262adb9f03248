/*
 * Picks the crib from the first two cards of the hand, keeping only those that are playing cards,
 * so it can return fewer than two.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.PlayingCard;

import java.util.List;

public class SimpleChooser implements CribChooser {
    @Override
    public List<PlayingCard> chooseCrib(Iterable<Card> hand) {
        return Lists.newArrayList(Iterables.filter(Iterables.limit(hand, 2), PlayingCard.class));
    }

}
