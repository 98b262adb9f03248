/*
 * Entering this state clears the cut card off the table: the cut pile is emptied, the pile itself
 * is removed, and then the game moves on to ReadyToDealState.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.CardRemoveOperation;
import com.prilarex.cards.api.games.PileRemoveOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;

public class CleanUpAfterCutState extends AbstractGameState<CribbageGame>
{
    private static final long serialVersionUID = 1L;

    @Override
    protected void enter(CribbageGame game) throws OperationRejectedException
    {
        super.enter(game);

        // Assumes a pile with CUT_ID is on the table; removing the whole range 0 to size leaves
        // the pile empty before PileRemoveOperation runs.
        TablePileView tablePile = game.getTable().getPile(CribbageGame.CUT_ID);
        game.getOperationProcessor().performOperation(null, game, new CardRemoveOperation(tablePile, 0, tablePile.size()));
        game.getOperationProcessor().performOperation(null, game, new PileRemoveOperation(game.getTable(), tablePile));

        game.asyncSetState(new ReadyToDealState(), 0);

    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player)
    {
        // Empty, so no player can act while the cut is being cleared away.
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player)
    {
        return null;
    }

}
