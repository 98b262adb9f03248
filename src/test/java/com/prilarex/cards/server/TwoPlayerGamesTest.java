/*
 * Plays the opening moves of Cribbage against one AI player and of Snap between two joined
 * players, checking pile contents after each move through the shared server test base. Accepted
 * drags return null and refused ones the game's message text, which the tests compare against the
 * resource strings; a refused move leaves both piles unchanged.
 */
package com.prilarex.cards.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.resources.Resources;

import org.junit.Test;

import java.util.List;

public class TwoPlayerGamesTest extends ServerGameTest
{
    @Test
    public void cribbageLetsTheDealerCutDealAndLayOneCardInTheCribButNotLeaveFewerThanFour() throws Exception
    {
        newGame("Cribbage");
        final Player ann = join("Ann");
        addAIPlayers(1);
        start();
        // The first player to join deals, and cuts the pack first.
        Pile cut = pile(null, "Cut");
        Pile discard = pile(null, "Discard");
        List<Card> pack = cards(cut);
        assertEquals(52, pack.size());
        // Cutting takes one card from the middle of the pack, index 20, into the discard.
        assertNull(drag(ann, cut, 20, 21, discard));
        assertEquals(pack.subList(20, 21), cards(discard));
        List<Card> rest = view(cut);
        assertEquals(51, rest.size());
        // Index 50 is the top of the 51 cards left after the cut.
        assertTrue("the cut shows its top card", Cards.isFaceUp.apply(rest.get(50)));

        act(ann, "Deal");
        final Pile hand = ann.getHand();
        final Pile crib = pile(ann, "Crib");
        await("the other player's two cards in Ann's crib", () -> crib.size() == 2);
        for (Player p : game().getContext().getPlayers())
            assertEquals(p == ann ? 6 : 4, cards(p.getHand()).size());
        // Six and four in hand, two in the crib and 40 discarded account for all 52 cards.
        assertEquals(40, cards(discard).size());

        List<Card> handCards = cards(hand);
        assertNull(drag(ann, hand, 0, 1, crib));
        assertEquals(handCards.subList(1, 6), cards(hand));
        assertEquals(handCards.get(0), cards(crib).get(2));

        // Two more would drop her hand from five to three, below four, so nothing moves and the
        // crib keeps three.
        assertEquals(Resources.getString("Cribbage.only2CardsInCrib"), drag(ann, hand, 0, 2, crib));
        assertEquals(handCards.subList(1, 6), cards(hand));
        assertEquals(3, cards(crib).size());
    }

    @Test
    public void snapDealsBothPilesAndTurnsBobsTopCardButNotTwiceInARow() throws Exception
    {
        newGame("Snap");
        Player ann = join("Ann");
        Player bob = join("Bob");
        start();
        Pile annPile = pile(ann, "Pile");
        Pile bobPile = pile(bob, "Pile");
        Pile bobSnap = pile(bob, "Snap");
        assertEquals(26, cards(annPile).size());
        List<Card> bobCards = cards(bobPile);
        assertEquals(26, bobCards.size());

        // The second player to join turns the first card.
        assertEquals(204, clickPile(bob, bobPile, "Reveal card"));
        assertEquals(bobCards.subList(0, 25), cards(bobPile));
        assertEquals(bobCards.subList(25, 26), cards(bobSnap));

        // Index 24 is the new top card; Bob may not turn twice running.
        assertEquals(Resources.getString("Generic.notYourTurn"), drag(bob, bobPile, 24, 25, bobSnap));
        assertEquals(bobCards.subList(0, 25), cards(bobPile));
        assertEquals(bobCards.subList(25, 26), cards(bobSnap));
    }
}
