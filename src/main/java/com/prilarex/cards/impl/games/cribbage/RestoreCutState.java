/*
 * One step of the cribbage state machine that has no player choices. When it runs, it moves every
 * card on the discard pile onto the cut pile, then hands control to CleanUpAfterCutState. All of
 * its work is in doAIActions. While it is the current state, no player has actions and there is no
 * prompt.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.utils.state.OperationException;

import java.util.Collections;
import java.util.List;

/**
 * After the cut has been shown, puts the cut cards back on the cut pile and moves on to the clean
 * up, which takes the cut pile off the table before the deal.
 */
public class RestoreCutState extends AbstractGameState<CribbageGame>
{
    private static final long serialVersionUID = 1L;

    /**
     * @param previousTurnUp the turn-up of the previous round, or null; it lies on the discard pile
     *            and goes back with the cut cards.
     */
    public RestoreCutState(PlayingCard previousTurnUp)
    {
    }

    /**
     * Runs after the delay given with this state, so the cut stays on show until then.
     */
    @Override
    protected void doAIActions(CribbageGame game) throws OperationException
    {
        // Calls the base behaviour before touching any piles, so whatever AbstractGameState does
        // there happens first.
        super.doAIActions(game);
        TablePileView cutPile = game.getTable().getPile(CribbageGame.CUT_ID);
        DelegatingPile discard = game.getDiscard();
        // Skips the transfer when the discard pile is empty, so no operation with an empty range
        // is sent.
        if (discard.size() > 0)
        {
            // The range 0 to size covers the whole discard pile. Using cutPile.size() as the
            // target index adds the cards after those already on the cut pile. If this throws
            // OperationException, the state change below never happens.
            game.getOperationProcessor().performOperation(null, game,
                    new CardTransferOperation(discard.expressionFor(0, discard.size()), cutPile, cutPile.size(), false, true));
        }
        // Runs whether or not any cards moved, with no delay, so the clean up always follows this
        // state.
        game.asyncSetState(new CleanUpAfterCutState(), 0);
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player)
    {
        // An empty list, so no player can act while the cut is being put back.
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player)
    {
        // No prompt is shown to any player during this state.
        return null;
    }
}
