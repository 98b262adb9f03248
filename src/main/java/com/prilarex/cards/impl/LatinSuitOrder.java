/*
 * Orders suits diamonds, hearts, spades and then all remaining suits, by mapping each suit to a
 * fixed position and subtracting.
 */
package com.prilarex.cards.impl;

import com.prilarex.cards.rest.api.Suit;

import java.io.Serializable;
import java.util.Comparator;

public class LatinSuitOrder implements Serializable, Comparator<Suit> {

    public static final long serialVersionUID = 1L;

    @Override
    public int compare(Suit s1, Suit s2) {
        return rank(s1) - rank(s2);
    }

    private static int rank(Suit s) {
        int result;
        // A null suit throws NullPointerException from the switch.
        switch (s) {
            case DIAMONDS:
                result = 0;
                break;
            case HEARTS:
                result = 1;
                break;
            case SPADES:
                result = 2;
                break;
            // Every suit not named above gets position 3, so such suits compare equal to each
            // other.
            default:
                result = 3;
                break;
        }
        return result;
    }
}
