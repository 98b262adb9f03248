package com.prilarex.cards.api;

import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.name.HasName;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public interface CardAction extends HasName {
    /**
     * Executes the action, modifying the game state and returning the response to be sent back to the player.
     *
     * The implementation should operate on the game contents directly (flipping cards, changing piles, setting
     * counters, etc) In cases where multiple operations are to be applied, the method should take care to ensure
     * consistency even in the event of failure in the middle.
     * @param playerId the id of the player who executed the action.
     * @param game the game to modify.
     * @return the response that should be delivered to the player.
     */
    public ActionResponse execute(UUID playerId, Game game) throws OperationRejectedException;
}
