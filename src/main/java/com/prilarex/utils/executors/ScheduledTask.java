/*
 * Wraps each future created by PersistableScheduledExecutor, forwarding the Future and Delayed
 * methods to the executor's own task while keeping the original Runnable or Callable. run sets a
 * static thread-local flag for its duration, and the executor checks that flag to tell whether it
 * is already on its worker thread. The kept object decides whether a task can be saved or is
 * skipped, and it supplies the payload for toPersisted.
 */
package com.prilarex.utils.executors;

import com.google.common.base.Throwables;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

class ScheduledTask<T> implements RunnableScheduledFuture<T> {
	/**
	 * Static, so the flag is shared by every executor using this class; it is set only while some
	 * ScheduledTask.run is on the stack.
	 */
	private static final ThreadLocal<Boolean> inExecutionThread = new ThreadLocal<Boolean>();
	private final Object wrapped;
	private final transient RunnableScheduledFuture<T> delegate;

	public ScheduledTask(final Callable<T> wrapped, final RunnableScheduledFuture<T> delegate) {
		this.wrapped = wrapped;
		this.delegate = delegate;
	}

	public ScheduledTask(final Runnable wrapped, final RunnableScheduledFuture<T> delegate) {
		this.wrapped = wrapped;
		this.delegate = delegate;
	}

	static boolean isInExecutionThread() {
		return Boolean.TRUE.equals(inExecutionThread.get());
	}

	@Override
	public boolean isPeriodic() {
		return delegate.isPeriodic();
	}

	@Override
	public void run() {
		try {
			inExecutionThread.set(true);
			delegate.run();
		} catch (final Exception ex) {
			Logger.getLogger(ScheduledTask.class.getName()).log(Level.WARNING, "ScheduledTask threw exception", ex);
			// Checked exceptions leave wrapped in a RuntimeException; runtime exceptions are
			// rethrown as they are.
			throw Throwables.propagate(ex);
		} finally {
			// remove, rather than set(false), leaves no entry behind on pooled threads.
			inExecutionThread.remove();
		}
	}

	@Override
	public boolean cancel(final boolean mayInterruptIfRunning) {
		return delegate.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return delegate.isCancelled();
	}

	@Override
	public boolean isDone() {
		return delegate.isDone();
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		return delegate.get();
	}

	@Override
	public T get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return delegate.get(timeout, unit);
	}

	@Override
	public long getDelay(final TimeUnit unit) {
		return delegate.getDelay(unit);
	}

	@Override
	public int compareTo(final Delayed o) {
		// Unwrapping lets the delegate compare itself with another executor task directly rather
		// than with a wrapper of a different type.
		final Delayed delayed = o instanceof ScheduledTask ? ((ScheduledTask<?>) o).delegate : o;
		return delegate.compareTo(delayed);
	}

	public boolean isSerializable() {
		return wrapped instanceof Serializable;
	}

	public boolean isTransient() {
		return wrapped instanceof TransientRunnable;
	}

	PersistedScheduledTask toPersisted() {
		final PersistedScheduledTask dto = new PersistedScheduledTask();
		// The delay is the time left at the moment of saving and can already be negative for an
		// overdue task.
		dto.setDelayMs(delegate.getDelay(TimeUnit.MILLISECONDS));
		// The cast throws ClassCastException for a task that is not serializable, so callers check
		// isSerializable first.
		dto.setWrappedTask((Serializable) wrapped);
		return dto;
	}

	@Override
	public String toString() {
		return "ScheduledTask{" + "wrapped=" + wrapped + "}";
	}

}
