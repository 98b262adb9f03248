/*
 * Immutable deck value built by AbstractDeckProvider.getDeck. The constructor copies the cards
 * into a multiset and turns the sort-order and SKU strings into a comparator and a SkuFeature
 * once. The getters then return those stored values. getSpecification exposes the same multiset
 * through a DeckSpecification view.
 */
package com.prilarex.cards.server.decks;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.Multiset;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardComparators;
import com.prilarex.cards.api.DeckSpecification;
import com.prilarex.cards.api.SkuFeature;
import com.prilarex.cards.impl.AbstractDeck;

import java.util.Comparator;

public class DeckImpl extends AbstractDeck<Card> {
    private final String formFactor;
    private final Multiset<Card> cards;
    private final String name;
    private final String defaultCardBack;
    private final Comparator<? super Card> defaultSortOrder;
    private final SkuFeature requiredSkuFeature;

    public DeckImpl(String name, String formFactor, Iterable<Card> cards, String defaultCardBack, String defaultSortOrder,
                    String skuFeature) {
        this.formFactor = formFactor;
        // copyOf takes a snapshot, so later changes to the passed iterable do not affect the deck;
        // duplicate cards are kept as counts.
        this.cards = ImmutableMultiset.copyOf(cards);
        this.name = name;
        this.defaultCardBack = defaultCardBack;
        this.defaultSortOrder = CardComparators.comparator(defaultSortOrder);
        // A null or empty skuFeature means no feature is required, and getRequiredSkuFeature then
        // returns null.
        this.requiredSkuFeature = Strings.isNullOrEmpty(skuFeature)? null : SkuFeature.safeValueOf(skuFeature);
    }

    @Override
    public DeckSpecification getSpecification() {
        // Each call returns a new view object, but every view shares this deck's card multiset.
        return new DeckSpecification() {
            @Override
            public Multiset<Card> getCards() {
                return DeckImpl.this.cards;
            }
        };
    }

    @Override
    public Iterable<Card> getCards() {
        return cards;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFormFactor() {
        return formFactor;
    }

    @Override
    public String getDefaultCardBack() {
        return defaultCardBack;
    }

    @Override
    public Comparator<? super Card> getDefaultSortOrder() {
        return defaultSortOrder;
    }

    @Override
    public SkuFeature getRequiredSkuFeature() {
        return requiredSkuFeature;
    }
}
