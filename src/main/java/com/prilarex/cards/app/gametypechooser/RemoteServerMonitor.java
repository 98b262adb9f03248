package com.prilarex.cards.app.gametypechooser;

import android.content.Context;
import android.os.Handler;

/**
 * Only purpose is to periodically trigger a rescan of the servers in a remote network. This doesn't actually monitor the list
 */
public class RemoteServerMonitor implements Runnable {
    private static final int POLL_INTERVAL_MS = 5000;
    private final MonitorHook monitorHook;
    private final Handler handler;
    /**
     * Starts as true, but nothing is posted until start() is called.
     */
    private boolean running = true;

    public RemoteServerMonitor(Context context, MonitorHook monitorHook) {
        this.monitorHook = monitorHook;
        // The handler uses the main looper, so rescanRemotes always runs on the main thread.
        handler = new Handler(context.getMainLooper());
    }

    @Override
    public void run() {
        if (running) {
            monitorHook.rescanRemotes();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    }

    public void start() {
        running = true;
        handler.removeCallbacks(this);
        handler.postDelayed(this, POLL_INTERVAL_MS);
    }

    public void stop() {
        // Cancels no pending post. The already-queued run sees false and stops the chain.
        running = false;
    }

    public interface MonitorHook {
        void rescanRemotes();
    }
}
