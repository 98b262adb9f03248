/*
 * Restart action named "Restart" whose nextState hook returns the solitaire state to START and
 * zeroes the "_HAND" and "MOVES_MADE" stats.
 */
package com.prilarex.cards.impl.games.solitaire;

import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.impl.games.AbstractRestartAction;

class RestartAction extends AbstractRestartAction {
    private static final long serialVersionUID = 1L;

    public RestartAction() {
        super("Restart");
    }

    @Override
    public void nextState(Game game) {
        SolitaireGame solitaire = (SolitaireGame) game;
        solitaire.getSolitaireState().setState(SolitaireState.State.START);
        // Adding the negative of the current value resets the stat to zero. For example, a _HAND
        // of 40 gets -40.
        solitaire.getPlayer().increaseStat(null, game, "_HAND", -solitaire.getPlayer().getStat("_HAND"));
        solitaire.getPlayer().increaseStat(null, game, "MOVES_MADE", -solitaire.getPlayer().getStat("MOVES_MADE"));
    }
}
