/*
 * Clears every active player's won-trick piles by removing all their cards and then removing each
 * pile from the table, and schedules ReadyToDealState after 1000 ms. The constructor ignores its
 * playerId argument.
 */
package com.prilarex.cards.impl.games.spades;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardRemoveOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.PileRemoveOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

class CollectCardsAction implements CardAction
{
	public CollectCardsAction(UUID playerId)
	{

	}

	@Override
	public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException
	{
		SpadesGame spades = (SpadesGame)game;
		for (Player p : spades.getActivePlayers()) {
			// Loops over a copy, so removing piles does not act on the collection being iterated.
			for (TablePile tp : Lists.newArrayList(spades.getWinningPiles(p))) {
				// Each pile is emptied before the pile itself is removed.
				game.getOperationProcessor().performOperation(null, game, new CardRemoveOperation(tp, 0, tp.size()));
				game.getOperationProcessor().performOperation(null, game, new PileRemoveOperation(game.getTable(), tp, p.getId()));
			}
		}
		spades.asyncSetState(new ReadyToDealState(), 1000);
		return ActionResponse.NULL_RESPONSE;
	}

	@Override
	public String getName()
	{
		return "Collect Cards";
	}
}
