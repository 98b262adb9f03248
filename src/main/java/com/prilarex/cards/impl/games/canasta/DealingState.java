/*
 * Game state held while DealAction is running. It offers no actions and no next-step text to
 * anyone. On entry it sets each active player's hand to unrevealed, with no principal, so the
 * cards dealt into the hands stay hidden.
 */
package com.prilarex.cards.impl.games.canasta;

import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;

public class DealingState extends AbstractGameState<CanastaGame>
{
    private static final long serialVersionUID = 1L;

    @Override
    public List<? extends CardActionInfo> getActions(Player player)
    {
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player)
    {
        return null;
    }
    
    @Override
    protected void enter(CanastaGame game) throws OperationRejectedException
    {
        super.enter(game);
        // Make sure player hands are hidden
        for (Player p: game.getActivePlayers())
        {
            p.getHand().setRevealed(null, game, false);
        }
    }
}
