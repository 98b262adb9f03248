/*
 * Holds a Spades hand between deals until the dealer deals. On entry it gives the turn to the
 * dealer, resets each active player's HUD1_VALUE to 0 and clears HUD1_THRESHOLD. While it is
 * current, only the dealer is offered the Deal action, and an AI dealer deals automatically.
 */
package com.prilarex.cards.impl.games.spades;

import com.google.common.base.Objects;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGame;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;

/**
 * <p>Spades game state for when the players are ready to begin dealing a new hand.</p>
 */
class ReadyToDealState extends AbstractGameState<SpadesGame> {
    private static final long serialVersionUID = 1L;

    /**
     * Set in enter; getActions and getWhatNext read it, so they need enter to have run.
     */
    private transient SpadesGame game;

    public ReadyToDealState() {
    }

    @Override
    protected void doAIActions(SpadesGame game) throws OperationException {
        super.doAIActions(game);
        Player dealer = game.getPlayer(game.getDealerId());
        // Only while still current: a human dealer may have dealt already, passing the deal on.
        if (dealer.isAIPlayer() && game.getState() == this) {
            // The Deal action is created for the dealer and executed in the dealer's name.
            game.execute(dealer.getId(),
                    game.createAction(dealer, "Deal"));
        }
    }

    @Override
    protected void enter(SpadesGame game) throws OperationRejectedException {
        super.enter(game);
        game.setCurrentTurn(game.getDealerId());
        // HUD1_VALUE holds the per-player trick count during play, so it starts the new hand at
        // zero.
        for (Player p : game.getActivePlayers()) {
            p.setStat(null, game, "HUD1_VALUE", 0);
            p.clearStat(null, game, "HUD1_THRESHOLD");
        }
        this.game = game;
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        // Compares the context's effective player for the viewer with the dealer id, while
        // getWhatNext compares the viewer's own id.
        return Objects.equal(game.getContext().getEffectivePlayer(player).getId(), game.getDealerId()) ?
                Collections.singletonList(AbstractGame.ACTION_DEAL) :
                Collections.<CardActionInfo>emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        return Objects.equal(player.getId(), game.getDealerId()) ?
                Resources.getString("Generic.yourTurnToDeal") :
                Resources.getString("Generic.playerXTurnToDeal", game.getPlayer(game.getDealerId()).getName());
    }
}
