package com.prilarex.cards.impl.games.spades;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.games.AIStrategy;
import com.prilarex.cards.api.games.Player;

import java.util.List;

/**
 * Built-in AI player for Spades. The interface exposes the complex operations in the sequence
 * of gameplay so that the AI can be plugged in there.
 */
interface SpadesStrategy extends AIStrategy {
    /**
     * Returns the number of tricks this AI player bids.
     */
    int bid(Player aiPlayer);

    /**
     * May reorder viableCards in place; the list must be non-empty.
     */
    Card determineBestLeadCard(int tricksWon, int bid, int partnerTricksWon, int partnerTricksBid, List<Card> viableCards);

    /**
     * currentTrick must already hold the lead card; viableCards may be sorted in place.
     */
    Card determineBestCard(int myTricksWon, int myBid, int partnerTricksWon, int partnerTricksBid, List<Card> viableCards, List<Card> hand, List<Card> currentTrick);

    void onCardPlayed(SpadesGame game, Player player, Card card);
}
