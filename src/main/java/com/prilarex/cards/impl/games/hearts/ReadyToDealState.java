/*
 * Waits for the dealer to start a hand. On entry it gives the turn to the dealer and announces
 * whose deal it is. Only the dealer is offered the Deal action, and an AI dealer runs it at once;
 * everyone else is told who deals.
 */
package com.prilarex.cards.impl.games.hearts;

import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGame;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class ReadyToDealState extends AbstractGameState<HeartsGame> {
    private static final long serialVersionUID = 1L;

    private final HeartsGame game;

    public ReadyToDealState(final HeartsGame game) {
        this.game = game;
    }


    @Override
    protected void enter(final HeartsGame game) throws OperationRejectedException {
        super.enter(game);
        // An existing dealer id is kept, and only a game with no dealer yet falls back to the
        // first player in active-player order.
        if (game.getDealerId() == null) {
            game.setDealerId(game.getActivePlayers().iterator().next().getId());
        }
        game.setCurrentTurn(game.getDealerId());
        game.broadcastMessage(Resources.getString("Hearts.itIsPlayersTurnToDeal", getDealer().getName()));
    }

    @Override
    protected void doAIActions(final HeartsGame game) throws OperationException {
        final Player dealer = game.getPlayer(game.getDealerId());
        if (dealer.isAIPlayer()) {
            // Runs the same Deal action that a human dealer would pick from getActions.
            game.execute(dealer.getId(), game.createAction(dealer, "Deal"));
        }
    }

    @Override
    public List<? extends CardActionInfo> getActions(final Player player) {
        // Non-dealers get an empty list, so only the dealer can start the deal.
        return player.getId().equals(game.getDealerId()) ? Arrays.asList(AbstractGame.ACTION_DEAL) : Collections.<CardActionInfo>emptyList();
    }

    @Override
    public String getWhatNext(final Player player) {
        final String text;
        if (player.getId().equals(game.getDealerId())) {
            text = Resources.getString("Hearts.yourTurnToRedeal");
        } else {
            final Player dealer = getDealer();
            text = Resources.getString("Hearts.itIsPlayersTurnToDeal", dealer.getName());
        }
        return text;
    }

    private Player getDealer() {
        return game.getPlayer(game.getDealerId());
    }
}
