/*
 * Sets the card orientation of one sandbox table pile for the acting principal. It is refused
 * while the game's templateLock setting is true, and its name tells which orientation it applies,
 * with null meaning untidy.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.OperationPermissionsException;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class CardOrientationAction implements CardAction
{
    private final CardOrientation orientation;
    private final UUID pileId;

    public CardOrientationAction(CardOrientation orientation, UUID pileId) {
        this.orientation = orientation;
        this.pileId = pileId;
    }
    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        // With templateLock true the action is refused with a permissions exception before any
        // pile is looked up.
        if(Boolean.valueOf((Boolean)game.getSetting("templateLock"))) {
            throw new OperationPermissionsException();
        }
        TablePileView pile = game.getTable().getPile(pileId);
        // A pile that isn't a SandboxTablePile, or an id with no pile (instanceof is false for
        // null), is passed over without error, and the action still returns the null response.
        if(pile instanceof SandboxTablePile) {
            SandboxTablePile sandboxPile = (SandboxTablePile) pile;
            sandboxPile.setCardOrientation(principalId, game, orientation);
        }
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName()
    {
        // A null orientation gives the untidy name, HORIZONTAL gives landscape, and any other
        // value gives portrait.
        return orientation == null ?
                "cardorientation_untidy" :
                orientation == CardOrientation.HORIZONTAL ?
                        "cardorientation_landscape" :
                        "cardorientation_portrait";
    }

}
