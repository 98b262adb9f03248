/*
 * Plays out the rest of a hand automatically for the cheat "Win" action and credits every trick to
 * one player. The class is both the action and the game state: execute schedules this object as
 * the next state, and entering that state does the work. Afterwards it schedules hand scoring
 * using the bids captured when the action was created.
 */
package com.prilarex.cards.impl.games.spades;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WinAction extends AbstractGameState<SpadesGame> implements CardAction {
    public static final String NAME = "Win";
    private static final long serialVersionUID = 1L;
    /**
     * Bids are passed on unchanged to ScoringHandState once every hand is empty.
     */
    private final Map<UUID, Integer> bidsByPlayer;

    public WinAction(UUID playerId, Map<UUID,Integer> bidsByPlayer) {
        this.bidsByPlayer = bidsByPlayer;
    }

    @Override
    protected void enter(SpadesGame game) throws OperationRejectedException {
        super.enter(game);
        Player player = game.getCurrentPlayer();
        // The winner is fixed as whoever is current when the state is entered, and stays that
        // player for every remaining trick.
        Player winner = game.getCurrentPlayer();

        // Stops when the first player's hand is empty.
        while (!player.getHand().isEmpty()) {
            // Tops the trick up to four cards, taking the top card from each hand in turn and
            // moving left around the table; cards already in the trick count toward the four.
            while (game.getTrickPile().size() < 4) {
                game.getOperationProcessor().performOperation(player.getId(), game, new CardTransferOperation(player.getHand().expressionFor(0, 1), game.getTrickPile(), game.getTrickPile().size(), false, true));
                player = PlayerRelativePosition.LEFT.playerRelativeTo(game, player);
            }
            game.collectWinningTrick(winner);
        }

        game.asyncSetState(new ScoringHandState(bidsByPlayer), 1000);
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        SpadesGame spades = (SpadesGame) game;
        // Does no card play directly; the work happens when enter runs after the scheduled delay
        // of 1000.
        spades.asyncSetState(this, 1000);
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        // Offers no actions while the automatic play runs.
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        return null;
    }
}
