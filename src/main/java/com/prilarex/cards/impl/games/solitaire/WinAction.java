/*
 * Marks the solitaire game's player as the winner and returns the null response without touching
 * any pile.
 */
package com.prilarex.cards.impl.games.solitaire;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

class WinAction implements CardAction
{
    public static final String NAME = "Win";
    
    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException
    {
        // The cast throws ClassCastException for any game that is not a SolitaireGame.
        SolitaireGame solitaire = (SolitaireGame)game;
        solitaire.getPlayer().win(game);
        return ActionResponse.NULL_RESPONSE;
    }

}
