/*
 * Deals one shuffled pack. Cards go one at a time to the front of each hand in turn, starting left
 * of the dealer, until the next player due a card already holds six. The rest of the pack then
 * goes to the discard pile, and a CribbageGame switches to FormCribState.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardAddOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.StandardDeckOrder;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class DealAction implements CardAction {
    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        final Pack<PlayingCard> pack = game.createPack(1, new StandardDeckOrder());
        pack.shuffle();
        // Deal
        Player p = PlayerRelativePosition.LEFT.playerRelativeTo(game, game.getPlayer(game.getDealerId()));
        // The check is on the player about to receive a card. With empty starting hands the deal
        // ends when the first player comes round holding six; for two players that is twelve
        // cards.
        while (p.getHand().size() < 6) {
            game.getOperationProcessor().performOperation(null, game, new CardAddOperation(p.getHand(), 0, pack.deal(), false));
            p = PlayerRelativePosition.LEFT.playerRelativeTo(game, p);
        }
        final TablePileView discard = game.getTable().getPile(CribbageGame.DISCARD_ID);
        // Every card left in the pack is removed and placed at the front of the discard pile.
        game.getOperationProcessor().performOperation(null, game, new CardAddOperation(discard, 0, pack.remove(0, pack.size()), true, true));
        // Any other game keeps its current state after the deal.
        if (game instanceof CribbageGame)
            ((CribbageGame)game).setState(new FormCribState());
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName() {
        return "Deal";
    }
}
