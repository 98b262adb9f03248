/*
 * Deals a shuffled pack onto the eight tableaus one card per run, in turn, and schedules itself
 * again after each card until the pack is empty. execute shuffles the pack and stores the game
 * before the first run. The constructor uses its game argument only to create the pack.
 */
package com.prilarex.cards.impl.games.freecell;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardAddOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.StandardDeckOrder;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class DealAction implements CardAction, Serializable, Runnable {
    private static final long serialVersionUID = 1L;
    private Game game;
    /**
     * Counts the cards dealt so far, and i modulo 8 picks the tableau. Card 0 and card 8 go to
     * Tableau 1, and card 9 goes to Tableau 2.
     */
    private int i = 0;
    private final Pack<PlayingCard> pack;

    public DealAction(Game game) {
        pack = game.createPack(1, new StandardDeckOrder());
    }

    @Override
    public String getName() {
        return "Deal";
    }
    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        pack.shuffle();
        this.game = game;
        run();
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public void run() {
        if (!pack.isEmpty()) {
            Card card = pack.deal();
            TablePileView tableau = game.getTable().getPile(FreecellTable.PILE_TABLEAUS.get(i % FreecellTable.PILE_TABLEAUS.size()));
            i++;
            Operation<OperationTarget, Game> op = new CardAddOperation(tableau, tableau.size(), card, false);
            try {
                // The card placement is attributed to the first player in the game context.
                Player player = game.getContext().getPlayers().iterator().next();
                game.getOperationProcessor().performOperation(player.getId(), game, op);
            } catch (OperationRejectedException ex) {
                Logger.getLogger(DealAction.class.getName()).log(Level.WARNING, "Unable to deal card.", ex);
            }
            // Rescheduled even when the add was rejected, so one failed card does not stop the
            // rest of the deal.
            game.schedule(this, 60);
        }
    }
}
