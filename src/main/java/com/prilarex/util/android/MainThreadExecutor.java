/*
 * Executor that posts each Runnable to a Handler bound to the context's main looper, so tasks run
 * later on the main thread in the order they were posted.
 */
package com.prilarex.util.android;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executor which will execute on the Main thread of the Android application
 */
public class MainThreadExecutor implements Executor {
    private final Handler handler;

    public MainThreadExecutor(Context activity) {
        handler = new Handler(activity.getMainLooper());
    }

    @Override
    public void execute(Runnable runnable) {
        // post returns false when the looper is quitting; the task is then dropped and only
        // logged, neither run nor rethrown.
        boolean success = handler.post(runnable);
        if (!success) {
            Logger.getLogger(MainThreadExecutor.class.getName()).log(Level.SEVERE,
                    "MAIN THREAD EXECUTOR DROPPED RUNNABLE {0}", runnable);
        }
    }

}
