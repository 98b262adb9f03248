/*
 * Moves cards to the foundations one at a time until no move remains. Each run picks the
 * lowest-ranked top card among the free cells and tableaus, finds a foundation for its suit, moves
 * that single card and schedules itself again. The game field is only set by execute, so run
 * depends on execute having been called first. A rejected move is logged and ends the chain,
 * because nothing is rescheduled in that case.
 */
package com.prilarex.cards.impl.games.freecell;

import com.google.common.collect.Iterables;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoCompleteAction implements CardAction, Serializable, Runnable {
    private static final long serialVersionUID = 1L;
    private Game game;

    @Override
    public String getName() {
        return "AutoComplete";
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        this.game = game;
        run();
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public void run() {
        Pile lowestPile = null;
        PlayingCard lowestCard = null;
        for (TablePileView pile : Iterables.transform(Iterables.concat(FreecellTable.PILE_FREE_CELLS, FreecellTable.PILE_TABLEAUS), game.getTable().getPile)) {
            // Strict less-than keeps the first pile found when ranks tie. For example, tops of 3♥
            // in a free cell and 2♠ on a tableau select 2♠.
            if (!pile.isEmpty() && (lowestPile == null || ((PlayingCard) pile.getTopCard()).getRank().ordinal() < lowestCard.getRank().ordinal())) {
                lowestPile = pile;
                lowestCard = (PlayingCard) pile.getTopCard();
            }
        }
        if (lowestPile != null && lowestCard != null) {
            Suit targetSuit = lowestCard.getSuit();
            TablePileView targetPile = null;
            for (TablePileView foundation : Iterables.transform(FreecellTable.PILE_FOUNDATIONS, game.getTable().getPile)) {
                // A foundation whose top card already has the target suit overrides any earlier
                // choice. Failing that, the first empty foundation is taken.
                if (!foundation.isEmpty() && ((PlayingCard) foundation.getTopCard()).getSuit() == targetSuit || (targetPile == null && foundation.isEmpty())) {
                    targetPile = foundation;
                }
            }
            assert targetPile != null;
            // The source range size-1 to size selects only the top card, which is placed at the
            // end of the target pile.
            CardTransferOperation op = new CardTransferOperation(lowestPile.expressionFor(lowestPile.size() - 1, lowestPile.size()), targetPile, targetPile.size(), false, true);
            try {
                game.getOperationProcessor().performOperation(null, game, op);
                // After each successful move the action schedules itself again, so the chain ends
                // only when no pile has a card or a move is rejected.
                game.schedule(this, 60);
            } catch (OperationRejectedException ex) {
                Logger.getLogger(AutoCompleteAction.class.getName()).log(Level.WARNING, "Unable to perform autocomplete move", ex);
            }
        }
    }
}
