/*
 * Rank ordering that puts ACE above every other rank and otherwise follows the enum's declaration
 * order.
 */
package com.prilarex.cards.impl;

import com.prilarex.cards.rest.api.Rank;

import java.io.Serializable;
import java.util.Comparator;

public class AcesHighRankComparator implements Serializable, Comparator<Rank> {
    private static final long serialVersionUID = 1L;

    public static final AcesHighRankComparator instance = new AcesHighRankComparator();

    @Override
    public int compare(Rank o1, Rank o2) {
        // An ace beats any non-ace outright, while two aces or two non-aces fall back to the sign
        // of the ordinal difference, so two aces compare equal.
        return o1 == Rank.ACE && o2 != Rank.ACE ? 1 :
                o2 == Rank.ACE && o1 != Rank.ACE ? -1 : Integer.signum(o1.ordinal() - o2.ordinal());
    }
}
