/*
 * The three submit methods wrap the task in a FutureTask, append it to a FIFO queue and submit a
 * shared drain runnable to the wrapped executor. The drain runs at most one queued task while it
 * holds a one-permit semaphore, then resubmits itself. execute and the invoke methods are
 * forwarded unchanged to the wrapped executor and bypass this ordering.
 */
package com.prilarex.utils.executors;

import com.google.common.util.concurrent.ForwardingExecutorService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Execute submitted tasks one at a time, in the order in which they were
 * submitted, on the threads of the wrapped executor.
 */
public class SerializingExecutor extends ForwardingExecutorService {
	private final static Logger log = Logger.getLogger(SerializingExecutor.class.getName());
	private final BlockingQueue<FutureTask<?>> queue = new LinkedBlockingQueue<FutureTask<?>>();
	/**
	 * Single permit: a drain that cannot acquire it returns at once and leaves the holder to
	 * resubmit.
	 */
	private final Semaphore lock = new Semaphore(1);

	private final Runnable fetchTaskAndExecute = new Runnable() {

		@Override
		public void run() {
			FutureTask<?> task = null;
			// Example: three quick submits start three drains; one takes the permit and runs task
			// one, any drain that finds the permit taken returns, and the winner's resubmission
			// picks up task two.
			if (lock.tryAcquire()) {
				try {
					task = queue.poll();
					if (task != null) {
						// FutureTask.run records the task's exception in its future, so a failing
						// task does not stop the drain.
						task.run();
					}
				} catch(final RuntimeException e) {
					log.log(Level.WARNING, "Uncaught exception.", e);
					throw e;
				} finally {
					lock.release();
					// Resubmitting only after a task ran or while tasks remain stops the loop once the queue is empty.
					if (task != null || !queue.isEmpty()) {
						executor.submit(this);
					}
				}
			}
		}
	};

	private final ExecutorService executor;

	public SerializingExecutor(final ExecutorService executor) {
		this.executor = executor;
	}

	@Override
	protected ExecutorService delegate() {
		return executor;
	}

	@Override
	public <T> Future<T> submit(final Runnable task, final T result) {
		final FutureTask<T> future = new FutureTask<T>(task, result);
		queue.add(future);
		executor.submit(fetchTaskAndExecute);
		return future;
	}

	@Override
	public Future<?> submit(final Runnable task) {
		final FutureTask<?> future = new FutureTask<Void>(task, null);
		queue.add(future);
		executor.submit(fetchTaskAndExecute);
		return future;
	}

	@Override
	public <T> Future<T> submit(final Callable<T> task) {
		final FutureTask<T> future = new FutureTask<T>(task);
		queue.add(future);
		executor.submit(fetchTaskAndExecute);
		return future;
	}
}
