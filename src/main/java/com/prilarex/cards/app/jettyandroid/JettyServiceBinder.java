package com.prilarex.cards.app.jettyandroid;

import android.os.Binder;
import android.os.Bundle;

import java.util.UUID;

/**
 * A Binder allowing client processes to start and control the Jetty service.
 *
 */
public class JettyServiceBinder extends Binder {
    private final JettyService jetty;

    /**
     * The binder holds the service it was created for and forwards every call to it unchanged, so
     * clients in the same process act on that instance.
     */
    JettyServiceBinder(JettyService jetty) {
        this.jetty = jetty;
    }

    /**
     * Start the service with the given bundle.
     * @param bundle a {@link Bundle} containing the service configuration.
     */
    public void start(Bundle bundle) { jetty.start(bundle); }

    public void addListener(JettyServiceListener listener) {
        jetty.addListener(listener);
    }

    public void removeListener(JettyServiceListener listener) {
        jetty.removeListener(listener);
    }

    public void onSaveState(UUID gameId) { jetty.onSaveState(gameId); }

    public void onClearSaveState() { jetty.onClearSaveState(); }

    public void loadSavedGame() { jetty.loadSavedGame(); }
}
