// Stand-in for Google Analytics (Google Play services), which is not available here: only the members the app calls.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in: describes the exception with the parser, sends the report through the tracker (which
 * drops it) and then hands the exception on to the handler it wraps, if any.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler originalHandler;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        this.tracker = tracker;
        this.originalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Without a parser this uses the throwable's toString, where the SDK falls back to its
        // StandardExceptionParser.
        String description = exceptionParser != null
                ? exceptionParser.getDescription(thread == null ? null : thread.getName(), throwable)
                : String.valueOf(throwable);
        java.util.Map<String, String> hit = new java.util.HashMap<>();
        hit.put("exDescription", description);
        tracker.send(hit);
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        }
    }
}
