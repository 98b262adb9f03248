/*
 * Base class for JAX-RS callbacks whose results must be handled on the Android main thread. The
 * final completed and failed methods wrap the subclass's completedImpl or failedImpl in a Runnable
 * and post it to the main thread. A RuntimeException from either impl is logged and dropped, never
 * reaching the network thread that delivered the result.
 */
package com.prilarex.android.jaxrs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.prilarex.utils.Callback;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.InvocationCallback;

public abstract class SimpleMainThreadCallback<T> implements Callback<T>, InvocationCallback<T>
{
    private static final Logger log = Logger.getLogger(SimpleMainThreadCallback.class.getName());
    /**
     * Decides delivery: an Activity uses its own runOnUiThread, any other Context uses the main
     * looper.
     */
    private final Context context;

    public SimpleMainThreadCallback(Activity activity)
    {
        context = activity;
    }

    public SimpleMainThreadCallback(Context context)
    {
        this.context = context;
    }

    @Override
    public final void completed(final T response)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SimpleMainThreadCallback.this.completedImpl(response);
                }
                catch (RuntimeException e)
                {
                    log.log(Level.SEVERE, "Unhandled RTE in callback.", e);
                }
            }
        };
        runOnUiThread(runnable);
    }

    private void runOnUiThread(Runnable runnable)
    {
        // For a destroyed Activity the runnable is dropped, so neither completedImpl nor
        // failedImpl runs.
        if (context instanceof Activity)
        {
            Activity activity = (Activity)context;
            if (!activity.isDestroyed())
            {
                activity.runOnUiThread(runnable);
            }
        }
        else
        {
            // Always queued on the main looper, even when already called from the main thread.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    @Override
    public final void failed(final Throwable throwable)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SimpleMainThreadCallback.this.failedImpl(throwable);
                }
                catch (RuntimeException e)
                {
                    log.log(Level.SEVERE, "Unhandled RTE in callback.", e);
                }
            }
        };
        runOnUiThread(r);
    }

    /**
     * Default failure handling only logs; subclasses override it to react on the main thread.
     */
    protected void failedImpl(Throwable throwable)
    {
        log.log(Level.WARNING, "REST call failed:", throwable);
    }

    protected abstract void completedImpl(T value);

    /**
     * Lets this object be used as a plain Callback; the value is routed through completed, so it
     * also reaches completedImpl on the main thread.
     */
    @Override
    public void call(T value)
    {
        completed(value);
    }

    /**
     * Returns null when the callback was built with a non-Activity Context.
     */
    public Activity getActivity()
    {
        return context instanceof Activity ? (Activity)context : null;
    }
}
