package com.prilarex.utils.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helpers for turning throwable chains into compact, filtered text.
 */
public class Throwables {
	/**
	 * Number of non-matching frames printed after a matching frame before the rest of that run is
	 * collapsed into a count.
	 */
	private static final int MAX_CONTEXT_FRAMES = 3;

	/**
	 * Wrapper whose message is printed in place of its own class and trace; only its cause's trace
	 * is described.
	 */
	public static class HandledExceptionReport extends Exception {
	
		private static final long serialVersionUID = 1L;
		public HandledExceptionReport(final Throwable throwable, final String sanitisedMessage) {
			super(sanitisedMessage, throwable);
		}
	
	}

	/**
	 * Describe a (possibly nested) throwable according to a whitelist of
	 * packages to be included. Circular trees will be detected and reported.
	 *
	 * @param threadName
	 *            name of the thread, printed at the start of the description
	 * @param theThr
	 *            the throwable to describe
	 * @param prefices
	 *            package prefices of stack frames to be included
	 * @return the description; never null
	 */
	public static String describeThrowable(final String threadName, final Throwable theThr,
			Set<String> prefices) {
		Throwable thr = theThr;
		// A null prefix set is treated as empty, so only the first frame and up to three frames of
		// context are printed.
		if (prefices == null) {
			prefices = Collections.<String> emptySet();
		}
		final StringBuilder sb = new StringBuilder();
		sb.append("{").append(threadName).append("}");
		if (thr instanceof HandledExceptionReport) {
			sb.append(thr.getMessage()).append("\n");
			thr = thr.getCause();
		}
		final List<Throwable> printed = new ArrayList<Throwable>();
		// Starts empty so the outermost throwable loses no shared frames.
		StackTraceElement[] prevStackTrace = new StackTraceElement[] {};
		while (thr != null) {
			// Identity comparison catches a cause chain that loops back on itself and would
			// otherwise never end.
			for (final Throwable t : printed) {
				if (t == thr) {
					sb.append("Circular stack trace.");
					return sb.toString();
				}
			}
			sb.append(thr.getClass().getName());
			final StackTraceElement[] stackTrace = thr.getStackTrace();
			int truncated = stackTrace.length;
			// skip the trailing frames shared with the previous stack trace
			for (int iPrev = prevStackTrace.length - 1, iCurr = stackTrace.length - 1; iPrev >= 0 && iCurr >= 0; iPrev--, iCurr--) {
				if (prevStackTrace[iPrev].equals(stackTrace[iCurr])) {
					truncated--;
				} else {
					break;
				}
			}
			// now we go through the stack trace and decide which of the frames we are going to print
			int contextSize = 0;
			for (int i = 0;i < truncated;i++) {
				// The top frame is always printed, whatever its package.
				if (i == 0) {
					sb.append("\tat ").append(stackTrace[i]).append("\n");
					continue;
				}
				boolean printed2 = false;
				for (final String p : prefices) {
					if (stackTrace[i].getClassName().startsWith(p)) {
						sb.append("\tat ").append(stackTrace[i]).append("\n");
						printed2 = true;
						break;
					}
				}
				if (printed2) {
					// A matching frame ends a run of context; frames beyond the first three of
					// that run are reported as a count.
					if (contextSize > MAX_CONTEXT_FRAMES) {
						sb.append("\t").append(contextSize - MAX_CONTEXT_FRAMES).append(" more frames\n");
					}
					contextSize = 0;
				} else {
					contextSize++;
					if (contextSize <= MAX_CONTEXT_FRAMES) {
						sb.append("\tat ").append(stackTrace[i]).append("\n");
					}
				}
			}
			// Only context frames beyond the first three in the trailing run were left unprinted,
			// so only those are added to the final count.
			if (contextSize > MAX_CONTEXT_FRAMES) {
				contextSize -= MAX_CONTEXT_FRAMES;
			} else {
				contextSize = 0;
			}
			// Example: 10 frames, 7 shared, no hidden context gives "7 more frames".
			if (truncated - contextSize < stackTrace.length) {
				sb.append(stackTrace.length - truncated + contextSize).append(" more frames\n");
			}
			printed.add(thr);
			prevStackTrace = stackTrace;
			thr = thr.getCause();
			if (thr != null) {
				sb.append("Caused by:\n");
			}
		}
		return sb.toString();
	}


}
