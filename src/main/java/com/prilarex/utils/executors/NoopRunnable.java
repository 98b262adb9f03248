package com.prilarex.utils.executors;

import java.io.Serializable;

/**
 * Simple marker class for a runnable which does nothing.
 *
 */
public class NoopRunnable implements Serializable, Runnable {
	/**
	 * Serializable so it can sit in a persisted executor queue.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public void run() {
		// noop
	}

	@Override
	public String toString() {
		return "Idle Command";
	}
}
