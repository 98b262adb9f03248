/*
 * Clears the table after a game has been dealt. execute takes a snapshot of the ids of all table
 * piles. A RemoveNextCard task then empties one pile per run and schedules itself again until
 * every id has been used.
 */
package com.prilarex.cards.impl.games.freecell;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardRemoveOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestartAction implements CardAction {
    private Game game;

    @Override
    public String getName() {
        return "Restart";
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        this.game = game;
        doRestart().run();
        return ActionResponse.NULL_RESPONSE;
    }

    private Runnable doRestart() {
        // The ids are copied into a new mutable list because run consumes it with remove(0).
        return new RemoveNextCard(game, Lists.newArrayList(Iterables.transform(game.getTable().getPiles(), Uuids.getId)));
    }

    private static class RemoveNextCard implements Serializable, Runnable {
        private static final long serialVersionUID = 1L;
        private final Game game;
        private final List<UUID> pileIds;

        public RemoveNextCard(Game game, List<UUID> uuids) {
            this.game = game;
            this.pileIds = uuids;
        }

        @Override
        public void run() {
            // An empty id list ends the chain. Empty piles are skipped but still schedule the next
            // step, so there is one run per pile whether or not it had cards.
            if (!pileIds.isEmpty()) {
                Pile pile = game.getPileOrHand(pileIds.remove(0));
                if (!pile.isEmpty()) {
                    CardRemoveOperation op = new CardRemoveOperation(pile, 0, pile.size());
                    try {
                        game.getOperationProcessor().performOperation(null, game, op);
                    } catch (OperationRejectedException ex) {
                        // A rejected removal is logged and the chain continues with the next pile.
                        Logger.getLogger(RestartAction.class.getName()).log(Level.SEVERE, "Unable to collect pile during restart.", ex);
                    }
                }
                game.schedule(this, 60);
            }
        }
    }
}
