package com.prilarex.cards.assets.decks;

import com.google.common.base.Optional;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Deck;
import com.prilarex.cards.api.DeckSpecification;

/**
 * Retrieves collections of card decks.
 */
public interface DeckStore {
    /**
     * Retrieves the card decks that match the specification provided.
     * @param deckSpecification the specification that decks must match.
     * @return the decks that match.
     */
    Iterable<Deck<Card>> getDecks(DeckSpecification deckSpecification);

    /**
     * Gets the deck with the given ID.
     * @param deckId the ID of the deck as it can be retrieved from the DeckSpecification.getDeckId() method.
     * @return the deck if it can be found or an empty Optional if it cannot.
     */
    Optional<Deck<Card>> getDeck(String deckId);
}
