/*
 * Picks the two cards to lay away from a six-card hand by trying all fifteen pairs. Each pair is
 * scored as a crib combination and the four remaining cards as a hand. A pair's total is the hand
 * score plus the crib score when the crib is the chooser's own, or the hand score minus the crib
 * score when it is not. The pair with the highest total is returned.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.utils.Pair;

import java.util.List;
import java.util.Map;

public class HandMaximisingChooser implements CribChooser {
    /**
     * True when the crib belongs to the player doing the choosing.
     */
    private final boolean myBox;

    public HandMaximisingChooser(boolean myBox) {
        this.myBox = myBox;
    }

    @Override
    public List<PlayingCard> chooseCrib(Iterable<Card> hand) {
        final Map<Pair<PlayingCard, PlayingCard>, Integer> handScores = Maps.newHashMap();
        final Map<Pair<PlayingCard, PlayingCard>, Integer> cribScores = Maps.newHashMap();
        // Entries that are not PlayingCards are dropped before pairing.
        final List<PlayingCard> handCards = ImmutableList.copyOf(Iterables.filter(hand, PlayingCard.class));
        final ImmutableSet<PlayingCard> handSet = ImmutableSet.copyOf(handCards);
        int size = handCards.size();
        assert size == 6;
        // With six cards, the i<j loops visit 15 distinct pairs.
        for (int i = 0; i < size - 1; ++i) {
            for (int j = i + 1; j < size; ++j) {
                final Pair<PlayingCard, PlayingCard> cribCards = Pair.of(handCards.get(i), handCards.get(j));
                int cribScore = CombinationScorer.scoreCombinations(ImmutableList.of(cribCards.first, cribCards.second), false);
                cribScores.put(cribCards, cribScore);
                // The remainder is the four cards left after removing the pair, computed as a set
                // difference.
                final Sets.SetView<PlayingCard> remainder = Sets.difference(handSet, ImmutableSet.of(cribCards.first, cribCards.second));
                int remainderScore = CombinationScorer.scoreCombinations(remainder, true);
                handScores.put(cribCards, remainderScore);
            }
        }
        ImmutableListMultimap.Builder<Integer, Pair<PlayingCard, PlayingCard>> builder =
                ImmutableListMultimap.<Integer, Pair<PlayingCard, PlayingCard>>builder()
                .orderKeysBy(Ordering.<Integer>natural().reverse());
        for (Map.Entry<Pair<PlayingCard, PlayingCard>, Integer> cribEntry : cribScores.entrySet()) {
            // For example, a hand score of 8 with a crib score of 2 gives 10 for the chooser's own
            // crib and 6 for an opponent's.
            builder.put(myBox ? handScores.get(cribEntry.getKey()) + cribEntry.getValue() :
                        handScores.get(cribEntry.getKey()) - cribEntry.getValue(),
                    cribEntry.getKey());
        }
        final ImmutableListMultimap<Integer, Pair<PlayingCard, PlayingCard>> cribsByScore = builder.build();

        // The first entry carries the highest total. Among tied pairs, the one inserted first
        // wins, and insertion follows HashMap iteration order.
        final Map.Entry<Integer, Pair<PlayingCard, PlayingCard>> bestEntry = cribsByScore.entries().iterator().next();
        return ImmutableList.of(bestEntry.getValue().first, bestEntry.getValue().second);
    }
}
