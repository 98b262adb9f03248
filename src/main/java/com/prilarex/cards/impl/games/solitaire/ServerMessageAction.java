/*
 * Debug-style action named "MSG" that broadcasts the fixed text "Test message" to the game and
 * returns the null response, ignoring the principal.
 */
package com.prilarex.cards.impl.games.solitaire;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class ServerMessageAction implements CardAction
{
    public static final String NAME = "MSG";

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException
    {
        game.broadcastMessage("Test message");
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName()
    {
        return NAME;
    }
}
