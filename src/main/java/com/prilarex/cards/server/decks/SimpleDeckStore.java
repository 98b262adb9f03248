/*
 * Adapts a DeckProvider to the DeckStore interface. getDeck wraps a null lookup as an absent
 * Optional. getDecks takes the decks available at AbstractDeckProvider.VERSION_CURRENT and keeps
 * those whose specification satisfies the requested one, as a lazy Guava view filtered during
 * iteration.
 */
package com.prilarex.cards.server.decks;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Deck;
import com.prilarex.cards.api.DeckSpecification;
import com.prilarex.cards.assets.decks.DeckStore;

public class SimpleDeckStore implements DeckStore
{
    private final DeckProvider provider;

    public SimpleDeckStore(DeckProvider provider)
    {
        this.provider = provider;
    }

    @Override
    public Optional<Deck<Card>> getDeck(String name)
    {
        return Optional.fromNullable(provider.getDeck(name));
    }

    @Override
    public Iterable<Deck<Card>> getDecks(DeckSpecification deckSpec)
    {
        return Iterables.filter(provider.getAvailableDecks(AbstractDeckProvider.VERSION_CURRENT),
                Predicates.compose(DeckSpecification.satisfies(deckSpec), Deck.getSpecification));
    }
}
