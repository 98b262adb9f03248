/*
 * Serializable record of one pending task: the task object and its remaining delay in
 * milliseconds. A null task marks the end of a saved queue.
 */
package com.prilarex.utils.executors;

import java.io.Serializable;

public class PersistedScheduledTask implements Serializable {
	private static final long serialVersionUID = 1L;

	private Serializable wrappedTask;
	private long delayMs;

	public Serializable getWrappedTask() {
		return wrappedTask;
	}

	public void setWrappedTask(final Serializable wrappedTask) {
		this.wrappedTask = wrappedTask;
	}

	public long getDelayMs() {
		return delayMs;
	}

	public void setDelayMs(final long delayMs) {
		this.delayMs = delayMs;
	}

}
