/*
 * Action that moves a Hearts game into CollectingCardsState. The player given to the constructor
 * is not kept, and the name "Collect Cards" is the key HeartsGame.createAction maps to this class.
 */
package com.prilarex.cards.impl.games.hearts;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

class CollectCardsAction implements CardAction {
    public CollectCardsAction(Player player) {
        // nothing
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        ((HeartsGame)game).setState(new CollectingCardsState());
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName() {
        return "Collect Cards";
    }
}
