/*
 * Deals one shuffled standard pack one card at a time, going left around the table from the player
 * left of the dealer and appending each card to the recipient's hand. The player who would receive
 * the next card then gets the turn and becomes the new dealer. Human hands are sorted, and bidding
 * is scheduled after 3000 ms. Example with four players and 52 cards: each gets 13, the last card
 * goes to the dealer, and the deal passes to the dealer's left.
 */
package com.prilarex.cards.impl.games.spades;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardAddOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.StandardDeckOrder;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

class DealAction implements CardAction
{

	public DealAction()
	{

	}

	@Override
	public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException
	{
		Pack<PlayingCard> pack = game.createPack(1, new StandardDeckOrder());
		pack.shuffle();
		PlayerRelativePosition leftOf = PlayerRelativePosition.LEFT;
		Player dealer = game.getPlayer(game.getDealerId());
		Player recipient = leftOf.playerRelativeTo(game, dealer);
		// Deals until the pack is empty, so an uneven count leaves some hands one card longer.
		while (!pack.isEmpty()) {
			game.getOperationProcessor().performOperation(null, game,
					new CardAddOperation(recipient.getHand(), recipient.getHand().size(), pack.deal(), true));
			recipient = leftOf.playerRelativeTo(game, recipient);
		}
		for (Player p : game.getActivePlayers()) {
			p.setMyTurn(game, p.getId().equals(recipient.getId()));
			// Sorting runs with a null principal and only for human players.
			if (!p.isAIPlayer()) {
				// Sort cards on behalf of human player.
				game.createAction(p, "Sort").execute(null, game);
			}
		}
		((SpadesGame)game).setDealerId(recipient.getId());
		((SpadesGame)game).asyncSetState(new BiddingState(), 3000);
		return ActionResponse.NULL_RESPONSE;
	}

	@Override
	public String getName()
	{
		return "Deal";
	}
}
