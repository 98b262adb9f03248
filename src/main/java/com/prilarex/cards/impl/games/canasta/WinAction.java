/*
 * Ends a Canasta game as a win for the human players: each active non-AI player's partnership has
 * 1500 added to its MATCH_TOTAL stat, and then the game is put into GameEndState.
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Partnership;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class WinAction implements CardAction
{
    public static final String NAME = "Win";

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException
    {
        // Points go to the partnership once per human player, so a partnership holding two human
        // players gains 3000.
        for (Player p : game.getActivePlayers())
        {
            if (!p.isAIPlayer())
            {
                // Iterables.find throws NoSuchElementException when no PartnerDTO carries this
                // player's id, which ends the action before the end state is set.
                PartnerDTO partner = Iterables.find(game.getPartners(), Predicates.compose(Predicates.equalTo(p.getId()), PartnerDTO.getPlayerId));
                Partnership partnership = game.getPartnership(partner.getName());
                // give 1500 points to each human player's partnership.
                partnership.setStat(null, game, "MATCH_TOTAL", partnership.getStat("MATCH_TOTAL") + 1500);
            }
        }
        ((CanastaGame)game).setState(new GameEndState(((CanastaGame)game), false));
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName()
    {
        return NAME;
    }
}
