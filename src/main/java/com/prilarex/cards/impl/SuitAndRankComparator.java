/*
 * Orders cards by suit and then by rank with pluggable comparators, placing every PlayingCard
 * before other cards. Each shared constant selects a single criterion by pairing one real
 * comparator with AllEqualComparator for the other.
 */
package com.prilarex.cards.impl;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.AllEqualComparator;
import com.prilarex.utils.Comparators;

import java.io.Serializable;
import java.util.Comparator;

public class SuitAndRankComparator implements Serializable, Comparator<Card> {
    private static final long serialVersionUID = 1L;

    /**
     * SUIT_COMPARATOR orders by the suit order that Comparators.of gives and leaves rank
     * unordered; the two rank constants ignore suit entirely and differ only in the rank
     * comparator they wrap.
     */
    public static final SuitAndRankComparator SUIT_COMPARATOR = new SuitAndRankComparator(Comparators.of(Suit.class), AllEqualComparator.instance);
    public static final SuitAndRankComparator ACES_LOW_RANK_COMPARATOR = new SuitAndRankComparator(AllEqualComparator.instance, AcesLowRankComparator.instance);
    public static final SuitAndRankComparator ACES_HIGH_RANK_COMPARATOR = new SuitAndRankComparator(AllEqualComparator.instance, AcesHighRankComparator.instance);

    private final Comparator<Suit> suitComparator;
    private final Comparator<Rank> rankComparator;

    public SuitAndRankComparator(Comparator<Rank> rankComparator) {
        // With only a rank comparator, suit always compares equal, so cards of the same rank tie
        // whatever their suit.
        this.suitComparator = AllEqualComparator.instance;
        this.rankComparator = rankComparator;
    }

    public SuitAndRankComparator(Comparator<Suit> suitComparator, Comparator<Rank> rankComparator) {
        this.suitComparator = suitComparator;
        this.rankComparator = rankComparator;
    }

    @Override
    public int compare(Card o1, Card o2) {
        int result;
        if (o1 instanceof PlayingCard) {
            if (!(o2 instanceof PlayingCard)) {
                // Non-playing cards sort after playing cards: the result is -1 here, 1 in the
                // mirrored branch, and 0 when neither card is a PlayingCard.
                result = -1;
            } else {
                PlayingCard card1 = (PlayingCard) o1;
                PlayingCard card2 = (PlayingCard) o2;
                // Rank is compared only when the suit comparator reports a tie; with
                // AllEqualComparator as the suit comparator, that happens for every pair.
                result = this.suitComparator.compare(card1.getSuit(), card2.getSuit());
                if (result == 0) {
                    result = this.rankComparator.compare(card1.getRank(), card2.getRank());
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
