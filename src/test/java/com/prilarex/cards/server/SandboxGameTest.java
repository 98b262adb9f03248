package com.prilarex.cards.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.rest.api.actions.DealActionDTO;

import org.junit.Test;

import java.util.List;

public class SandboxGameTest extends ServerGameTest
{
    @Test
    public void sandboxDealsTenCardsAndTakesTheStockTopOntoThem() throws Exception
    {
        newGame("Sandbox Mode");
        final Player ann = join("Ann");
        start();
        act(ann, "Deal");
        await("the deal", () -> hasAction(ann, "Collect Cards"));

        Pile dealt = pile(ann, "Dealt Cards");
        Pile stock = pile(null, "Stock");
        List<Card> dealtCards = cards(dealt);
        List<Card> stockCards = cards(stock);
        assertEquals(10, dealtCards.size());
        int n = stockCards.size();
        assertNull(drag(ann, stock, n - 1, n, dealt));
        dealtCards.add(stockCards.get(n - 1));
        assertEquals(dealtCards, cards(dealt));
        assertEquals(stockCards.subList(0, n - 1), cards(stock));
    }

    /**
     * Dealing the whole pack, as the deal dialog's "all cards" asks, shares it out between the
     * players, leaves an empty stock and goes on to play. Before the deal, the player who does not
     * deal is told whose turn it is to deal.
     */
    @Test
    public void sandboxDealsTheWholePackAndGoesOnToPlay() throws Exception
    {
        newGame("Sandbox Mode");
        final Player ann = join("Ann");
        final Player bob = join("Bob");
        start();
        await("Ann to be offered Deal", () -> hasAction(ann, "Deal"));
        String bobsNext = read(() -> game().getWhatNext(bob));
        assertTrue(bobsNext, bobsNext.contains("Ann's turn to deal"));
        final DealActionDTO deal = new DealActionDTO();
        deal.setName("Deal");
        deal.setCardsToDeal(DealActionDTO.ALL_CARDS);
        // As POST games/{id}/actions does with the deal dialog's action.
        read(() -> game().execute(ann.getId(), game().createAction(ann, deal)));
        await("the deal", 30, () -> hasAction(ann, "Collect Cards"));

        int annCards = cards(pile(ann, "Dealt Cards")).size();
        int bobCards = cards(pile(bob, "Dealt Cards")).size();
        assertTrue(annCards + " and " + bobCards, annCards >= 26 && Math.abs(annCards - bobCards) <= 1);
        assertEquals(0, cards(pile(null, "Stock")).size());
    }
}
