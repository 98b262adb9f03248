/*
 * Thread pool whose core size is set to maxPoolSize, so new threads start, up to that many, before
 * any task waits in the queue. corePoolSize only decides how many threads start up front.
 */
package com.prilarex.utils.executors;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadsFirstThreadPoolExecutor extends ThreadPoolExecutor {

	private volatile boolean shuttingDown = false;
	private final Queue<Runnable> workQueue;
	private RejectedExecutionHandler rejectionHandler;

	public ThreadsFirstThreadPoolExecutor(final int corePoolSize, final int maxPoolSize, final long keepAliveTime, final TimeUnit timeUnit,
			final BlockingQueue<Runnable> aWorkQueue, final ThreadFactory threadFactory) {
		super(maxPoolSize, maxPoolSize, keepAliveTime, timeUnit, aWorkQueue, threadFactory);
		this.workQueue = aWorkQueue;
		this.rejectionHandler = super.getRejectedExecutionHandler();
		// Threads may time out only with a positive keep-alive, because ThreadPoolExecutor rejects
		// core timeout when the keep-alive is zero.
		this.allowCoreThreadTimeOut(keepAliveTime > 0);
		// prestartCoreThread starts nothing once all core threads exist, so a corePoolSize above
		// maxPoolSize starts only maxPoolSize threads.
		for (int i = 0;i < corePoolSize;i++) {
			this.prestartCoreThread();
		}
	}

	public ThreadsFirstThreadPoolExecutor(final int corePoolSize, final int maxPoolSize, final long keepAliveTime, final TimeUnit timeUnit,
			final BlockingQueue<Runnable> aWorkQueue) {
		// Uses the JDK's default thread factory.
		this(corePoolSize, maxPoolSize, keepAliveTime, timeUnit, aWorkQueue, Executors.defaultThreadFactory());
	}
}
