/*
 * Base deck whose createPack filters this deck's cards against a specification once for each
 * requested deck copy and wraps the combined list in a pack. The card back, sort order and SKU
 * feature come from shared defaults that subclasses may override.
 */
package com.prilarex.cards.impl;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multisets;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardComparators;
import com.prilarex.cards.api.Deck;
import com.prilarex.cards.api.DeckSpecification;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.SkuFeature;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractDeck<T extends Card> implements Deck<T> {
    @Override
    public <U extends T> Pack<U> createPack(int nDecks, DeckSpecification spec, Comparator<? super U> sortOrder) {
        List<U> cardsInPack = Lists.newArrayList();
        for (int i = 0; i < nDecks; i++) {
            // A fresh multiset on each pass keeps getCards' source untouched, and
            // retainOccurrences cuts each count to the specification's count; e.g. if getCards
            // holds two of a card and the spec holds one, each pass adds one.
            HashMultiset<T> cardsToAdd = HashMultiset.create(getCards());
            Multisets.retainOccurrences(cardsToAdd, spec.getCards());
            cardsInPack.addAll((Collection<? extends U>) cardsToAdd);
        }
        Pack<U> pack = new PackImpl<>(cardsInPack, sortOrder);
        return pack;
    }

    @Override
    public String getDefaultCardBack() {
        // The card back is chosen by this deck's form factor through the CARD_BACK_DEFAULTS
        // lookup.
        return CARD_BACK_DEFAULTS.get(getFormFactor());
    }

    @Override
    public Comparator<? super T> getDefaultSortOrder() {
        return CardComparators.COMPARATOR_STANDARD_ACES_LOW;
    }

    @Override
    public SkuFeature getRequiredSkuFeature() {
        // Returns null by default, so no feature is reported unless a subclass overrides this.
        return null;
    }
}
