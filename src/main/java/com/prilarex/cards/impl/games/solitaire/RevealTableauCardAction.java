/*
 * Action that flips the top card of one fixed tableau pile face up or down. It does this by
 * sending a FlipTopCardOperation through the game's operation processor under the calling
 * principal.
 */
package com.prilarex.cards.impl.games.solitaire;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.FlipTopCardOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.UUID;

public class RevealTableauCardAction implements CardAction, Serializable {
    public static final String NAME = "Reveal Card";
    private static final long serialVersionUID = 1L;
    /**
     * The tableau pile is held directly and is serialized along with the action.
     */
    private final TableauPile tableau;

    public RevealTableauCardAction(TableauPile tableau) {
        this.tableau = tableau;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        // Each flip gets a new random operation id. The pile is identified by its id and current
        // sequence number as a string, and size() - 1 is the index of the top card.
        FlipTopCardOperation op = new FlipTopCardOperation(UUID.randomUUID(),
                Pair.of(tableau.getId(), tableau.getSeqNo().toString()),
                tableau.size() - 1,
                false);
        game.getOperationProcessor().performOperation(principalId, game, op);
        return ActionResponse.NULL_RESPONSE;
    }
}
