/*
 * Wraps JAX-RS InvocationCallbacks so each result arrives paired with a context object, and stops
 * delivery after dispose. Both inner classes read the outer instance's context and disposed flag
 * at the moment a result arrives, so setContext changes what later results carry. Bind drops both
 * successes and failures once disposed. BindCompletion drops only successes and still forwards
 * failures.
 */
package com.prilarex.util.android.callbacks;

import com.prilarex.utils.Pair;

import javax.ws.rs.client.InvocationCallback;

public class InvocationCallbackContext<TContext> {
    private TContext context;
    private boolean disposed;

    public InvocationCallbackContext(TContext context) {
        this.context = context;
    }

    public class BindCompletion<TResult> implements InvocationCallback<TResult> {

        private final InvocationCallback<Pair<TContext, TResult>> callback;

        public BindCompletion(InvocationCallback<Pair<TContext, TResult>> callback) {
            this.callback = callback;
        }

        @Override
        public void completed(TResult response) {
            if(!disposed) {
                callback.completed(Pair.of(context, response));
            }
        }

        @Override
        public void failed(Throwable throwable) {
            // Failures are forwarded even after dispose.
            callback.failed(throwable);
        }
    }

    public class Bind<TResult> implements InvocationCallback<TResult> {

        private final InvocationCallback<Pair<TContext, TResult>> callback;

        public Bind(InvocationCallback<Pair<TContext, TResult>> callback) {
            this.callback = callback;
        }

        @Override
        public void completed(TResult response) {
            if(!disposed) {
                callback.completed(Pair.of(context, response));
            }
        }

        @Override
        public void failed(Throwable throwable) {
            if(!disposed) {
                callback.failed(throwable);
            }
        }
    }

    public void dispose() {
        disposed = true;
    }

    public void setContext(TContext context) {
        this.context = context;
    }
}
