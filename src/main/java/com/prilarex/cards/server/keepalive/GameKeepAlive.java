package com.prilarex.cards.server.keepalive;

/**
 * Tracks activity on a hosted game so that idle games can be reaped.
 */
public interface GameKeepAlive {
    /**
     * Get the last timestamp when the game was handled.
     *
     * @return system time in milliseconds when the latest activity happened.
     */
    long getLastActivityTimestamp();
    /**
     * Records activity now, so the value returned by getLastActivityTimestamp moves forward.
     */
    void keepGameAlive();
    /**
     * Called by the reaper once the game has been idle past the timeout.
     */
    void reap();
}
