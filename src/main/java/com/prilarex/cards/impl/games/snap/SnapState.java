/*
 * Holds whose turn it is, plus a flag for whether a snap has happened during that turn. Equality
 * and hashing use only the current player, so SnapGame.setState treats two states for the same
 * player as no change.
 */
package com.prilarex.cards.impl.games.snap;

import com.google.common.base.Objects;
import com.prilarex.cards.api.games.Player;

import java.io.Serializable;

public class SnapState implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Not part of equals or hashCode, so two states that differ only in this flag still compare
     * equal.
     */
    private boolean snappedThisTurn;
    private Player currentPlayer;

    public SnapState(Player currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    Player getCurrentPlayer() {
        return currentPlayer;
    }

    boolean isSnappedThisTurn() {
        return snappedThisTurn;
    }

    void setSnappedThisTurn(boolean snappedThisTurn) {
        this.snappedThisTurn = snappedThisTurn;
    }
    @Override
    public int hashCode()
    {
        // Agrees with equals by hashing only the current player, plus a fixed offset.
        return Objects.hashCode(currentPlayer) + 205;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        if(obj != null && getClass() == obj.getClass())
        {
            SnapState other = (SnapState) obj;
            if(Objects.equal(currentPlayer, other.currentPlayer))
                result = true;
        }
        return result;
    }
}
