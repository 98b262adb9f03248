/*
 * Declares one hook, resetGame, for games that can be reset.
 */
package com.prilarex.cards.impl.games;

public interface ResettableGame {
    void resetGame();
}
