/*
 * Wraps a runnable so that a RuntimeException it throws is logged as a warning instead of
 * escaping, while errors still propagate. It can optionally record where it was created for
 * toString, and it serializes as the bare wrapped runnable.
 */
package com.prilarex.utils.executors;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * If a runnable throws exception, ScheduledExecutorService will cease executing
 * it. This extension to runnable logs exceptions and continues to execute forevermore.
 *
 */
public class LoggingRunnable implements Serializable, Runnable {
	private static final long serialVersionUID = 1L;
	private final Runnable runnable;
	private transient Throwable stackTrace;

	@Override
	public String toString() {
		if(stackTrace != null) {
			return "LoggingRunnable{" + runnable + ", trace = " + stackTrace + "}";
		} else {
			return "LoggingRunnable{" + runnable + "}";
		}
	}

	public LoggingRunnable(final Runnable runnable) {
		this(runnable, false);
	}

	public LoggingRunnable(final Runnable runnable, final boolean trace) {
		this.runnable = runnable;
		if (trace) {
			try {
				// Throwing and catching here records the constructing thread's stack trace so that
				// toString can show it.
				throw new Exception();
			} catch (final Exception e) {
				this.stackTrace = e;
			}
		}
	}

	/**
	 * Serialization writes the wrapped runnable in place of this wrapper, so reading it back
	 * yields the inner runnable without the logging.
	 */
	Object writeReplace() {
		return runnable;
	}

	@Override
	public void run() {
		try {
			runnable.run();
		} catch (final RuntimeException e) {
			Logger.getLogger(LoggingRunnable.class.getName()).log(Level.WARNING, "Uncaught exception during scheduled execution.", e);
		}
	}

}
