package com.prilarex.cards.app.jettyandroid;

import com.prilarex.cards.server.SavedGameInfo;

/**
 * A listener interface for observing service state changes.
 *
 */
public interface JettyServiceListener {
    /**
     * Event fired when the service has started up successfully.
     */
    public void onStarted();

    /**
     * Event fired when the service fails to start.
     * @param unableToStart the exception causing the fault.
     */
    public void onStartFailed(Throwable unableToStart);

    /**
     * Event fired when the service stops.
     */
    public void onStopped();

    /**
     * Event fired when a saved game is available
     * @param savedGame the saved game information.
     */
    public void onSavedGameLoaded(SavedGameInfo savedGame);
}
