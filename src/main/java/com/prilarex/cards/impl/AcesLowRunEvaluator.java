/*
 * Judges run adjacency by rank ordinals alone: two playing cards are adjacent when their ranks are
 * exactly one ordinal apart, whatever their suits. It lists the neighbours of a card as the card
 * one rank below and the card one rank above in every suit, without wrapping past ACE or KING.
 * Non-playing cards are never adjacent and have no neighbours.
 */
package com.prilarex.cards.impl;

import com.google.common.collect.ImmutableSet;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;

import java.util.Collections;
import java.util.Set;

public class AcesLowRunEvaluator implements RunEvaluator {
    public static final RunEvaluator instance = new AcesLowRunEvaluator();

    @Override
    public boolean isAdjacent(Card c1, Card c2) {
        boolean adjacent = true;
        if (c1 instanceof PlayingCard && c2 instanceof PlayingCard) {
            // Suits are ignored here, and equal ranks (a distance of 0) do not count as adjacent.
            if (Math.abs(((PlayingCard)c1).getRank().ordinal() - ((PlayingCard) c2).getRank().ordinal()) != 1) {
                adjacent =  false;
            }
        } else {
            adjacent =  false;
        }
        return adjacent;
    }

    @Override
    public Set<? extends Card> adjacentCards(Card c) {
        Set result;
        if (c instanceof PlayingCard) {
            PlayingCard pc = (PlayingCard) c;
            ImmutableSet.Builder<PlayingCard> builder = ImmutableSet.builder();
            // Each suit adds up to two cards, the one rank below and the one rank above.
            for (Suit s : Suit.values()) {
                // These guards skip the lower neighbour of ACE and the upper neighbour of KING, so
                // no wrap-around is produced.
                if (pc.getRank() != Rank.ACE) {
                    builder.add(Cards.cardFor(s, Rank.values()[pc.getRank().ordinal() - 1]));
                }
                if (pc.getRank() != Rank.KING) {
                    builder.add(Cards.cardFor(s, Rank.values()[pc.getRank().ordinal() + 1]));
                }
            }
            result = builder.build();
        } else {
            // Returns an empty set, not null, for a card that is not a playing card.
            result = Collections.emptySet();
        }
        return result;
    }
}
