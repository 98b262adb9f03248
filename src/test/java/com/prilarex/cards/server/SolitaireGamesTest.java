/*
 * Plays the opening of Solitaire and Freecell through the ServerGameTest helpers, checking the
 * dealt layout, one allowed move and one move the rules refuse with the game's own message. Each
 * test creates a game, joins one player, starts it, asks for Deal and waits until Restart is
 * offered, which marks the deal as done. A refusal is checked against a string from Resources and
 * by showing that the piles involved are unchanged.
 */
package com.prilarex.cards.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Iterables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.Rank;

import org.junit.Test;

import java.util.List;

public class SolitaireGamesTest extends ServerGameTest
{
    @Test
    public void solitaireDealsTheTableausTurnsTheStockAndRefusesACardOfTheSameColour() throws Exception
    {
        newGame("Solitaire");
        final Player player = join("Ann");
        start();
        act(player, "Deal");
        // Restart becoming available is the sign that the deal has finished.
        await("the deal", () -> hasAction(player, "Restart"));

        Pile[] tableaus = new Pile[7];
        for (int i = 0; i < 7; i++) {
            tableaus[i] = pile(null, "Tableau " + (i + 1));
            List<Card> tableau = view(tableaus[i]);
            // Tableau n holds n cards. Example: Tableau 7 holds seven, six face down and the top
            // one face up.
            assertEquals(i + 1, tableau.size());
            assertEquals("only the top card is face up", i, Iterables.size(Iterables.filter(tableau, Cards.isFaceDown)));
            assertTrue(Cards.isFaceUp.apply(tableau.get(i)));
        }
        Pile stock = pile(null, "Stock");
        Pile discard = pile(null, "Discard");
        List<Card> stockCards = cards(stock);
        // 52 cards less the 1+2+...+7 = 28 dealt to the tableaus leaves 24.
        assertEquals(24, stockCards.size());

        assertEquals(204, clickPile(player, stock, "Deal from Stock"));
        // The last card of the list is the top; it moves from the stock to the discard, leaving
        // the first 23 in order.
        assertEquals(stockCards.subList(0, 23), cards(stock));
        assertEquals(stockCards.subList(23, 24), cards(discard));

        // Of seven top cards at least two share a colour.
        for (Pile from : tableaus) {
            for (Pile onto : tableaus) {
                // A card may not go onto a card of its own colour, so any such pair must be
                // refused.
                if (from != onto && top(from).getSuit().getColour() == top(onto).getSuit().getColour()) {
                    List<Card> before = cards(onto);
                    int size = cards(from).size();
                    assertEquals(Resources.getString("Solitaire.cardMustDescendInRankAndAlternateColour"),
                            drag(player, from, size - 1, size, onto));
                    assertEquals(before, cards(onto));
                    // One refused pair is enough for the test.
                    return;
                }
            }
        }
        fail("no two tableaus of one colour");
    }

    @Test
    public void freecellDealsEightColumnsTakesACardIntoACellAndRefusesANonAceOnAFoundation() throws Exception
    {
        newGame("Freecell");
        final Player player = join("Ann");
        start();
        act(player, "Deal");
        await("the deal", () -> hasAction(player, "Restart"));

        int[] sizes = new int[8];
        for (int i = 0; i < 8; i++)
            sizes[i] = cards(pile(null, "Tableau " + (i + 1))).size();
        // 52 cards over eight columns: four of 7 and four of 6, 28 + 24 = 52.
        assertArrayEquals(new int[] {7, 7, 7, 7, 6, 6, 6, 6}, sizes);

        Pile column = pile(null, "Tableau 1");
        Pile cell = pile(null, "Free Cell 1");
        List<Card> columnCards = cards(column);
        // Index 6 to 7 is the top card of the seven; a null answer means the move was made.
        assertNull(drag(player, column, 6, 7, cell));
        assertEquals(columnCards.subList(0, 6), cards(column));
        assertEquals(columnCards.subList(6, 7), cards(cell));

        Pile foundation = pile(null, "Foundation 1");
        // Tableau 1 is skipped since its top card has just moved; with four aces in the deck, at
        // least three of the seven other tops are not aces.
        for (int i = 2; i <= 8; i++) {
            Pile from = pile(null, "Tableau " + i);
            if (top(from).getRank() != Rank.ACE) {
                List<Card> fromCards = cards(from);
                assertEquals(Resources.getString("Freecell.firstCardMustBeAnAce"),
                        drag(player, from, fromCards.size() - 1, fromCards.size(), foundation));
                assertEquals(fromCards, cards(from));
                // The foundation stays empty after the refusal.
                assertTrue(cards(foundation).isEmpty());
                return;
            }
        }
        fail("no column topped by a card other than an ace");
    }

    private PlayingCard top(Pile pile)
    {
        List<Card> cards = cards(pile);
        // The top is the last card; the cast expects a deck of playing cards.
        return (PlayingCard) cards.get(cards.size() - 1);
    }
}
