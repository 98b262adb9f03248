/*
 * Implements every GameContextListener callback as a no-op, so a subclass overrides only the
 * events it handles; being abstract, it cannot be instantiated directly.
 */
package com.prilarex.cards.app.lobby;

public abstract class GameContextAdapter implements GameContextListener {
    @Override
    public void onAttached(GameContext context) {
        // default do nothing
    }

    @Override
    public void onDetached(GameContext context) {

    }

    @Override
    public void onGameJoined(boolean rejoin, Throwable error) {

    }

    @Override
    public void onGameStarted() {

    }

    @Override
    public void onGameFinished() {

    }

    @Override
    public void onKicked() {

    }
}
