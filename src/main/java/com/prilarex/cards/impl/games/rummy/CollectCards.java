/*
 * A restart action taken by the dealer between hands. It resets the rummy table's piles, then
 * moves the game to ReadyToDealState with the same dealer. Both hooks cast the game to RummyGame,
 * so the action assumes it runs inside a rummy game.
 */
package com.prilarex.cards.impl.games.rummy;

import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractRestartAction;
import com.prilarex.utils.state.OperationRejectedException;

public class CollectCards extends AbstractRestartAction {
    private static final long serialVersionUID = 1L;
    /**
     * The dealer is passed on to ReadyToDealState, so the same player deals the next hand.
     */
    private final Player dealer;

    public CollectCards(Player dealer) {
        super("Collect Cards");
        this.dealer = dealer;
    }


    @Override
    protected void resetPiles(Game game) throws OperationRejectedException {
        ((RummyGame)game).getTable().reset();
    }

    @Override
    protected void nextState(Game game) throws OperationRejectedException {
        ((RummyGame)game).setState(new ReadyToDealState(dealer));
    }
}
