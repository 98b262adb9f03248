package com.prilarex.cards.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.games.Player;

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
}
