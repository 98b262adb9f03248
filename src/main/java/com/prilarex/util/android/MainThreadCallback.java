/*
 * Wraps a JAX-RS InvocationCallback so that the completed and failed results, which may arrive on
 * any thread, reach the wrapped callback on the activity's UI thread.
 */
package com.prilarex.util.android;

import android.app.Activity;

import javax.ws.rs.client.InvocationCallback;

public abstract class MainThreadCallback<T> implements InvocationCallback<T> {
    private final Activity activity;
    private final InvocationCallback<T> wrapped;

    public MainThreadCallback(Activity activity, InvocationCallback<T> wrapped) {
        this.activity = activity;
        this.wrapped = wrapped;
    }

    @Override
    public void completed(final T t) {
        // runOnUiThread runs the task at once if the caller is already on the UI thread and
        // otherwise queues it, so delivery may happen after this method returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wrapped.completed(t);
            }
        });
    }

    @Override
    public void failed(final Throwable throwable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wrapped.failed(throwable);
            }
        });
    }
}
