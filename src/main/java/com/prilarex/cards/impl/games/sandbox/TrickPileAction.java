/*
 * Switches one table pile, looked up by id in the game, into trick-pile mode on behalf of the
 * calling principal.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class TrickPileAction implements CardAction {
    private final UUID pileId;

    public TrickPileAction(UUID pileId) {
        this.pileId = pileId;
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        OperationTarget target = game.getTarget(pileId);
        // Targets that are missing or are not sandbox table piles are ignored, and the action
        // still returns the empty response.
        if (target instanceof SandboxTablePile) {
            SandboxTablePile stp = (SandboxTablePile) target;
            stp.setTrickPileMode(principalId, game);
        }
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName() {
        return "orientation/trick";
    }
}
