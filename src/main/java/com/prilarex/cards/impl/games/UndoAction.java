/*
 * An action named "Undo" that asks the game's undo stack to reverse the acting player's pending
 * transaction.
 */
package com.prilarex.cards.impl.games;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class UndoAction implements CardAction {
    @Override
    public String getName() {
        return "Undo";
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        // A game without undo support ignores the request and still gets the empty response.
        if (game instanceof HasUndo) {
            ((HasUndo)game).getUndoStack().undo(principalId);
        }
        return ActionResponse.NULL_RESPONSE;
    }
}
