/*
 * Shows short toasts and animates any still-visible earlier toasts when a new one appears. Each
 * call posts its work to the context's main looper, so it may be called from any thread, and the
 * toasts list is only read or changed inside those posted runnables. Weak references let dropped
 * toasts be collected, and cleared entries are pruned on the next call.
 */
package com.prilarex.android.util.toast;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class Toaster {

    private static final int SCROLL_DURATION_MS = 250;

    private List<WeakReference<Toast>> toasts = Lists.newArrayList();

    public void toast(final Context context, final String message) {
        Handler h = new Handler(context.getMainLooper());
        h.post(new Runnable() {

            @Override
            public void run() {
                // Shift any visible toasts up to make room for the new one
                Iterator<WeakReference<Toast>> i = toasts.iterator();
                while (i.hasNext()) {
                    WeakReference<Toast> toastRef = i.next();
                    Toast t = toastRef.get();
                    if (t == null) {
                        i.remove();
                    } else {
                        View view = t.getView();
                        if (view != null && view.isShown()) {
                            // For a 100 px tall view delta is -120, so setTop moves its top 120 px
                            // lower while translationY -120 keeps it drawn in place; the animation
                            // then brings translationY back to 0 over SCROLL_DURATION_MS.
                            int delta = (int) (-view.getHeight() * 1.2f);
                            view.setTop(view.getTop() - delta);
                            view.setTranslationY(delta);
                            view.animate().translationY(0).setDuration(SCROLL_DURATION_MS);
                        }
                    }
                }
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                toast.show();
                toasts.add(new WeakReference<Toast>(toast));
            }
        });
    }

    /**
     * Resolves the string on the calling thread before delegating.
     */
    public void toast(final Context context, int resourceId) {
        String msg = context.getResources().getString(resourceId);
        toast(context, msg);
    }
}
