/*
 * Plays the opening draw of Rummy and Canasta through the game helpers inherited from
 * ServerGameTest. Each test creates a game, seats Ann with AI players and lets her deal if the
 * random draw made her dealer. It then waits for her first turn and drags the stock's top card
 * into her hand. A second draw in the same turn must be refused with the game's already-picked-up
 * message and must leave both piles unchanged, which is how the one-draw-per-turn rule is checked.
 */
package com.prilarex.cards.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.Colour;
import com.prilarex.cards.rest.api.Rank;

import org.junit.Test;

import java.util.List;

public class DrawAndMeldGamesTest extends ServerGameTest
{
    @Test
    public void rummyDealsTenEachAndLetsAnnDrawOneCardFromTheStockButNotTwo() throws Exception
    {
        newGame("Rummy");
        final Player ann = join("Ann");
        addAIPlayers(1);
        start();
        // The dealer is drawn at random; an AI dealer deals by itself.
        await("a dealer", () -> hasAction(ann, "Deal") || !ann.getHand().isEmpty());
        // Ann acts only when she holds the deal; otherwise her hand was already filled by the AI
        // dealer and there is nothing to do.
        if (read(() -> hasAction(ann, "Deal")))
            act(ann, "Deal");
        final Pile stock = pile(null, "Stock");
        await("Ann's turn to draw", () -> ann.isMyTurn() && ann.getHand().size() == 10 && !stock.isEmpty());

        Pile hand = ann.getHand();
        List<Card> stockCards = cards(stock);
        List<Card> handCards = cards(hand);
        // The last element of the stock list is treated as the top. With 31 cards, top is 30, and
        // the range [30, 31) moves exactly that one card.
        int top = stockCards.size() - 1;
        // A null result from drag means the move was accepted; a refused move returns its message
        // text instead.
        assertNull(drag(ann, stock, top, top + 1, hand));
        handCards.add(stockCards.get(top));
        assertEquals(handCards, cards(hand));
        assertEquals(stockCards.subList(0, top), cards(stock));

        // This tries the new top, the old index top-1. It must be refused, so the expected lists
        // from the first draw still hold unchanged.
        assertEquals(Resources.getString("Rummy.alreadyPickedUp"), drag(ann, stock, top - 1, top, hand));
        assertEquals(stockCards.subList(0, top), cards(stock));
        assertEquals(handCards, cards(hand));
    }

    @Test
    public void canastaDealsElevenEachAndLetsAnnDrawFromTheStockOnlyOnce() throws Exception
    {
        newGame("Canasta");
        final Player ann = join("Ann");
        addAIPlayers(3);
        start();
        // Canasta waits three seconds before it names the dealer, and an AI dealer waits again before it deals.
        await("a dealer", 15, () -> hasAction(ann, "Deal") || !ann.getHand().isEmpty());
        if (read(() -> hasAction(ann, "Deal")))
            act(ann, "Deal");
        final Pile stock = pile(null, "Stock");
        // The player after the dealer starts, so up to three AI players take their turns first.
        await("Ann's turn to draw", 30, () -> ann.isMyTurn() && ann.getHand().size() == 11 && !stock.isEmpty());

        Pile hand = ann.getHand();
        List<Card> stockCards = cards(stock);
        int top = stockCards.size() - 1;
        assertNull(drag(ann, stock, top, top + 1, hand));
        List<Card> handCards = cards(hand);
        // Only the size is fixed at 12. A drawn red three is laid out and replaced by another
        // stock card, so the drawn card itself may be missing from the hand.
        assertEquals(12, handCards.size());
        Card drawn = stockCards.get(top);
        assertTrue("the drawn card is in Ann's hand unless it is a red three, which is laid out and replaced",
                handCards.contains(drawn) || drawn instanceof PlayingCard && ((PlayingCard) drawn).getRank() == Rank.THREE
                        && ((PlayingCard) drawn).getSuit().getColour() == Colour.RED);
        // A replacement draw may have taken more than one card, so only the surviving prefix of
        // the old stock is compared.
        assertEquals("cards are drawn from the top of the stock", stockCards.subList(0, cards(stock).size()), cards(stock));

        List<Card> stockAfter = cards(stock);
        // The stock is read again because replacements may have shortened it, and its current top
        // is the card that must be refused.
        assertEquals(Resources.getString("Canasta.alreadyPickedUp"), drag(ann, stock, stockAfter.size() - 1, stockAfter.size(), hand));
        assertEquals(stockAfter, cards(stock));
        assertEquals(handCards, cards(hand));
    }
}
