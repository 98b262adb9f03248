/*
 * Scores cribbage combinations in a set of cards, either as a hand or as the cards in play: pairs
 * and larger same-rank sets, fifteens and runs. scoreInfo seeds a recursive search,
 * evaluateCombinations, which grows combinations one card at a time and appends a ScoreInfo to one
 * shared list for each combination that scores. scoreInfo then drops pairs and triples that a
 * larger same-rank set already covers, and scoreCombinations adds up the points. In play mode only
 * the trailing cards are combined and fifteens are not scored.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.utils.BiFunctions;
import com.prilarex.utils.MoreIterables;
import com.prilarex.utils.MorePredicates;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class CombinationScorer
{
    /**
     * Sums the points of every entry scoreInfo returns, which gives 0 when there are no playing
     * cards.
     */
    public static int scoreCombinations(Iterable<? extends Card> cardsIn, boolean inPlay)
    {
        int score = 0;
        for (ScoreInfo s : scoreInfo(cardsIn, inPlay))
        {
            score += s.score;
        }
        return score;
    }

    public static List<ScoreInfo> scoreInfo(Iterable<? extends Card> cardsIn, boolean inPlay)
    {
        // Cards that are not PlayingCard instances are dropped before scoring.
        List<PlayingCard> cards = Lists.newArrayList(Iterables.filter(cardsIn, PlayingCard.class));
        List<ScoreInfo> scores = Lists.newArrayList();
        int iMax = cards.size()-1;
        int iMin;
        // In play only the last card seeds combinations, while for a hand every card seeds one;
        // with no cards iMax is -1 and the loop never runs, so the list comes back empty.
        if (inPlay)
        {
            iMin = Math.max(0, iMax);
        } else
        {
            iMin = 0;
        }
        for (int i = iMax; i >= iMin; i--)
        {
            // Each seed is combined only with cards at lower indexes, so in hand mode every subset
            // is built exactly once.
            evaluateCombinations(scores, Collections.singletonList(cards.get(i)), cards.subList(0, i), inPlay);
        }

        // a three of a kind supersedes the pairs of the same rank
        List<ScoreInfo> triples = Lists.newArrayList(Iterables.filter(scores, ScoreInfo.withRule(Rule.THREE_OF_A_KIND)));
        // Triples are handled before quads because any four of a kind also produced triples of its
        // rank, and those triples clear its pairs here; the quad pass then clears the triples.
        // Example: a hand with three 5s yields three PAIR entries worth 2 each and one
        // THREE_OF_A_KIND worth 6, and this pass leaves only the 6.
        for (ScoreInfo triple : triples)
        {
            final com.prilarex.cards.rest.api.Rank tripleRank = ScoreInfo.getRank.apply(triple);
            Iterables.removeIf(scores, Predicates.and(Predicates.compose(Predicates.equalTo(tripleRank), ScoreInfo.getRank), ScoreInfo.withRule(Rule.PAIR)));
        }

        // a four of a kind supersedes the threes of a kind of the same rank
        List<ScoreInfo> quads = Lists.newArrayList(Iterables.filter(scores, ScoreInfo.withRule(Rule.FOUR_OF_A_KIND)));
        for (ScoreInfo quad : quads)
        {
            final com.prilarex.cards.rest.api.Rank quadRank = ScoreInfo.getRank.apply(quad);
            Iterables.removeIf(scores, Predicates.and(Predicates.compose(Predicates.equalTo(quadRank), ScoreInfo.getRank), ScoreInfo.withRule(Rule.THREE_OF_A_KIND)));
        }
        return scores;
    }

    /**
     * Records what combo itself scores, then extends it with each allowed card from remainder and
     * recurses on the cards below that one. In play mode only the last remainder card is ever
     * added, so combo is always the last k cards played, newest first.
     */
    private static void evaluateCombinations(List<ScoreInfo> scores,
                                             List<PlayingCard> combo,
                                             List<PlayingCard> remainder, boolean inPlay)
    {
        if (combo.size() >= 2)
        {
            final Rank r = Cards.getRank.apply(combo.get(0));
            // Every card must share the first card's rank; same-rank sets of more than four add
            // nothing because the switch has no case for them.
            if (Iterables.size(Iterables.filter(combo, Cards.withRank(r))) == combo.size())
            {
                switch (combo.size())
                {
                    case 2:
                        scores.add(new ScoreInfo(Rule.PAIR, 2, combo));
                        break;
                    case 3:
                        scores.add(new ScoreInfo(Rule.THREE_OF_A_KIND, 6, combo));
                        break;
                    case 4:
                        scores.add(new ScoreInfo(Rule.FOUR_OF_A_KIND, 12, combo));
                        break;
                }
            }
        }
        // Fifteens count only outside play: the cardScore values are summed from 0 and must total
        // exactly 15, and this is checked for combos of any size, one card included.
        if (!inPlay && MoreIterables.reduce(Iterables.transform(combo, CribbageGame.cardScore), BiFunctions.sumInt, Integer.valueOf(0)).intValue() == 15)
        {
            scores.add(new ScoreInfo(Rule.FIFTEEN, 2, combo));
        }
        int iMax = remainder.size() - 1;
        int iMin;
        if (inPlay)
        {
            iMin = Math.max(0, iMax);
        } else
        {
            iMin = 0;
        }
        // Recursing first means combos that extend newCombo are scored before newCombo's own run
        // check; in play this records the longest trailing run first, and the shorter trailing
        // runs are then rejected.
        for (int i = iMax; i >= iMin; i--)
        {
            final ImmutableList<PlayingCard> newCombo = ImmutableList.<PlayingCard>builder().addAll(combo).add(remainder.get(i)).build();
            evaluateCombinations(scores, newCombo, remainder.subList(0, i), inPlay);

            // In play i always equals iMax here, so only the size check applies.
            if ((!inPlay || i == iMax) && newCombo.size() >= 3)
            {
                List<Rank> sortedRanks = Lists.newArrayList(Iterables.transform(newCombo, Cards.getRank));
                Collections.sort(sortedRanks);
                Rank minRank = sortedRanks.get(0);
                Rank maxRank = sortedRanks.get(sortedRanks.size()-1);
                Set<Rank> distinctRanks = EnumMultiset.create(sortedRanks).elementSet();
                int runLength = newCombo.size();
                // Ranks must span exactly length minus one ordinals with no repeats: ordinals k,
                // k+1 and k+2 give a span of 2, which is 3 minus 1, with three distinct ranks,
                // while a repeated rank fails the distinct count.
                if (maxRank.ordinal() - minRank.ordinal() == runLength -1 &&
                        distinctRanks.size() == runLength)
                {
                    // isSuperset matches recorded runs whose cards all lie inside newCombo;
                    // isSubset matches recorded runs whose cards cover newCombo according to
                    // MorePredicates.containsAll.
                    Predicate<ScoreInfo> isSuperset =
                            Predicates.and(ScoreInfo.withRule(Rule.RUN),
                                    Predicates.compose(newCombo::containsAll,
                                            ScoreInfo.getCards));
                    Predicate<ScoreInfo> isSubset = Predicates.and(ScoreInfo.withRule(Rule.RUN),
                            Predicates.compose(MorePredicates.<List<PlayingCard>>containsAll(newCombo),
                                    ScoreInfo.getCards));

                    // only the longest run counts
                    if (!Iterables.tryFind(scores, isSubset).isPresent())
                    {
                        // When a covering run is already recorded, newCombo is discarded;
                        // otherwise the shorter runs inside it are removed first. Runs that only
                        // overlap are both kept: 3,4a,5 and 3,4b,5 in a hand score 3 each, while
                        // 3,4a,4b,5 fails the distinct check.
                        Iterables.removeIf(scores, isSuperset);
                        scores.add(new ScoreInfo(Rule.RUN, runLength, newCombo));
                    }


                }
            }
        }
    }

    /**
     * One scored combination: the rule it meets, its points and its own copy of the cards
     * involved.
     */
    public static class ScoreInfo implements Serializable
    {
        public static final long serialVersionUID = 1L;
        final static Function<ScoreInfo,List<PlayingCard>> getCards = new Function<ScoreInfo, List<PlayingCard>>()
        {
            @Override
            public List<PlayingCard> apply(ScoreInfo input)
            {
                assert input != null;
                return input.cards;
            }
        };
        final static Function<ScoreInfo,Rule> getRule = new Function<ScoreInfo, Rule>()
        {
            @Override
            public Rule apply(ScoreInfo si)
            {
                assert si != null;
                return si.rule;
            }
        };
        /**
         * Takes the first card's rank, which is the set's rank for pairs and larger same-rank
         * sets, the only rules scoreInfo uses it with.
         */
        final static Function<ScoreInfo,Rank> getRank = new Function<ScoreInfo, Rank>()
        {
            @Override
            public Rank apply(ScoreInfo si) {
                assert si != null;
                return si.cards.get(0).getRank();
            }
        };
        final static Function<ScoreInfo,Integer> getScore = new Function<ScoreInfo, Integer>()
        {
            @Override
            public Integer apply(ScoreInfo si)
            {
                assert si != null;
                return si.getScore();
            }
        };

        public final List<PlayingCard> cards = Lists.newArrayList();
        public final Rule rule;
        public final int score;

        ScoreInfo(Rule r, int s, Iterable<PlayingCard> cards)
        {
            rule = r;
            score = s;
            // Cards are copied into this instance's own list rather than kept as the passed
            // iterable.
            Iterables.addAll(this.cards, cards);
        }

        @Override
        public int hashCode()
        {
            // Hashes the cards only; objects that are equal have equal cards, so this agrees with
            // equals.
            return Objects.hashCode(cards) + 395;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj != null && getClass() == obj.getClass())
            {
                ScoreInfo other = (ScoreInfo)obj;
                return rule == other.rule && score == other.score && Objects.equal(cards, other.cards);
            }
            return false;
        }

        @Override
        public String toString()
        {
            return "{" + rule + ", " + score + ", " + cards + "}";
        }

        /**
         * Used to pick entries of one rule out of the shared score list.
         */
        static Predicate<ScoreInfo> withRule(Rule r) {
            return Predicates.compose(Predicates.equalTo(r), getRule);
        }

        public Rule getRule()
        {
            return rule;
        }

        public int getScore()
        {
            return score;
        }
    }

    public static enum Rule
    {
        FIFTEEN,
        PAIR,
        THREE_OF_A_KIND,
        FOUR_OF_A_KIND,
        ONE_FOR_HIS_NOB,
        RUN,
        FLUSH;

        public String getName()
        {
            return name();
        }
    }
}
