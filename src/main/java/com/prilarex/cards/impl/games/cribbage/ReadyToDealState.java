/*
 * Waits for the dealer to deal: entering the state gives the turn to the dealer, only the dealer
 * is offered the deal action, and an AI dealer deals at once. The game is stored on enter, since
 * getActions and getWhatNext read it.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReadyToDealState extends AbstractGameState<CribbageGame> {
    private static final long serialVersionUID = 1L;
    private transient CribbageGame game;

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        return game.getDealerId().equals(player.getId())
                ? Arrays.<CardActionInfo>asList(CribbageGame.ACTION_DEAL)
                : Collections.<CardActionInfo>emptyList();
    }

    @Override
    protected void enter(CribbageGame game) throws OperationRejectedException {
        this.game = game;
        super.enter(game);
        // Makes the dealer the current player, which getWhatNext relies on to tell the dealer
        // apart from the others.
        game.setCurrentTurn(game.getDealerId());
    }

    @Override
    protected void doAIActions(CribbageGame game) throws OperationException {
        super.doAIActions(game);
        // Only the dealer is checked, because no other player has an action in this state.
        Player dealer = game.getPlayer(game.getDealerId());
        if(dealer.isAIPlayer())
            game.createAction(dealer, "Deal").execute(dealer.getId(), game);
    }

    @Override
    public String getWhatNext(Player player) {
        return game.getCurrentPlayer().equals(player) ?
                Resources.getString("Generic.yourTurnToDeal") :
                Resources.getString("Generic.playerXTurnToDeal", game.getCurrentPlayer().getName());
    }
}
