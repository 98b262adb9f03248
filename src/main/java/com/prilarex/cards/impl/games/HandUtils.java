/*
 * Groups cards by rank or by suit, and splits cards of one suit into runs whose members are linked
 * by the aces-low evaluator's adjacency test.
 */
package com.prilarex.cards.impl.games;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.impl.AcesLowRunEvaluator;
import com.prilarex.cards.impl.RunEvaluator;
import com.prilarex.cards.impl.StandardDeckOrder;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HandUtils {
    public static Multimap<Rank, PlayingCard> cardsByRank(List<PlayingCard> cards) {
        // Multimaps.index keeps the input order of the cards within each rank.
        return Multimaps.index(cards, Cards.getRank);
    }

    public static ImmutableListMultimap<Suit, PlayingCard> cardsBySuit(List<PlayingCard> cards) {
        // Sorting a copy leaves the caller's list unchanged and puts each suit's cards in
        // StandardDeckOrder order.
        final List<PlayingCard> sortedList = Lists.newArrayList(cards);
        Collections.sort(sortedList, new StandardDeckOrder());
        return Multimaps.index(sortedList, Cards.getSuit);
    }

    /**
     * Consumes its argument: every card is removed from cardsInSuit, so the list must be mutable
     * and is empty on return; an empty list gives an empty set.
     */
    public static Set<Set<PlayingCard>> runs(List<PlayingCard> cardsInSuit) {
        final RunEvaluator evaluator = AcesLowRunEvaluator.instance;
        final Set<Set<PlayingCard>> runs = Sets.newHashSet();
        while (!cardsInSuit.isEmpty()) {
            Set<PlayingCard> run = Sets.newHashSet();
            Deque<PlayingCard> cardsToCheck = new ArrayDeque<>();
            // Seeds a new run with the first card still unclaimed.
            cardsToCheck.add(cardsInSuit.remove(0));
            while (!cardsToCheck.isEmpty()) {
                PlayingCard cardToCheck = cardsToCheck.pop();
                final Iterator<PlayingCard> i = cardsInSuit.iterator();
                while (i.hasNext()) {
                    PlayingCard nextCard = i.next();
                    // Each unclaimed card adjacent to the current card is moved into the queue, so
                    // it joins this run and its own neighbours are checked in turn; with cards 3,
                    // 4, 5 and 9, where 3-4 and 4-5 are adjacent, seed 3 pulls 4, 4 pulls 5,
                    // giving {3,4,5}, then 9 forms {9}.
                    if (evaluator.isAdjacent(cardToCheck, nextCard)) {
                        cardsToCheck.add(nextCard);
                        i.remove();
                    }
                }
                run.add(cardToCheck);
            }
            runs.add(run);
        }
        return runs;
    }

}
