/*
 * Describes the cards a deck must hold as a multiset; satisfiedBy holds when another specification
 * has at least as many copies of every card, and this base class asks for none.
 */
package com.prilarex.cards.api;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;

/**
 * A description of a deck of cards (or other similar card-like objects.).
 */
public class DeckSpecification {
    public static final Predicate<DeckSpecification> satisfies(final DeckSpecification specToSatisfy) {
        return new Predicate<DeckSpecification>() {
            @Override
            public boolean apply(DeckSpecification input) {
                return input != null && specToSatisfy.satisfiedBy(input);
            }
        };
    }
    public Multiset<Card> getCards() {
        return ImmutableMultiset.of();
    }

    /**
     * Final, so subclasses change only getCards. Example: requiring two copies of a card when the
     * input holds one gives false.
     */
    public final boolean satisfiedBy(DeckSpecification input) {
        return input != null && Multisets.containsOccurrences(input.getCards(), getCards());
    }
}
