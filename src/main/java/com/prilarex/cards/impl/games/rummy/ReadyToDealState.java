/*
 * Holds a Rummy game in the waiting-to-deal phase. On entry it gives the turn to the dealer, makes
 * every active player's hand private and, for fixed-deal matches, announces which deal comes next.
 * Only the dealer is offered the Deal action. An AI dealer instead gets a delayed task that builds
 * and executes the same Deal action through the game.
 */
package com.prilarex.cards.impl.games.rummy;

import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.impl.games.SinglePlayerGame;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class ReadyToDealState extends AbstractGameState<RummyGame> {
    private static final long serialVersionUID = 1L;
    /**
     * Set at construction; it decides who gets the turn, the Deal action and the prompt text.
     */
    private final Player dealer;

    ReadyToDealState(Player dealer) {
        this.dealer = dealer;
    }

    @Override
    protected void enter(RummyGame game) throws OperationRejectedException {
        super.enter(game);

        game.setCurrentTurn(dealer.getId());

        for (Player p: game.getActivePlayers()) {
            p.getHand().setPrivate(true);
        }

        // Announce the deal number
        if (game.getContext().getMatchType() == MatchType.FIXED_DEALS) {
            // Deals played counts completed deals, so the next one is one higher: with 2 played
            // and a threshold of 5 the message reads deal 3 of 5.
            int maxDeals = game.getContext().getMatchThreshold();
            int currentDeal = game.getContext().getDealsPlayed() + 1;
            game.broadcastMessage(Resources.getString("Game.dealXOfY", currentDeal, maxDeals));
        }
    }

    @Override
    protected void doAIActions(RummyGame game) throws OperationException {
        if (dealer.isAIPlayer()) {
            // The deal runs later as a separate task. Only the dealer's id is passed, so the
            // player is looked up afresh when the task fires.
            game.schedule(new DoAIAction(game, dealer.getId()), 3000);
        }
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        // Any player other than the dealer gets an empty action list.
        return player.equals(dealer)
                ? Arrays.<CardActionInfo>asList(SinglePlayerGame.ACTION_DEAL)
                : Collections.<CardActionInfo>emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        return dealer.equals(player)
                ? Resources.getString("Rummy.yourTurnToRedeal")
                : Resources.getString("Rummy.otherPlayerToRedeal", dealer.getName());
    }

    /**
     * Deferred AI deal task. A rejected deal is logged at warning level and otherwise ignored,
     * which leaves the game in this state.
     */
    private static class DoAIAction implements Serializable, Runnable {
        private static final long serialVersionUID = 1L;
        private final RummyGame game;
        private final UUID dealerId;

        public DoAIAction(RummyGame game, UUID dealerId) {
            this.game = game;
            this.dealerId = dealerId;
        }


        @Override
        public void run() {
            try {
                Player dealer = game.getPlayer(dealerId);
                game.execute(dealerId, game.createAction(dealer, RummyGame.ACTION_DEAL.getName()));
            } catch (OperationRejectedException ex) {
                Logger.getLogger(ReadyToDealState.class.getName()).log(Level.WARNING, "AI Player unable to deal cards", ex);
            }
        }
    }
}
