package com.prilarex.cards.app.jettyandroid;

import com.prilarex.cards.server.SavedGameInfo;

/**
 * No-op JettyServiceListener; subclasses override only the callbacks they need.
 */
public class JettyServiceAdapter implements JettyServiceListener {
    @Override
    public void onStarted() {

    }

    @Override
    public void onSavedGameLoaded(SavedGameInfo savedGame) {
        // client should explicitly implement this method
    }

    @Override
    public void onStartFailed(Throwable t) {
        // client should explicitly implement this method
    }

    @Override
    public void onStopped() {
        // client should explicitly implement this method
    }
}
