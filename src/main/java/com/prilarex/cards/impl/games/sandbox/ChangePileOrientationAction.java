/*
 * Changes a table pile's orientation through a PileOrientationChangeOperation run by the game's
 * operation processor, and is refused while templateLock is true. When the pile is a sandbox trick
 * pile, its card orientation is then reset to vertical. The display name is whatever the caller
 * supplied.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.OperationPermissionsException;
import com.prilarex.cards.api.games.PileOrientationChangeOperation;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class ChangePileOrientationAction implements CardAction {
    private final UUID pileId;
    private final String name;
    private final PileOrientation orientation;

    public ChangePileOrientationAction(UUID pileId, String name, PileOrientation orientation) {
        this.pileId = pileId;
        this.name = name;
        this.orientation = orientation;
    }
    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        if(Boolean.valueOf((Boolean)game.getSetting("templateLock"))) {
            throw new OperationPermissionsException();
        }
        TablePileView pile = game.getTable().getPile(pileId);
        // Trick status is read before the change, so the follow-up reset depends on the pile as it
        // was. A non-sandbox pile counts as not a trick pile, which is what lets the later cast to
        // SandboxTablePile go through.
        boolean isTrickPile = pile instanceof SandboxTablePile ? ((SandboxTablePile) pile).isTrickPile() : false;
        // If the processor rejects this change, the exception propagates and the card-orientation
        // reset is never reached.
        game.getOperationProcessor().performOperation(principalId, game, new PileOrientationChangeOperation(pile, orientation, false));
        if(isTrickPile) {
            ((SandboxTablePile) pile).setCardOrientation(principalId, game, CardOrientation.VERTICAL);
        }
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName() {
        return name;
    }
}
