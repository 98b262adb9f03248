/*
 * Short-lived Hearts state that clears the table between deals. On entry it empties every table
 * pile, then empties and removes each active player's winnings pile, and then hands over to
 * ReadyToDealState. It offers no actions and no hint text.
 */
package com.prilarex.cards.impl.games.hearts;

import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.CardRemoveOperation;
import com.prilarex.cards.api.games.PileRemoveOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class CollectingCardsState extends AbstractGameState<HeartsGame> {
    private static final long serialVersionUID = 1L;

    public CollectingCardsState() {}

    @Override
    protected void enter(HeartsGame game) throws OperationRejectedException {
        super.enter(game);
        // A rejected operation is logged and skips the rest of the clean-up, but the switch to
        // ReadyToDealState below still happens.
        try {
            for (TablePileView pile: game.getTable().getAllPiles()) {
                game.getOperationProcessor().performOperation(null, game, new CardRemoveOperation(pile, 0, pile.size()));
            }
            for (Player player: game.getActivePlayers()) {
                // Each winnings pile is emptied first, and PileRemoveOperation then takes it off
                // the table for that player.
                TablePileView pile = game.getOrCreateWinningPile(player);
                game.getOperationProcessor().performOperation(null, game, new CardRemoveOperation(pile, 0, pile.size()));
                game.getOperationProcessor().performOperation(null, game, new PileRemoveOperation(game.getTable(), pile, player.getId()));
            }
        } catch (OperationRejectedException ex) {
            Logger.getLogger(CollectingCardsState.class.getName()).log(Level.WARNING, "Unable to collect cards", ex);
        }
        game.setState(new ReadyToDealState(game));
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        return null;
    }
}
