/*
 * Holds what a running step gets: the activity it runs in, the same Bundle that stores the pending
 * stack, and the engine used to push or suspend.
 */
package com.prilarex.util.android.continuations;

import android.app.Activity;
import android.os.Bundle;

/**
 * Context object for callback execution.
 */
public final class Context {
    public final Activity environment;
    public final Bundle state;
    public final Continuations continuations;

    public Context(Activity environment, Bundle state, Continuations continuations) {
        this.environment = environment;
        this.state = state;
        this.continuations = continuations;
    }
}
