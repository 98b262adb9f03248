/*
 * Adds changing the revealed flag on behalf of a principal within a game, which may be rejected.
 */
package com.prilarex.cards.api.games;

import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public interface MutableHand extends Hand {
    void setRevealed(UUID principalId, Game game, boolean revealed) throws OperationRejectedException;
}
