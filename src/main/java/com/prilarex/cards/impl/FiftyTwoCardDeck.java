/*
 * Builds the standard deck straight from the Suit and Rank enums rather than from a specification.
 * getCards makes a fresh card list on every call, and createPack wraps that list in a PackImpl
 * ordered by the caller's comparator. The name, form factor and specification are fixed values.
 * getSpecification builds a new specification object on each call.
 */
package com.prilarex.cards.impl;

import com.prilarex.cards.api.DeckSpecification;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.PlayingCardSpecification;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One copy of every suit and rank: the 52 playing cards, no jokers.
 */
public class FiftyTwoCardDeck extends AbstractDeck<PlayingCard> {
    /**
     * Returned by getName, so it is the deck name other code uses to look this deck up.
     */
    public static final String NAME = "standard52";

    /**
     * Uses the full card list, unfiltered by a specification.
     */
    public Pack<PlayingCard> createPack(Comparator<? super PlayingCard> comparator) {
        // Each pack gets its own card list, because getCards builds a new one on every call.
        return new PackImpl<>(getCards(), comparator);
    }

    @Override
    public Iterable<PlayingCard> getCards() {
        // A new list on every call, so a caller that changes it does not change the cards of later
        // calls or other packs.
        List<PlayingCard> cards = new ArrayList<>();
        // Suits form the outer loop, so the list holds every rank of the first suit, then every
        // rank of the next suit, each group in Rank.values() order.
        for (Suit s : Suit.values()) {
            for (Rank r : Rank.values()) {
                cards.add(new PlayingCardImpl(r, s));
            }
        }
        return cards;
    }

    @Override
    public DeckSpecification getSpecification() {
        return PlayingCardSpecification.builder52().build();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFormFactor() {
        return FORM_FACTOR_DEFAULT;
    }
}
