/*
 * Sets a table pile's face policy (either, face down or face up) for a player, then has the game
 * refresh player actions. It is refused while templateLock is true, or when the pile has an owner
 * other than that player. Its name is a policy path built from the policy.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.OperationPermissionsException;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

class PilePolicyAction implements CardAction {
    private final UUID playerId;
    private final UUID pileId;
    private final PileView.Policy policy;

    public PilePolicyAction(UUID playerId, UUID pileId, PileView.Policy policy) {
        this.playerId = playerId;
        this.pileId = pileId;
        this.policy = policy;
    }
    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        TablePileView pile = game.getTable().getPile(pileId);
        if(Boolean.valueOf((Boolean)game.getSetting("templateLock"))) {
            throw new OperationPermissionsException();
        }
        // Ownerless piles can be changed by anyone; an owned pile only when playerId, not
        // principalId, matches the owner.
        if(pile.getOwner() != null && !pile.getOwner().getId().equals(playerId)) {
            throw new OperationPermissionsException();
        }
        pile.setPolicy(principalId, game, policy, false);
        // Refreshes actions so each player's offered actions reflect the new policy.
        game.refreshPlayerActions();
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName()
    {
        final String s;
        // Each known policy maps to its own path; any other value throws IllegalStateException.
        switch(policy) {
            case EITHER:
                s = "policy/either";
                break;
            case FACE_DOWN:
                s = "policy/face_down";
                break;
            case FACE_UP:
                s = "policy/face_up";
                break;
            default:
                throw new IllegalStateException();
        }
        return s;
    }

}
