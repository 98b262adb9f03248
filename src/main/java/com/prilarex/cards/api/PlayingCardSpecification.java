/*
 * Specifies a standard-style deck as sets of suits and ranks plus a list of jokers, which getCards
 * expands into the concrete multiset that satisfiedBy compares. Setters copy their input into
 * immutable collections, and the Builder fills in a single specification step by step.
 */
package com.prilarex.cards.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multiset;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Specification for an ordinary deck of playing cards.
 */
public class PlayingCardSpecification extends DeckSpecification {
    /**
     * All empty by default, so a bare instance describes no cards and is satisfied by any non-null
     * specification.
     */
    public Set<Rank> ranks = Collections.emptySet();
    public Set<Suit> suits = Collections.emptySet();
    public List<Joker> jokers = Collections.emptyList();

    public Set<Rank> getRanks() {
        return ranks;
    }

    public void setRanks(Iterable<Rank> ranks) {
        this.ranks = ImmutableSet.copyOf(ranks);
    }

    public Set<Suit> getSuits() {
        return suits;
    }

    public void setSuits(Iterable<Suit> suits) {
        this.suits = ImmutableSet.copyOf(suits);
    }

    public List<Joker> getJokers() {
        return jokers;
    }

    public void setJokers(Iterable<Joker> jokers) {
        this.jokers = ImmutableList.copyOf(jokers);
    }

    public static Builder builder52() {
        return new Builder().withSuits(Arrays.asList(Suit.values())).withRanks(Arrays.asList(Rank.values()));
    }

    public static Builder builder(Iterable<Suit> suits, Iterable<Rank> ranks) {
        return new Builder().withSuits(suits).withRanks(ranks);
    }

    @Override
    public Multiset<Card> getCards() {
        // Adds one card for every suit and rank pair, then each joker. Example: two suits, three
        // ranks and one joker give 2 × 3 + 1 = 7 cards. Jokers sit in a List, so a joker listed
        // twice counts twice.
        ImmutableMultiset.Builder<Card> builder = ImmutableMultiset.<Card>builder();
        for(Suit s:suits) {
            for(Rank r:ranks) {
                builder.add(Cards.cardFor(s,r));
            }
        }
        for(Joker j:jokers) {
            builder.add(j);
        }
        return builder.build();
    }

    public static class Builder {
        /**
         * The builder mutates and finally returns this one instance, so builder calls made after
         * build also change the specification already returned.
         */
        private final PlayingCardSpecification spec = new PlayingCardSpecification();

        public Builder withRanks(Iterable<Rank> ranks) {
            spec.setRanks(ranks);
            return this;
        }

        public Builder withSuits(Iterable<Suit> suits) {
            spec.setSuits(suits);
            return this;
        }

        /**
         * Appends one joker to those already set, whereas withJokers replaces the whole list.
         */
        public Builder withJoker(Joker joker) {
            spec.setJokers(ImmutableList.<Joker>builder().addAll(spec.getJokers()).add(joker).build());
            return this;
        }

        public Builder withJokers(Iterable<Joker> jokers) {
            spec.setJokers(jokers);
            return this;
        }

        public PlayingCardSpecification build() {
            return spec;
        }
    }
}
