/*
 * Orders cards by rank first, using suit only to break rank ties, with both orders supplied by the
 * caller, and sorts every PlayingCard ahead of any other Card.
 */
package com.prilarex.cards.impl;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;

import java.io.Serializable;
import java.util.Comparator;

public class RankThenSuitComparator implements Serializable, Comparator<Card> {
    private static final long serialVersionUID = 1L;

    private final Comparator<? super Suit> suitComparator;
    private final Comparator<? super Rank> rankComparator;

    public RankThenSuitComparator(Comparator<? super Suit> suitComparator, Comparator<? super Rank> rankComparator) {
        this.suitComparator = suitComparator;
        this.rankComparator = rankComparator;
    }

    @Override
    public int compare(Card o1, Card o2) {
        int result;
        if (o1 instanceof PlayingCard) {
            if (!(o2 instanceof PlayingCard)) {
                // A playing card against a non-playing card gives -1, and the mirrored case gives
                // 1, so playing cards come first; two non-playing cards compare as 0.
                result = -1;
            } else {
                PlayingCard card1 = (PlayingCard) o1;
                PlayingCard card2 = (PlayingCard) o2;
                result = this.rankComparator.compare(card1.getRank(), card2.getRank());
                if (result == 0) {
                    // Suit is consulted only on equal rank, so two cards of one rank in different
                    // suits are ordered by suitComparator alone.
                    result = this.suitComparator.compare(card1.getSuit(), card2.getSuit());
                }
            }
        } else {
            if (o2 instanceof PlayingCard) {
                result = 1;
            } else {
                result = 0;
            }
        }
        return result;
    }
}
