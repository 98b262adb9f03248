/*
 * Defines the action that turns over the top card of a player's face-down pile by moving it onto
 * that player's snap pile through the game's operation processor. The snap pile is found from the
 * source pile's owner, and when the transfer reaches that snap pile, SnapPile's listener advances
 * the turn.
 */
package com.prilarex.cards.impl.games.snap;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.impl.PileView;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

class TurnTopCardOverAction implements CardAction
{
    public static final String NAME = "Reveal card";
    /**
     * The pile whose top card is moved; its owner picks the destination snap pile.
     */
    private final Pile pile;

    public TurnTopCardOverAction(Pile pile)
    {
        this.pile = pile;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        Pile sourcePile = pile;
        SnapGame snapGame = (SnapGame) game;
        SnapTable snapTable = snapGame.getTable();
        PileView destPile = snapTable.getSnapPile(sourcePile.getOwner());

        // The source range from size()-1 to size() selects only the top card, and destination
        // index destPile.size() puts it on top of the snap pile; the destination's sequence number
        // ties the move to the pile's current contents.
        CardTransferOperation op = new CardTransferOperation(UUID.randomUUID(),
                sourcePile.expressionFor(sourcePile.size() - 1, sourcePile.size()),
                Pair.of(destPile.getId(), destPile.getSeqNo().toString()), destPile.size(),
                false, false);
        game.getOperationProcessor().performOperation(principalId, game, op);

        // The card move itself is the result, so no further response data is returned.
        return ActionResponse.NULL_RESPONSE;
    }
}
