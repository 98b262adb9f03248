/*
 * Serves both as the thread factory and as the periodic task of the idle reaper. Each run compares
 * every hosted game's last activity time with the timeout and reaps the games that have been idle
 * too long.
 */
package com.prilarex.cards.server.keepalive;

import com.prilarex.cards.server.CardServer;
import com.prilarex.cards.server.HostedGame;

import java.util.Date;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

class KeepAliveThread implements Runnable, ThreadFactory {
    private static final Logger log = Logger.getLogger(KeepAliveThread.class.getName());

    private final ClassLoader cl;
    private final long idleTimeoutMs;

    public KeepAliveThread(ClassLoader cl, long idleTimeoutMs) {
        this.cl = cl;
        this.idleTimeoutMs = idleTimeoutMs;
    }
    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "Game idle reaper");
        // The thread gets the web application's class loader as its context loader and is a
        // daemon, so it does not keep the JVM alive.
        t.setContextClassLoader(cl);
        t.setDaemon(true);
        return t;
    }

    @Override
    public void run() {
        log.log(Level.INFO, "Idle reaper checking for idle games.");
        // RuntimeException is caught inside the run so the periodic schedule continues, because an
        // exception escaping a scheduleAtFixedRate task cancels every later run.
        try {
            long now = new Date().getTime();
            for (HostedGame game : CardServer.get(null).getAllHostedGames()) {
                GameKeepAlive keepAlive = game.getGameKeepAlive();
                // A game is reaped only when strictly past the timeout. For example, with a 300000
                // ms timeout at now=1000000, a last activity at 699999 is reaped and one at
                // exactly 700000 is kept.
                if (now-idleTimeoutMs > keepAlive.getLastActivityTimestamp()) {
                    log.log(Level.INFO, "Game {0} reaped due to idle timeout expiry.", game.getId());
                    keepAlive.reap();
                }
            }
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Reaper failed due to uncaught exception.", e);
        }
    }
}
