/*
 * Rank ordering by enum declaration order alone, so an ace sits wherever Rank declares it.
 */
package com.prilarex.cards.impl;

import com.prilarex.cards.rest.api.Rank;

import java.io.Serializable;
import java.util.Comparator;

public class AcesLowRankComparator implements Serializable, Comparator<Rank> {
    private static final long serialVersionUID = 1L;
    public static final AcesLowRankComparator instance = new AcesLowRankComparator();

    @Override
    public int compare(Rank o1, Rank o2) {
        // The raw ordinal difference is returned, not only its sign, and enum ordinals are small
        // enough that it cannot overflow.
        return o1.ordinal() - o2.ordinal();
    }
}
