/*
 * An action named "Go" that calls go on the PlayState it was built with, ignoring the principal
 * and game it is given, and returns the null response.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class GoAction implements CardAction {
    public static final String NAME = "Go";

    private final PlayState state;

    public GoAction(PlayState state) {
        this.state = state;
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        state.go();
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
