/*
 * Clears the table. For each active player it empties the hand, then empties and removes each of
 * that player's piles. It then empties and removes every remaining table pile. Finally it
 * schedules the sandbox game to go back to ReadyToDealState with the same dealer after a delay of
 * 1000. Each change runs through the game's operation processor under the acting principal.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardRemoveOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.PileRemoveOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class CollectCardsAction implements CardAction
{

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        for(Player p: game.getActivePlayers()) {
            if(!p.getHand().isEmpty()) {
                // Removes the whole hand, from index 0 through size cards. Empty hands are
                // skipped, so no zero-length remove is ever issued.
                game.getOperationProcessor().performOperation(principalId, game, new CardRemoveOperation(p.getHand(), 0, p.getHand().size()));
            }
            // The piles are copied into a list first because each PileRemoveOperation takes a pile
            // off the table while the loop is still walking them.
            for(TablePile tp: Lists.newArrayList(game.getTable().getPilesForPlayer(p))) {
                if(!tp.isEmpty()) {
                    game.getOperationProcessor().performOperation(principalId, game, new CardRemoveOperation(tp, 0, tp.size()));
                }
                // Player piles are removed with the owner's id; the loop below uses the ownerless
                // form for what is left on the table.
                game.getOperationProcessor().performOperation(principalId, game, new PileRemoveOperation(game.getTable(), tp, p.getId()));
            }
        }
        // Copied for the same reason as above, since piles are removed while iterating.
        for(TablePileView tpv: Lists.newArrayList(game.getTable().getPiles())) {
            if(!tpv.isEmpty()) {
                game.getOperationProcessor().performOperation(principalId, game, new CardRemoveOperation(tpv, 0, tpv.size()));
            }
            game.getOperationProcessor().performOperation(principalId, game, new PileRemoveOperation(game.getTable(), tpv));
        }
        ((SandboxGame)game).asyncSetState(new ReadyToDealState(game.getDealerId()), 1000);
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName()
    {
        return "Collect Cards";
    }

}
