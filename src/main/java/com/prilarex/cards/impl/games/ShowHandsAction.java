/*
 * An action named "Reveal" that submits one reveal operation per active player through the game's
 * operation processor and then returns the empty response.
 */
package com.prilarex.cards.impl.games;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.RevealHandOperation;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class ShowHandsAction implements CardAction {
    public static final String NAME = "Reveal";

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        // reveal everybody's cards
        for (Player player: game.getActivePlayers()) {
            // The null principal leaves the reveal unattributed, so UndoStack never opens an undo
            // for it. If any reveal is rejected, the exception propagates and the remaining
            // players' hands are not revealed.
            game.getOperationProcessor().performOperation(null, game, new RevealHandOperation(player.getHand(), false));
        }

        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
