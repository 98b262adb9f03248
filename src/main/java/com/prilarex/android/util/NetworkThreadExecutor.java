/*
 * Runs tasks on a pool of named threads that use the given Context's class loader, and logs any
 * Throwable that ends a task. The constructor passes the base executor the pool sizes, an
 * unbounded LinkedBlockingQueue, the keep-alive time and a thread factory built from the Context.
 */
package com.prilarex.android.util;

import android.content.Context;

import com.prilarex.utils.executors.ThreadsFirstThreadPoolExecutor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkThreadExecutor extends ThreadsFirstThreadPoolExecutor {
    private static final Logger log = Logger.getLogger(NetworkThreadExecutor.class.getName());
    /**
     * Static, so all executors share it and thread numbers keep rising across them: 0, 1, 2 and so
     * on.
     */
    private static final AtomicInteger threadNum = new AtomicInteger();
    /**
     * 5 * 60 gives a keep-alive of 300 seconds.
     */
    private static final long KEEPALIVE_S = 5 * 60;

    public NetworkThreadExecutor(final Context context) {
        // Core size 2 and maximum size 4 are passed to the base executor.
        super(2, 4, KEEPALIVE_S, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory(context));
    }

    static ThreadFactory threadFactory(final Context context) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                final Thread t = new Thread(r);
                // Code run on these threads resolves classes through the Context's class loader.
                t.setContextClassLoader(context.getClassLoader());
                t.setName("NetworkThreadExecutor " + threadNum.getAndIncrement());
                return t;
            }
        };
    }

    /**
     * Logs the exception, if any, that caused a task to terminate abruptly.
     *
     * @param r the runnable that has completed
     * @param t the exception that caused termination, or null if
     *          execution completed normally
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (t != null) {
            log.log(Level.WARNING, "Caught unexpected exception " + t.getMessage() + " running " + r, t);
        }
    }
}
