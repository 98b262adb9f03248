/*
 * Picks the card an AI plays during pegging: each playable card is appended to the current play
 * and scored with CombinationScorer, and the highest score wins. When no card scores, the
 * highest-ranked card, aces low, is chosen instead.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.impl.AcesLowRankComparator;
import com.prilarex.cards.impl.RankThenSuitComparator;
import com.prilarex.cards.impl.StandardDeckOrder;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class PointsMaximisingPlayChooser implements PlayChooser {
    @Override
    public PlayingCard chooseCard(Iterable<? extends Card> playableCards, Iterable<? extends Card> currentPlay) {
        List<PlayingCard> firstCards = ImmutableList.copyOf(Iterables.filter(currentPlay, PlayingCard.class));
        // Scores sort from high to low, so the first entry is the best score; cards with equal
        // scores are ordered by StandardDeckOrder.
        Multimap<Integer, PlayingCard> scoresForCards = TreeMultimap.create(Ordering.natural().reverse(), new StandardDeckOrder());
        for(PlayingCard card: Iterables.filter(playableCards, PlayingCard.class)) {
            int score = CombinationScorer.scoreCombinations(ImmutableList.<PlayingCard>builder().addAll(firstCards).add(card).build(), true);
            scoresForCards.put(score, card);
        }

        // At least one playable PlayingCard is required, since the first entry is read without a
        // check.
        Map.Entry<Integer, PlayingCard> bestChoice = scoresForCards.entries().iterator().next();
        PlayingCard card;
        if(bestChoice.getKey() == 0) {
            // Suits compare equal and the rank order is reversed, so the first element is the
            // highest zero-scoring card, e.g. a 9 over a 4.
            TreeSet<PlayingCard> cardsByRank = Sets.newTreeSet(Ordering.from(new RankThenSuitComparator(Ordering.allEqual(), AcesLowRankComparator.instance)).reverse());
            cardsByRank.addAll(scoresForCards.get(0));
            card = cardsByRank.iterator().next();
        } else {
            card = bestChoice.getValue();
        }
        return card;
    }
}
