package com.prilarex.cards.impl.games.solitaire;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.UUID;

/**
 * 
 * CardAction to turn over the discard pile when stock is empty.
 *
 */
public class TurnOverDiscardAction implements CardAction, Serializable
{
    public static final String NAME = "Turn over Discards";

	private static final long serialVersionUID = 1L;

	@Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException
    {
    	TablePile discard = game.getTable().getPile("Discard");
    	TablePile stock = game.getTable().getPile("Stock");
    	Boolean deal3Cards = (Boolean)game.getSetting(SolitaireGame.SETTING_DEAL_3_CARDS);
    	// Without deal-3 this fires only when stock is empty and discard is not; with deal-3 it
    	// also fires whenever stock has fewer than 3 cards, even with cards still in stock.
    	if (!discard.isEmpty() && stock.isEmpty() || deal3Cards && stock.size() < 3) {
    		// Perform the entire move in one operation.  This allows us to revert it properly on an undo.
			CardTransferOperation op = new CardTransferOperation(UUID.randomUUID(), discard.expressionFor(0, discard.size()),
    				Pair.of(stock.getId(), stock.getSeqNo().toString()),
    				0, true, false);
			game.getOperationProcessor().performOperation(principalId, game, op);

			// Only single-card dealing is penalised.
			if (!deal3Cards) {
				// Penalty of 100 points if the entire discard is turned over.
				Player player = game.getActivePlayers().iterator().next();
				// The penalty is capped at the current score, so the score stops at zero: with 40
				// points it drops by 40, not 100.
				player.increaseStat(null, game, "_HAND", Math.max(-player.getStat("_HAND"), -100));
			}
    	}
        return ActionResponse.NULL_RESPONSE;
    }

}
