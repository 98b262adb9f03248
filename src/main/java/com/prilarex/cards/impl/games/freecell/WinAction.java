/*
 * Drains every FreeCell tableau column straight into the foundations, filling them one after
 * another up to 13 cards each, with no suit or rank checks in this code. Each move goes through
 * the game's operation processor as a card transfer with no principal.
 */
package com.prilarex.cards.impl.games.freecell;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class WinAction implements CardAction {
    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        FreecellGame freecell = (FreecellGame) game;
        // Index of the foundation being filled. It only moves forward, so a foundation that is
        // full is never visited again.
        int i = 0;
        TablePileView foundation = freecell.getTable().getPile(FreecellTable.PILE_FOUNDATIONS.get(i));
        for (String pileName: FreecellTable.PILE_TABLEAUS) {
            TablePileView tpv = freecell.getTable().getPile(pileName);
            while (!tpv.isEmpty()) {
                // a foundation is full once it holds all 13 ranks
                while (foundation.size() == 13) {
                    foundation = freecell.getTable().getPile(FreecellTable.PILE_FOUNDATIONS.get(++i));
                }
                // Moves as many top cards as the current foundation still has room for. A 7-card
                // column meeting a foundation that holds 10 moves 3 cards, and the loop then turns
                // to the next foundation for the other 4.
                int nCards = Math.min(tpv.size(), 13 - foundation.size());
                if (nCards > 0) {
                    freecell.getOperationProcessor().performOperation(null, game, new CardTransferOperation(tpv.expressionFor(tpv.size() - nCards, tpv.size()), foundation, foundation.size(), false, false));
                }
            }
        }
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName() {
        return FreecellGame.ACTION_WIN.getName();
    }
}
