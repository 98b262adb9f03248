package com.prilarex.cards.impl.games.rummy;

import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Active while the cards are being dealt. Exited just before the first turn,
 * when the first player's pick-up state is entered; on exit the deal passes
 * to the next active player.
 *
 */
public class DealingState extends AbstractGameState<RummyGame> {

    private static final long serialVersionUID = 1L;

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        return null;
    }

    /**
     * Moves the deal to the active player after the current dealer, wrapping to the first active
     * player.
     */
    @Override
    protected void exit(RummyGame game) throws OperationRejectedException {
        Iterator<? extends Player> it = game.getActivePlayers().iterator();
        Player dealer = null;
        while (it.hasNext()) {
            if (game.getDealerId().equals(it.next().getId())) {
                if (it.hasNext()) {
                    dealer = it.next();
                } else {
                    dealer = game.getActivePlayers().iterator().next();
                }
                break;
            }
        }
        // If the current dealer is no longer active, the first active player deals; an empty
        // active list makes next() throw.
        if (dealer == null) {
            dealer = game.getActivePlayers().iterator().next();
        }
        game.setDealer(dealer.getId());
        super.exit(game);
    }
}
