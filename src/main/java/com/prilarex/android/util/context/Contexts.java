/*
 * Walks a chain of Android contexts down to the Activity at its root, if there is one.
 */
package com.prilarex.android.util.context;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Helpers for contexts that wrap other contexts, such as the themed wrappers of dialogs and
 * preferences.
 */
public class Contexts {
    /**
     * Returns the activity that the context is or wraps, unwrapping ContextWrappers one level at a
     * time, or null when there is no activity beneath it.
     */
    public static Activity unwrappedActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                break;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            // Stops on a wrapper whose base is itself, which would otherwise loop forever; a null
            // base ends the loop through the while condition.
            if (base == context) {
                break;
            }
            context = base;
        }
        return null;
    }
}
