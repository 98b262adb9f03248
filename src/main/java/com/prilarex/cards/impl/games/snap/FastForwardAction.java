/*
 * Speeds a snap game along by playing ten rounds of default pile actions: in each round every
 * player's own pile is asked for the action open to that player, and any action found is run with
 * no principal.
 */
package com.prilarex.cards.impl.games.snap;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class FastForwardAction implements CardAction {
    public static final String NAME = "FF >>";
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        SnapGame snapGame = (SnapGame) game;
        SnapTable snapTable = (SnapTable) game.getTable();
        // Actions are fetched inside the loop because each move can change them; with three
        // players this runs at most thirty actions.
        for (int i = 0; i < 10; i++) {
            for (Player p : game.getContext().getPlayers()) {
                Pile pile = snapTable.getPlayerPile(p);
                CardAction pileAction = game.getPileAction(pile, p);
                if (pileAction != null) pileAction.execute(null, game);
            }
        }
        return ActionResponse.NULL_RESPONSE;
    }
}
