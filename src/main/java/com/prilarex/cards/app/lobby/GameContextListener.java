/*
 * Callbacks for a game context: attach, detach, join with a rejoin flag and error, start, finish
 * and kick.
 */
package com.prilarex.cards.app.lobby;

public interface GameContextListener {
    void onAttached(GameContext context);

    void onDetached(GameContext context);

    void onGameJoined(boolean rejoin, Throwable error);

    void onGameStarted();

    void onGameFinished();

    void onKicked();
}
