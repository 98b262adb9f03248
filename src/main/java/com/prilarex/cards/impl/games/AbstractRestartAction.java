/*
 * Restarts a game in one action: it posts a sweep-table hint, empties every table pile and every
 * hand through the game's operation processor, then lets the subclass refill piles and move to the
 * next state. Subclasses supply the action name and nextState; resetPiles does nothing unless
 * overridden.
 */
package com.prilarex.cards.impl.games;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardRemoveOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Hand;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.websocket.api.ServerHintMessage;
import com.prilarex.utils.state.OperationProcessor;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public abstract class AbstractRestartAction implements CardAction {
    private final String name;

    public AbstractRestartAction(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        OperationProcessor<OperationTarget, Game> processor = game.getOperationProcessor();
        // Posted on the event bus before any removal operation runs.
        game.getEventBus().post(new ServerHintMessage(ServerHintMessage.Hint.SWEEP_TABLE));
        for (PileView p : game.getTable().getAllPiles()) {
            // Removing the range from 0 to size() empties the whole pile; for an empty pile the
            // range is empty.
            processor.performOperation(null, game, new CardRemoveOperation(p, 0, p.size()));
        }
        // Hands are cleared the same way, after all table piles.
        for (Hand hand : game.getHands()) {
            processor.performOperation(null, game, new CardRemoveOperation(hand, 0, hand.size()));
        }
        // The order matters: piles are refilled only once every card is cleared, and nextState
        // runs last so the new state sees the reset table.
        resetPiles(game);
        nextState(game);
        return ActionResponse.NULL_RESPONSE;
    }

    protected void resetPiles(Game game) throws OperationRejectedException {
    }

    protected abstract void nextState(Game game) throws OperationRejectedException;
}
