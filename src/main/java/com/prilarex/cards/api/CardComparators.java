/*
 * Provides comparators that order cards by suit and then by rank with aces low, also looked up by
 * string key.
 */
package com.prilarex.cards.api;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;
import com.prilarex.cards.impl.AcesLowRankComparator;
import com.prilarex.cards.impl.LatinSuitOrder;
import com.prilarex.cards.impl.SuitAndRankComparator;
import com.prilarex.cards.rest.api.Suit;

import java.util.Comparator;
import java.util.Map;

public class CardComparators {
    /**
     * Orders suits alphabetically by the string that Suit::name returns.
     */
    public static final SuitAndRankComparator COMPARATOR_STANDARD_ACES_LOW = new SuitAndRankComparator(Ordering.<String>natural().onResultOf(Suit::name), AcesLowRankComparator.instance);
    public static final SuitAndRankComparator COMPARATOR_DEFAULT_LATIN_ACES_LOW = new SuitAndRankComparator(new LatinSuitOrder(), AcesLowRankComparator.instance);

    private static final Map<String, Comparator<Card>> COMPARATORS = ImmutableMap.<String, Comparator<Card>>of(
            "standardAcesLow", COMPARATOR_STANDARD_ACES_LOW,
            "defaultLatinAcesLow", COMPARATOR_DEFAULT_LATIN_ACES_LOW);

    /**
     * An unknown name returns null, since the map has no default entry.
     */
    public static Comparator<? super Card> comparator(String name) {
        return COMPARATORS.get(name);
    }

}
