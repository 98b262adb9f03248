package com.prilarex.utils.executors;

/**
 * <p>Marker interface for Runnables which are queued internally by implementing classes, where the
 * normal behaviour of such a queue to run all tasks begun may not be desireable.</p>
 *
 * <p>As a guide, use this for internal callbacks, and avoid using it for persistent service-type actions.</p>
 */
public interface TransientRunnable extends Runnable {
}
