package com.prilarex.cards.impl.games.cribbage;

import java.util.UUID;

/**
 * Raised when a score increase reaches a win; callers catch it to record the win.
 */
public class WinException extends Exception {
    private static final long serialVersionUID = 1L;
    public final UUID winningPlayerId;
    /**
     * Construct a new WinException.
     * @param winnerId id of the winning player
     */
    WinException(UUID winnerId) {

        this.winningPlayerId = winnerId;
    }

}
