/*
 * Implements an AI strategy for Spades: it bids from the hand and narrows, for each player, the
 * set of cards that player might still hold. The constructor seeds every active player with all
 * cards of a new FiftyTwoCardDeck. onCardPlayed then removes each played card from every player.
 * When a player does not follow the lead suit, it also removes every card of that suit from that
 * player's set.
 */
package com.prilarex.cards.impl.games.spades;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.FiftyTwoCardDeck;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * <p>An AI strategy for playing Spades.</p>
 * <p>This strategy tracks which cards each player could still be holding.</p>
 */
public class ProbabilisticSpadesStrategy implements SpadesStrategy {
    private static final long serialVersionUID = 1L;

    private static final Predicate<Card> isAce = Cards.withRank(Rank.ACE);
    /**
     * A hash multimap stores each player-card pair once, and removing a card depends on the cards'
     * equals and hashCode.
     */
    private final Multimap<UUID, PlayingCard> playerPossibleCards = HashMultimap.create();

    public ProbabilisticSpadesStrategy(Game game) {
        for (Player p : game.getActivePlayers()) {
            playerPossibleCards.putAll(p.getId(), new FiftyTwoCardDeck().getCards());
        }
    }

    @Override
    public int bid(Player aiPlayer) {
        List<Card> hand = aiPlayer.getHand().getView();
        int nAces = Iterables.size(Iterables.filter(hand, isAce));
        Iterable<Card> nonAces = Iterables.filter(hand, Predicates.not(isAce));
        return Math.max(1, Iterables.size(Iterables.filter(nonAces, Cards.withSuit(Suit.SPADES))) / 2 + nAces);
    }

    @Override
    public Card determineBestLeadCard(int tricksWon, int bid, int partnerTricksWon, int partnerBid, List<Card> viableCards) {
        return null;
    }

    @Override
    public Card determineBestCard(int tricksWon, int bid, int partnerTricksWon, int partnerBid, List<Card> viableCards, List<Card> hand, List<Card> currentTrick) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onCardPlayed(SpadesGame game, Player player, Card card) {
        for (Player p : game.getActivePlayers()) {
            // The card is dropped from every player's set, including the set of the player who
            // played it.
            playerPossibleCards.remove(p.getId(), card);
        }
        // The lead card is read from index 0 of the trick pile, so the trick pile must hold at
        // least one card here. When the played card is the lead itself the suits match and nothing
        // more is removed.
        PlayingCard leadCard = (PlayingCard)game.getTrickPile().get(0);
        if (leadCard.getSuit() != ((PlayingCard)card).getSuit()) {
            Collection<PlayingCard> playerCards = playerPossibleCards.get(player.getId());
            // Guava's get returns a live view, so removeIf on it removes those cards from the
            // multimap itself.
            Iterables.removeIf(playerCards, Cards.withSuit(leadCard.getSuit()));
        }
    }
}
