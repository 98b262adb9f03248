/*
 * Orders commands by priority before handing them to a delegate executor. Each post adds a
 * PriorityRunnable to a priority queue and submits this executor to the delegate once. Each
 * delegate run then takes the current head, so the command run is the best one queued at that
 * moment and not necessarily the one just posted.
 */
package com.prilarex.utils.executors;

import com.google.common.collect.Iterables;

import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PriorityExecutor implements Runnable, Executor {

	public final static int DEFAULT_PRIORITY = 0;

	private static final Logger log = Logger.getLogger(PriorityExecutor.class.getName());

	private final PriorityBlockingQueue<PriorityRunnable> commands;

	private final Executor delegate;

	/**
	 * Increasing sequence numbers break priority ties, so commands of equal priority run in
	 * posting order.
	 */
	private final AtomicInteger seqNo = new AtomicInteger();

	/**
	 * Counts posts minus runs and is used only in log output.
	 */
	private final AtomicInteger pendingCommands = new AtomicInteger();

	public PriorityExecutor(final Executor delegate) {
		this.delegate = delegate;
		this.commands = new PriorityBlockingQueue<PriorityRunnable>();
	}

	@Override
	public void execute(final Runnable command) {
		postCommand(command, DEFAULT_PRIORITY);
	}

	@Override
	public void run() {
		// Lower priority values come off first: posting A at 5 and then B at 0 before the delegate
		// runs makes the first run execute B.
		final Runnable command = commands.poll();
		log.log(Level.FINER, "Executing command {0}, pending count = {1}", new Object[] { command, pendingCommands.decrementAndGet() });
		if (command != null) {
			command.run();
		}
	}

	public void postCommand(final Runnable command, final int priority) {
		final int pendingCount = pendingCommands.incrementAndGet();
		log.log(Level.FINER, "Posted command {0} at priority {1}", new Object[] { command, priority, pendingCount });
		commands.add(new PriorityRunnable(command, priority, seqNo.incrementAndGet()));
		delegate.execute(this);
	}

	@Override
	public String toString() {
		return "PriorityExecutor{" + "commands=" + Iterables.toString(commands) +  "}";
	}

}
