/*
 * Removes the pile or hand with the given id through a PileRemoveOperation, and is refused while
 * templateLock is true. A pile with an owner is removed under that owner's id; one without an
 * owner is removed in the ownerless form.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.OperationPermissionsException;
import com.prilarex.cards.api.games.PileRemoveOperation;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class DeletePileAction implements CardAction
{
    private final UUID pileId;
    public DeletePileAction(UUID pileId) {
        this.pileId = pileId;
    }
    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        // The lock is checked before the pile is looked up, so a locked game refuses even an
        // unknown id.
        if(Boolean.valueOf((Boolean)game.getSetting("templateLock"))) {
            throw new OperationPermissionsException();
        }
        Pile pile = game.getPileOrHand(pileId);
        final CardOperation op;
        // The owner decides which PileRemoveOperation form is built, matching how
        // CollectCardsAction removes player piles versus shared ones.
        if(pile.getOwner() != null) {
            op = new PileRemoveOperation(game.getTable(), pile, pile.getOwner().getId());
        } else {
            op = new PileRemoveOperation(game.getTable(), pile);
        }
        game.getOperationProcessor().performOperation(principalId, game, op);
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName()
    {
        return "delete";
    }

}
