/*
 * Clears the table after a hand, with every operation sent through the game's processor with no
 * principal. It empties each active player's hand, then each partnership's bonus and meld piles,
 * removing those piles from the table. It then empties the stock and discard piles and moves the
 * game to ReadyToDealState with the same dealer. The game passed in must be a CanastaGame.
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardRemoveOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Partnership;
import com.prilarex.cards.api.games.PileRemoveOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.utils.state.OperationProcessor;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.List;
import java.util.UUID;

public class CollectCardsAction implements CardAction
{
    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException
    {
        // Remove all cards from player hands
        OperationProcessor<OperationTarget, Game> processor = game.getOperationProcessor();
        for (Player player: game.getActivePlayers())
        {
            // Removes the whole hand as one range, from index 0 for its full size.
            CardRemoveOperation op = new CardRemoveOperation(player.getHand(), 0, player.getHand().size());
            processor.performOperation(null, game, op);
        }
        // Remove all bonus / meld piles from the table
        CanastaGame canasta = (CanastaGame)game;
        for (Partnership partnership: game.getPartnerships())
        {
            PileView bonusPile = canasta.getTable().getBonusPile(partnership.getName(), false);
            if (bonusPile != null)
            {
                // Each bonus or meld pile is first emptied of its cards and then removed from the
                // partnership's piles.
                CardRemoveOperation op = new CardRemoveOperation(bonusPile, 0, bonusPile.size());
                processor.performOperation(null, game, op);
                processor.performOperation(null, game, new PileRemoveOperation(game.getTable(), bonusPile, partnership.getName()));
            }
            // getMeldPiles returns a lazy filtered view, so it is copied into a list first. This
            // keeps the loop independent of the pile removals made inside it.
            List<TablePileView> meldPiles = Lists.newArrayList(canasta.getTable().getMeldPiles(partnership.getName()));
            for (TablePileView meld: meldPiles)
            {
                processor.performOperation(null, game, new CardRemoveOperation(meld, 0, meld.size()));
                processor.performOperation(null, game, new PileRemoveOperation(game.getTable(), meld, partnership.getName()));
            }
        }
        // Remove all cards from the stock pile
        TablePileView stock = game.getTable().getPile("Stock");
        processor.performOperation(null, game, new CardRemoveOperation(stock, 0, stock.size()));
        // Remove all cards from discard pile
        DiscardPile discard = canasta.getTable().getDiscard();
        processor.performOperation(null, game, new CardRemoveOperation(discard, 0, discard.size()));
        // The dealer id is carried over unchanged into the next ReadyToDealState.
        canasta.setState(new ReadyToDealState(game.getDealerId()));
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName()
    {
        return "Collect Cards";
    }
}
