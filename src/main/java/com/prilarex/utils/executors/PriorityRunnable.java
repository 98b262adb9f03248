/*
 * Queue entry that pairs a command with its priority and its posting sequence number.
 */
package com.prilarex.utils.executors;

public class PriorityRunnable implements Comparable<PriorityRunnable>, Runnable {

	private final Runnable runnable;
	private final int priority;
	private final int seqNo;

	public PriorityRunnable(final Runnable runnable, final int priority, final int seqNo) {
		this.runnable = runnable;
		this.priority = priority;
		this.seqNo = seqNo;
	}

	@Override
	public void run() {
		runnable.run();
	}

	@Override
	public int compareTo(final PriorityRunnable o) {
		// Lower priority sorts first, then lower sequence number: (1, seq 7) against (1, seq 3)
		// gives 4, so seq 3 comes first.
		return priority != o.priority ? priority - o.priority : seqNo - o.seqNo;
	}

	@Override
	public String toString() {
		return "PriorityRunnable{" + "runnable=" + runnable + ", priority=" + priority + ", seqNo=" + seqNo + "}";
	}

}
