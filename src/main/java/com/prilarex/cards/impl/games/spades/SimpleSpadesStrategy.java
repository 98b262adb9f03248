/*
 * Picks bids and cards for a computer Spades player using simple counting and sorting heuristics.
 * The bid counts aces plus half the non-ace spades. Both play methods sort the caller's
 * viable-card list in place with a comparator built for the situation. They take the first card
 * when both the player and the partnership still need tricks, and the last card otherwise. The
 * lead comparator ranks aces, then short suits, then high cards first; the follow comparator is
 * built from the current trick and puts cards that would beat its winning card first.
 */
package com.prilarex.cards.impl.games.spades;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.AcesHighRankComparator;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SimpleSpadesStrategy implements SpadesStrategy {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by bid and the lead comparator; matches any card whose rank is ACE, trump or not.
     */
    private static final Predicate<Card> isAce = Cards.withRank(Rank.ACE);
    private static final Logger log = Logger.getLogger(SimpleSpadesStrategy.class.getName());
    /**
     * Total order: all trumps first, highest rank to lowest, then all non-trumps from lowest rank
     * to highest, compared by rank alone across suits. cardComparator calls it with its arguments
     * swapped, which reverses this order.
     */
    private static final Comparator<PlayingCard> cheapestWinningCardComparator = new Comparator<PlayingCard>() {
        @Override
        public int compare(PlayingCard o1, PlayingCard o2) {
            boolean trump1 = SpadesGame.isTrump.apply(o1);
            boolean trump2 = SpadesGame.isTrump.apply(o2);
            int i;
            if (trump1 != trump2) {
                i = trump1 ? -1 : 1;  // return trumps first
            } else {
                assert trump2 == trump1;
                Rank r1 = o1.getRank();
                Rank r2 = o2.getRank();
                // Rank order is negated only for trumps, so among spades an ace sorts before a
                // two.
                i = trump1 ? -AcesHighRankComparator.instance.compare(r1, r2) : AcesHighRankComparator.instance.compare(r1, r2);
            }
            return i;
        }
    };

    /**
     * Suit lengths are counted from the viable cards only, not the whole hand, so the comparator
     * is valid only for sorting that same list.
     */
    private static Comparator<Card> leadCardComparator(List<Card> viableCards) {
        final Multimap<Suit, Card> cardsBySuit = Multimaps.index(viableCards, Cards.getSuit);
        return new Comparator<Card>() {
            @Override
            public int compare(Card o1, Card o2) {
                // -1 is the default, so o1 sorts first unless a branch below sets 1 or a rank
                // result.
                int i = -1;
                if (isAce.apply(o1) != isAce.apply(o2)) {
                    // Exactly one card is an ace here, and the ace always sorts first.
                    if (!isAce.apply(o1)) i = 1;
                } else {
                    assert o1 instanceof PlayingCard && o2 instanceof PlayingCard;
                    PlayingCard c1 = (PlayingCard) o1;
                    PlayingCard c2 = (PlayingCard) o2;
                    int suitLength1 = cardsBySuit.get(c1.getSuit()).size();
                    int suitLength2 = cardsBySuit.get(c2.getSuit()).size();
                    if (suitLength1 != suitLength2) {
                        // Already known to differ, so this puts the card from the shorter suit
                        // first; e.g. a lone club beats a card from four viable hearts.
                        if (suitLength1 >= suitLength2) {
                            i = 1;
                        }
                    } else {
                        // higher ranks sort first
                        i = AcesHighRankComparator.instance.compare(c2.getRank(), c1.getRank());
                    }
                }
                return i;
            }
        };
    }

    @Override
    public int bid(Player aiPlayer) {
        // The bid counts every ace, plus half the spades that are not aces, rounded down, with a
        // floor of 1.
        List<Card> hand = aiPlayer.getHand().getView();
        int nAces = Iterables.size(Iterables.filter(hand, isAce));
        Iterable<Card> nonAces = Iterables.filter(hand, Predicates.not(isAce));
        // The division applies only to the spade count: 2 aces and 5 non-ace spades give 2 + 5/2 =
        // 4, while no aces and one low spade give 0, raised to 1.
        return Math.max(1, (nAces + Iterables.size(Iterables.filter(nonAces, Cards.withSuit(Suit.SPADES)))/2));
    }

    @Override
    public Card determineBestLeadCard(int tricksWon, int bid, int partnerTricksWon, int partnerTricksBid, List<Card> viableCards) {
        Collections.sort(viableCards, leadCardComparator(viableCards));

        // Lead high only while both the player's own bid and the partnership's combined bid are
        // unmet; e.g. 2 of 3 won with a partner at 1 of 2 gives 2<3 and 3<5, so the first card (an
        // ace or short-suit high card) is led. Otherwise the last card (longest suit, lowest rank)
        // is led.
        return tricksWon<bid && tricksWon+partnerTricksWon<bid+partnerTricksBid ? viableCards.get(0) : viableCards.get(viableCards.size()-1);
    }

    @Override
    public Card determineBestCard(int myTricksWon, int myBid, int partnerTricksWon, int partnerTricksBid, List<Card> viableCards, List<Card> hand, List<Card> currentTrick) {
        boolean tryToWin;
        boolean loseByDefault = true;
        // Same test as the lead: once either the own bid or the combined bid is reached, the
        // player tries to lose.
        if (myTricksWon<myBid && myTricksWon+partnerTricksWon<myBid+partnerTricksBid) {
            tryToWin = true;
        } else {
            tryToWin = false;
        }
        // loseByDefault is never reassigned, so tryToLose is simply the opposite of tryToWin.
        Collections.sort(viableCards, cardComparator(viableCards, currentTrick, tryToWin ? false : loseByDefault));
        log.log(Level.FINE, viableCards.toString());
        return tryToWin? viableCards.get(0) : viableCards.get(viableCards.size()-1);
    }

    @Override
    public void onCardPlayed(SpadesGame game, Player player, Card card) {
    }

    /**
     * Requires a non-empty trick, since the first trick card gives the lead suit. Only a sorted
     * copy is made, so the trick list itself is not reordered.
     */
    private Comparator<Card> cardComparator(List<Card> viableCards, List<Card> trick, final boolean tryToLose) {
        boolean finalWinnable=false, definitelyWinnable = false;
        log.log(Level.FINEST, "Comparing...");
        // first, determine if there is a winnable card and who's winning.

        List list = Lists.newArrayList(trick);
        PlayingCard leadCard = (PlayingCard) list.get(0);
        final Comparator<Card> trickComparator = SpadesGame.trickComparator(leadCard.getSuit());
        Collections.sort(list, trickComparator);

        // After sorting with the trick comparator, the last card is the one currently winning.
        final PlayingCard winningCardInTrick = (PlayingCard) list.get(list.size()-1);
        {
            boolean winnable = false;
            // Winnable means at least one viable card would beat the current winner.
            for (Card c: viableCards) {
                if (trickComparator.compare(c, winningCardInTrick)>0) {
                    winnable = true;
                    break;
                }
            }
            finalWinnable = winnable;
        }

        // With three cards already down, this player plays fourth, so no later card can overtake a
        // winner and the lowest winner by trick order is preferred.
        if (list.size()==3) {
            definitelyWinnable = true;
        }

        final boolean trickOrderForWinners = definitelyWinnable;
        final boolean winnable = finalWinnable;
        final Multimap<Suit, Card> cardsBySuit = Multimaps.index(viableCards, Cards.getSuit);
        return new Comparator<Card>() {
            @Override
            public int compare(Card o1, Card o2) {
                int compareImpl = compareImpl(o1, o2);
                log.log(Level.FINEST, "{0}<=>{1} = {2}", new Object[] {o1, o2, compareImpl});
                return compareImpl;
            }

            public int compareImpl(Card o1, Card o2) {
                int i = -1;
                {
                    PlayingCard pc1 = (PlayingCard) o1;
                    PlayingCard pc2 = (PlayingCard) o2;
                    if (winnable) {
                        // I'll win with this card if I play it
                        boolean canWin1 = trickComparator.compare(winningCardInTrick, pc1) < 0;
                        boolean canWin2 = trickComparator.compare(winningCardInTrick, pc2) < 0;
                        if (canWin1 != canWin2) {
                            return canWin1 ? -1 : 1;
                        } else if (canWin1) {
                            if (trickOrderForWinners) return trickComparator.compare(pc1, pc2);
                            else {
                                // Swapped arguments give non-trump winners from highest rank down,
                                // then trump winners from lowest rank up.
                                return cheapestWinningCardComparator.compare(pc2, pc1);
                            }
                        }
                    }
                    // if not winnable, or neither will win...
                    if (tryToLose) {
                        // play the one in the longer suit, and favor high cards
                        int suitLength1 = cardsBySuit.get(pc1.getSuit()).size();
                        int suitLength2 = cardsBySuit.get(pc2.getSuit()).size();
                        if (suitLength1!=suitLength2) {
                            // Shorter suits sort first, so the last card, the one picked when
                            // losing, comes from the longest suit; equal lengths fall back to
                            // ascending rank, leaving the highest card last.
                            i = suitLength1<=suitLength2? -1 : 1;
                        } else {
                            // play high first
                            i = AcesHighRankComparator.instance.compare(pc1.getRank(), pc2.getRank());
                        }
                    } else {
                        // favor middling values if not trying to lose
                        int middling1 = Math.abs(pc1.getRank().ordinal() - Rank.SEVEN.ordinal());
                        int middling2 = Math.abs(pc2.getRank().ordinal() - Rank.SEVEN.ordinal());
                        // Distance is measured in Rank ordinals from SEVEN, so cards nearest seven
                        // sort first; equal distances return 1 rather than 0.
                        i = middling1>=middling2 ? 1 : -1;
                    }
                }
                return i;
            }
        };
    }
}
