/*
 * Sorts playing cards into deck order: by suit ordinal first, then by rank ordinal.
 */
package com.prilarex.cards.impl;

import com.prilarex.cards.api.PlayingCard;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Order by suit and then by rank.
 */
public class StandardDeckOrder implements Serializable, Comparator<PlayingCard> {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(PlayingCard o1, PlayingCard o2) {
        // signum reduces the ordinal difference to -1, 0 or 1; within one suit, rank ordinals 2
        // and 5 give -1.
        int suitOffset = (int) Math.signum(o1.getSuit().ordinal()-o2.getSuit().ordinal());
        if (suitOffset == 0) {
            suitOffset = (int) Math.signum(o1.getRank().ordinal()-o2.getRank().ordinal());
        }
        return suitOffset;
    }
}
