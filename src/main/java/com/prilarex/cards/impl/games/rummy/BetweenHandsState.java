/*
 * The state between rummy hands, in which only the recorded dealer may collect the cards to start
 * the next hand. On entry the turn flag goes to the dealer and is cleared for every other active
 * player. doAIActions tells everyone whose deal it is. If that player is computer-controlled, it
 * schedules a task that issues the collect-cards action through the game's normal execute path.
 */
package com.prilarex.cards.impl.games.rummy;

import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class BetweenHandsState extends AbstractGameState<RummyGame> {
    private static final long serialVersionUID = 1L;
    /**
     * Only the dealer's id is kept, so each check compares ids rather than Player objects.
     */
    private final UUID dealerId;


    public BetweenHandsState(Player dealer) {
        this.dealerId = dealer.getId();
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        // A player who is not the dealer gets an empty list, so only the dealer is offered the
        // collect-cards action.
        return (this.dealerId.equals(player.getId())) ? Arrays.asList(RummyGame.ACTION_COLLECT_CARDS) : Collections.EMPTY_LIST;
    }

    @Override
    public String getWhatNext(Player player) {
        return player.getId().equals(dealerId) ? Resources.getString("Rummy.yourTurnToRedeal") : Resources.getString("Rummy.otherPlayerToRedeal");
    }

    @Override
    protected void doAIActions(RummyGame game) throws OperationException {
        // The dealer is looked up again from the game by id, so the Player used is the game's
        // current one.
        Player dealer = game.getPlayer(dealerId);
        game.broadcastMessage(Resources.getString("Rummy.itIsPlayersTurnToDeal", game.getPlayer(dealerId).getName()));
        if (dealer.isAIPlayer()) {
            // The delay passed to schedule is 3000. The task keeps its own reference to the game
            // and the dealer.
            game.schedule(new DoAIActions(game, dealer), 3000);
        }
    }

    @Override
    protected void enter(RummyGame game) throws OperationRejectedException {
        super.enter(game);
        for (Player p: game.getActivePlayers()) {
            // True only for the dealer, so every other active player's turn flag is cleared.
            p.setMyTurn(game, p.getId().equals(dealerId));
        }
    }

    private static class DoAIActions implements Serializable, Runnable {
        private static final long serialVersionUID = 1L;
        private final RummyGame game;
        private final Player dealer;

        public DoAIActions(RummyGame game, Player dealer) {
            this.game = game;
            this.dealer = dealer;
        }


        @Override
        public void run() {
            try {
                // Runs the collect-cards action as if the dealer had chosen it, so it goes through
                // the same execute checks as a human request. A rejection is only logged and is
                // not retried.
                game.execute(dealer.getId(), game.createAction(dealer, RummyGame.ACTION_COLLECT_CARDS.getName()));
            } catch (OperationRejectedException ex) {
                Logger.getLogger(BetweenHandsState.class.getName()).log(Level.WARNING, "Unable to restart game", ex);
            }
        }
    }
}
