/*
 * Base for steps that run a side effect and then hand back a fixed next step. execute is final: it
 * calls executeImpl and returns next. If executeImpl suspends, next is attached to the suspension
 * so it runs on a later resume.
 */
package com.prilarex.util.android.continuations;

abstract class SimpleContinuation implements Continuation {
    private static final long serialVersionUID = 1L;
    private final Continuation next;

    public SimpleContinuation(final Continuation next) {
        this.next = next;
    }

    @Override
    public final Continuation execute(final Context context) {
        try {
            executeImpl(context);
        }
        catch(final SuspendException e) {
            // A suspension without a step is replaced by one carrying this step's next.
            if(e.getNext() == null) {
                throw new SuspendException(next);
            } else {
                // Otherwise the exception is asked to append next and is rethrown.
                e.fillNext(next);
                throw e;
            }
        }
        return next;
    }

    @Override
    public Continuation finallyDo(Context context) {
        return null;
    }

    @Override
    public Continuation apply(Context input) {
        return execute(input);
    }

    protected abstract void executeImpl(final Context context);
}
