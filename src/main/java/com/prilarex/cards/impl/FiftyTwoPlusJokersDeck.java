/*
 * Configurable deck that builds its card list anew on each getCards call: each deck copy
 * contributes every suit-rank card that is not excluded, followed by the added jokers. The
 * chaining setters change what later getCards calls produce, so they take effect only on calls
 * made after them. getSpecification is fixed at 52 cards plus a red and a black joker, whatever
 * the settings.
 */
package com.prilarex.cards.impl;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.DeckSpecification;
import com.prilarex.cards.api.Joker;
import com.prilarex.cards.api.Jokers;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.PlayingCardSpecification;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class FiftyTwoPlusJokersDeck extends AbstractDeck<Card> {
    public static final String NAME = "standard54";
    /**
     * Number of full copies; zero or a negative value makes the loop produce no cards at all.
     */
    private int decks = 1;
    private final List<Joker> jokers = Lists.newArrayList();
    /**
     * Matched by equals against freshly built PlayingCardImpl instances, so an exclusion works
     * only if the excluded cards' equals and hashCode agree with PlayingCardImpl's.
     */
    private final Set<PlayingCard> excludedCards = Sets.newHashSet();
    private final String name;

    public FiftyTwoPlusJokersDeck(String name) {
        this.name = name;
    }

    public FiftyTwoPlusJokersDeck() {
        this(NAME);
    }

    public FiftyTwoPlusJokersDeck setDecks(int decks) {
       this.decks = decks;
       return this;
    }

    public FiftyTwoPlusJokersDeck addJoker(Joker joker) {
       this.jokers.add(joker);
       return this;
    }

    /**
     * Takes every card from getCards with no specification filter, unlike the inherited
     * createPack; PackImpl rejects a non-null comparator that is not Serializable.
     */
    public Pack<Card> createPack(Comparator<Card> comparator) {
        Iterable<Card> cards = getCards();
        return new PackImpl<>(cards, comparator);
    }

    /**
     * Exclusions build up across calls, and duplicates collapse in the set.
     */
    public FiftyTwoPlusJokersDeck exclude(Iterable<PlayingCard> cards) {
        Iterables.addAll(excludedCards, cards);
        return this;
    }

    @Override
    public Iterable<Card> getCards() {
        List<Card> cards = new ArrayList<>();
        for (int i = 0; i < decks; i++) {
            for (Suit s : Suit.values()) {
                for (Rank r : Rank.values()) {
                    PlayingCardImpl card = new PlayingCardImpl(r, s);
                    if (!excludedCards.contains(card)) {
                        cards.add(card);
                    }
                }
            }
            // Jokers are added once per copy and skip the exclusion check; e.g. two copies with
            // one joker give every non-excluded suit-rank card twice plus two jokers.
            cards.addAll(jokers);
        }
        return cards;
    }

    @Override
    public DeckSpecification getSpecification() {
        return PlayingCardSpecification.builder52().withJoker(Jokers.RED()).withJoker(Jokers.BLACK()).build();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFormFactor() {
        // AbstractDeck uses this form factor to look up the default card back.
        return "default";
    }
}
