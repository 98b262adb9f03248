/*
 * Action that starts a Hearts deal by putting the game into DealingState. Its name "Deal" is the
 * key HeartsGame.createAction maps to it.
 */
package com.prilarex.cards.impl.games.hearts;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

class DealAction implements CardAction {
    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        HeartsGame heartsGame = (HeartsGame) game;
        heartsGame.setState(new DealingState());
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName() {
        return "Deal";
    }
}
