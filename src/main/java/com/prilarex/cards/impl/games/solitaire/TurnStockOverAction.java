/*
 * Deals from the Stock pile onto the top of the Discard pile as a single CardTransferOperation. In
 * three-card mode up to three cards move, with true as the transfer's fourth argument; otherwise
 * only the top card moves, with false. An empty stock does nothing, and the action always returns
 * the null response.
 */
package com.prilarex.cards.impl.games.solitaire;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Table;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.UUID;

class TurnStockOverAction implements CardAction, Serializable
{
    public static final String NAME = "Deal from Stock";
    
	private static final long serialVersionUID = 1L;

	public TurnStockOverAction()
	{

	}

	@Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException
    {
        Table table = game.getTable();
        TablePile stock = table.getPile("Stock");
        if (!stock.isEmpty()) {
            TablePile discard = table.getPile("Discard");
			CardTransferOperation op;
			// Example: a stock of 5 gives the range [2, 5), so three cards move; a stock of 2
			// gives max(0, -1) = 0 and the range [0, 2).
			if (game.getSetting(SolitaireGame.SETTING_DEAL_3_CARDS).booleanValue()) {
				op = new CardTransferOperation(UUID.randomUUID(), stock.expressionFor(Math.max(0, stock.size() - 3), stock.size()),
						Pair.of(discard.getId(), discard.getSeqNo().toString()),
						discard.size(), true, false);
			} else {
				    // Single-card mode moves only the top card, the range [size - 1, size).
				    op = new CardTransferOperation(UUID.randomUUID(), stock.expressionFor(stock.size() - 1, stock.size()),
		                Pair.of(discard.getId(), discard.getSeqNo().toString()),
		                discard.size(), false, false);
			}
            game.getOperationProcessor().performOperation(principalId, game, op);
        }
        return ActionResponse.NULL_RESPONSE;
    }

}
