/*
 * Empties a player's hand onto the discard pile in a single transfer; RummyGame offers it only in
 * cheat mode.
 */
package com.prilarex.cards.impl.games.rummy;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Hand;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class WinAction implements CardAction {
    public static final String NAME = "Win";

    /**
     * The hand emptied is this player's, not necessarily the caller's.
     */
    private final UUID playerId;

    public WinAction(UUID playerId) {
        this.playerId = playerId;
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        Hand hand = game.getPlayer(playerId).getHand();
        // An empty hand is left alone. Otherwise every card goes to index discard.size(), after
        // the current discards.
        if (hand.size() > 0) {
            TablePileView discard = game.getTable().getPile("Discard");
            game.getOperationProcessor().performOperation(null, game, new CardTransferOperation(hand.expressionFor(0, hand.size()), discard, discard.size(), false, true));
        }

        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
