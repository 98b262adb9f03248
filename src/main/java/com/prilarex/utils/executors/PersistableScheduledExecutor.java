/*
 * Single-threaded scheduled executor whose pending one-shot tasks can be saved to and restored
 * from object streams. decorateTask wraps every scheduled task in a ScheduledTask, which flags the
 * executor thread while it runs and keeps the original command. serialize and deserialize each
 * hand their work to the executor as a task and wait for it, so the queue is read or filled only
 * between task runs. Each saved task carries its remaining delay, and on reading it is rescheduled
 * with that delay counted from the moment it is read back.
 */
package com.prilarex.utils.executors;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A serializable and deserializable ScheduledExecutor. Its pending tasks are written to
 * and read from object streams on the executor's own thread so that no race conditions exist.
 * The end of the persisted queue is marked by a task without a wrapped command.
 *
 */
public class PersistableScheduledExecutor extends ScheduledThreadPoolExecutor {
	private static final Logger log = Logger.getLogger(PersistableScheduledExecutor.class.getName());
	private boolean serializing = false;

	public PersistableScheduledExecutor() {
		// One thread means tasks run strictly one after another, so a serialize or deserialize
		// task never overlaps another task.
		super(1);
	}

	public boolean isSerializing() {
		return serializing;
	}

	public void serialize(final ObjectOutputStream oos) throws IOException {
		// The thread-local flag is static in ScheduledTask, so it is true inside a task of any
		// PersistableScheduledExecutor, not only this one.
		if (!ScheduledTask.isInExecutionThread()) {
			try {
				submit(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						serialize(oos);
						return null;
					}
				}).get();
			} catch (final InterruptedException e) {
				// On interrupt the flag is restored and the method returns without waiting, so the
				// stream may be partly written or untouched.
				Thread.currentThread().interrupt();
			} catch (final ExecutionException ex) {
				// An IOException from the stream reaches the caller unchanged; any other cause is
				// rethrown wrapped in a RuntimeException.
				Throwables.propagateIfInstanceOf(ex.getCause(), IOException.class);
				throw Throwables.propagate(ex);
			}
		} else {
			if (isSerializable()) {
				// Transient tasks are skipped; the running serialize task is not among them
				// because it was taken off the queue to run.
				for (final ScheduledTask<?> st : getScheduledFutureQueue()) {
					if (!st.isTransient()) {
						oos.writeObject(st.toPersisted());
					}
				}
				oos.writeObject(new PersistedScheduledTask());
			} else {
				throw new IllegalStateException("Some items in the current execution queue are not serializable");
			}
		}
	}

	public void deserialize(final ObjectInputStream ois) throws IOException {
		if (!ScheduledTask.isInExecutionThread()) {
			try {
				submit(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						while (true) {
							final PersistedScheduledTask persistedTask = (PersistedScheduledTask) ois.readObject();
							// Reading stops at the first entry with no wrapped task; if the stream
							// ends before that, readObject throws and the caller receives an
							// IOException.
							if (persistedTask.getWrappedTask() == null) {
								return null;
							} else if (persistedTask.getWrappedTask() instanceof Runnable) {
								schedule((Runnable) persistedTask.getWrappedTask(), persistedTask.getDelayMs(), TimeUnit.MILLISECONDS);
							} else {
								assert persistedTask.getWrappedTask() instanceof Callable;
								schedule((Callable<?>) persistedTask.getWrappedTask(), persistedTask.getDelayMs(), TimeUnit.MILLISECONDS);
							}
						}
					}
				}).get();
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (final ExecutionException ex) {
				Throwables.propagateIfInstanceOf(ex.getCause(), IOException.class);
				throw Throwables.propagate(ex);
			}
		}
	}

	@Override
	protected <V> RunnableScheduledFuture<V> decorateTask(Callable<V> task, RunnableScheduledFuture<V> wrapped) {
		return new ScheduledTask<V>(task, wrapped);
	}

	@Override
	protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> wrapped) {
		return new ScheduledTask<V>(runnable, wrapped);
	}

	boolean isSerializable() {
		boolean serializable = true;
		for (final ScheduledTask<?> sf : getScheduledFutureQueue()) {
			// A task fails the check when it is periodic, or when it is neither serializable nor
			// transient; the scan logs the first failure and stops there.
			if (!sf.isSerializable() && !sf.isTransient() || sf.isPeriodic()) {
				log.log(Level.WARNING, "Object {0} is not serializable.", sf);
				serializable = false;
				break;
			}

		}
		return serializable;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private BlockingQueue<ScheduledTask<?>> getScheduledFutureQueue() {
		// The cast holds because both decorateTask overrides put a ScheduledTask around every task
		// this executor queues.
		return (BlockingQueue) super.getQueue();
	}

	public static boolean isInExecutorThread() {
		return ScheduledTask.isInExecutionThread();
	}

}
