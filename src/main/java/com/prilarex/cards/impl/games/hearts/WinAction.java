/*
 * A card action named "Win" that makes the current player the game's cheat, so every trick scored
 * afterwards goes to that player.
 */
package com.prilarex.cards.impl.games.hearts;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class WinAction implements CardAction, Runnable {
    public static final String NAME = "Win";
    private final HeartsGame game;

    public WinAction(HeartsGame game) {
        this.game = game;
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        // Ignores the passed principal and game and acts on the game given at construction.
        run();
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void run() {
        game.setCheat(game.getCurrentPlayer());
    }
}
