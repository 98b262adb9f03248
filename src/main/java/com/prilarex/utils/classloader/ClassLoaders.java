/*
 * Inspects a class loader chain and runs code under a chosen thread context class loader. dump
 * walks from the given loader up through its parents and lists the URLs of each URLClassLoader.
 * The withContextClassLoader variants install the loader on the current thread only for the call
 * and restore the previous one afterwards, and the Runnable variant funnels into the
 * RunnableFuture variant.
 */
package com.prilarex.utils.classloader;

import com.prilarex.utils.NonThrowingCallable;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

public class ClassLoaders {

	public static String dump(final ClassLoader classLoader) {
		final StringBuilder sb = new StringBuilder();
		// The loop stops at a null parent, so a null argument yields an empty string.
		for (ClassLoader cl = classLoader;cl != null;cl = cl.getParent()) {
			sb.append(">> Classloader ").append(cl.toString()).append("\n");
			if (cl instanceof URLClassLoader) {
				final URLClassLoader ucl = (URLClassLoader) cl;
				final URL[] urls = ucl.getURLs();
				if (urls != null) {
					sb.append("URLs:\n");
					for (final URL url : urls) {
						sb.append(url.toString()).append("\n");
					}
				}
			}
		}
		return sb.toString();
	}

	public static <T> T withContextClassLoader(final ClassLoader cl, final NonThrowingCallable<T> callable) {
		final T result;
		// A null loader means the call runs with whatever context loader the thread already has.
		if (cl == null) {
			result = callable.call();
		} else {
			final ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(cl);
			try {
				result = callable.call();
			} finally {
				Thread.currentThread().setContextClassLoader(oldClassLoader);
			}
		}
		return result;
	}

	public static void withContextClassLoader(final ClassLoader cl, final Runnable runnable) {
		// The runnable is wrapped in a FutureTask, so an exception it throws is captured in that
		// discarded future rather than thrown to the caller.
		withContextClassLoader(cl, new FutureTask<Void>(runnable, null));
	}

	public static <T> Future<T> withContextClassLoader(final ClassLoader cl, final RunnableFuture<T> runnable) {
		if (cl == null) {
			runnable.run();
		} else {
			final ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(cl);
			try {
				runnable.run();
			} finally {
				Thread.currentThread().setContextClassLoader(oldClassLoader);
			}
		}
		// The returned future has already run, so it is done when this returns.
		return runnable;
	}
}
