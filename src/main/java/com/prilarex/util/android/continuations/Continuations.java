/*
 * Runs a stack of Serializable continuations kept in a Bundle, so pending work survives saveState
 * and restoreState when the activity is recreated. resume pops the top step, runs it, pushes the
 * step it returns, then pushes what its finallyDo returns, and repeats until the stack is empty or
 * a step throws SuspendException. The next step carried by the exception is pushed for a later
 * resume. The static factories build steps for sequencing, conditions, finally-style follow-ups
 * and End.
 */
package com.prilarex.util.android.continuations;

import android.app.Activity;
import android.os.Bundle;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.prilarex.utils.SerializableCallback;
import com.prilarex.utils.SerializableFunction;

import java.util.ArrayList;

public class Continuations {
    private static final String ARG_CONTINUATION = "continuation";
    private final Activity activity;
    /**
     * The stack lives in this Bundle as a list under ARG_CONTINUATION.
     */
    private final Bundle callbackState = new Bundle();
    /**
     * Set while resume runs; a nested resume then does nothing, and suspend calls throw only while
     * it is set.
     */
    private boolean resumed = false;

    public Continuations(Activity activity) {
        super();
        this.activity = activity;
    }

    public void restoreState(Bundle bundleIn) {
        if(bundleIn != null) {
            // Replaces rather than merges, so steps pushed before a non-null restore are dropped.
            callbackState.clear();
            callbackState.putAll(bundleIn);
        }
    }

    public void saveState(Bundle bundleOut) {
        bundleOut.putAll(callbackState);
    }

    public void resume() {
        if(!resumed) {
            final Context context = new Context(activity, callbackState, this);
            resumed = true;
            try {
                Continuation continuation = pop();
                while(continuation != null) {
                    try {
                        Continuation next = continuation.execute(context);
                        if (next != null) {
                            push(next);
                        }
                    }
                    catch(final SuspendException e) {
                        // The resume step is pushed and the loop stops, leaving the rest of the
                        // stack for a later resume.
                        Continuation next = e.getNext();
                        if (next != null) {
                            push(next);
                        }
                        break;
                    }
                    finally {
                        // Runs after success, suspension or any other exception. Because it is
                        // pushed last it sits above the next step just pushed and runs before it.
                        Continuation finallyContinuation = continuation.finallyDo(context);
                        if(finallyContinuation != null) {
                            push(finallyContinuation);
                        }
                    }
                    continuation = pop();
                }
            }
            finally {
                // Reset even when a step throws, so a later resume can run.
                resumed = false;
            }
        }
    }

    /**
     * Index 0 is the top of the stack. The list is put back so that a newly created list gets
     * stored.
     */
    public void push(final Continuation continuation) {
        ArrayList<Continuation> callbacks = (ArrayList<Continuation>)callbackState.getSerializable(ARG_CONTINUATION);
        if(callbacks == null) {
            callbacks = Lists.newArrayList();
        }
        callbacks.add(0, continuation);
        callbackState.putSerializable(ARG_CONTINUATION, callbacks);
    }

    /**
     * Returns null when no list is stored or the list is empty, which ends the resume loop.
     */
    private Continuation pop() {
        Continuation e;
        ArrayList<Continuation> callbacks = (ArrayList<Continuation>)callbackState.getSerializable(ARG_CONTINUATION);
        if(callbacks != null && !callbacks.isEmpty()) {
            e = callbacks.remove(0);
            callbackState.putSerializable(ARG_CONTINUATION, callbacks);
        } else {
            e = null;
        }
        return e;
    }

    /**
     * SuspendUntil throws IllegalArgumentException unless the predicate is Serializable. While
     * resume runs, this suspends with SuspendUntil queued, so the check repeats on each later
     * resume.
     */
    public <T extends Predicate<Context>, Serializable> void suspendAndThenResumeIf(final T predicate) {
        suspendAndThenResumeWith(new SuspendUntil(predicate));
    }

    /**
     * Throws only while resume runs; outside it the call returns and next is not queued.
     */
    public void suspendAndThenResumeWith(final Continuation next)
    throws SuspendException {
        if(resumed) {
            throw new SuspendThenContinueException(next);
        }
    }

    /**
     * Carries no next step, so wrappers such as SimpleContinuation and DoAndThenFinally supply
     * their own follow-up.
     */
    public void suspend()
    throws SuspendException {
        if(resumed) {
            throw new SuspendException();
        }
    }

    /**
     * Discards the top pending step without running it.
     */
    public void complete() {
        pop();
    }

    public Bundle getCallbackState() {
        return callbackState;
    }

    /**
     * The function's return value becomes the next step.
     */
    public static Continuation justDo(final SerializableFunction<Context, Continuation> continuation) {
        return new DoAndThenDynamic(continuation);
    }

    public static Continuation justDo(final SerializableCallback<Context> first) {
        return doAndThen(first, null);
    }

    public static Continuation doAndThen(final SerializableCallback<Context> first, final Continuation andThen) {
        return new DoAndThen(first, andThen);
    }

    public static Continuation doAndThen(final SerializableFunction<Context,Continuation> first,
                                         final Continuation andThen) {
        // First runs, then andThen; if first returns a step, that step's whole chain runs before
        // andThen.
        return justDo(new DoAndThen2(first, andThen));
    }

    public static Continuation doAndThenFinally(final Continuation justDo, final Continuation thenFinally) {

        // thenFinally runs once justDo's chain ends, even across suspensions.
        return new DoAndThenFinally(justDo, thenFinally);
    }

    /**
     * With no else branch, a false predicate ends this chain.
     */
    public static Continuation ifThen(final Predicate<Context> first, final Continuation andThen) {
        return new IfThenElse(first, andThen, null);
    }

    public static Continuation ifThenElse(final SerializablePredicate<Context> first,
                                          final Continuation andThen, final Continuation orElse) {
        return new IfThenElse(first, andThen, orElse);
    }

    /**
     * A step that suspends the run when it executes.
     */
    public static Continuation end() {
        return justDo(new End());
    }

    private static class End implements SerializableFunction<Context,Continuation> {
        private static final long serialVersionUID = 1L;
        @Override
        public Continuation apply(Context input) {
            input.continuations.suspend();
            return null;
        }
    }

    /**
     * Threads a fixed second step after whatever chain first produces. For example, if first
     * returns A and A returns B, then B runs and second runs after it.
     */
    private static class DoAndThen2 implements SerializableFunction<Context,Continuation> {
        private static final long serialVersionUID = 1L;
        private final SerializableFunction<Context,Continuation> first;
        private final Continuation second;

        public DoAndThen2(final SerializableFunction<Context,Continuation> first, final Continuation second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public Continuation apply(Context input) {
            Continuation next;
            try {
                next = first.apply(input);
                if (next == null) {
                    return second;
                }
            }
            catch(SuspendException e) {
                // The exception is asked to append second before it is rethrown.
                if(second != null) {
                    e.fillNext(second);
                }
                throw e;
            }
            // The returned step is wrapped again so that second still follows it.
            return doAndThen(next, second);
        }
    }

    /**
     * Runs a callback, then SimpleContinuation hands back the fixed next step.
     */
    private static class DoAndThen extends SimpleContinuation {
        private static final long serialVersionUID = 1L;
        private final SerializableCallback<Context> first;

        public DoAndThen(final SerializableCallback<Context> first, final Continuation continuation) {
            super(continuation);
            this.first = first;
        }

        @Override
        protected void executeImpl(Context context) {
            first.call(context);
        }
    }

    /**
     * The next step is whatever the function returns, and it has no finally step.
     */
    private static class DoAndThenDynamic implements Continuation {
        private static final long serialVersionUID = 1L;
        private final SerializableFunction<Context,Continuation> func;

        DoAndThenDynamic(SerializableFunction<Context,Continuation> func) {
            this.func = func;
        }

        @Override
        public Continuation execute(Context context) {
            return func.apply(context);
        }

        @Override
        public Continuation finallyDo(Context context) {
            return null;
        }

        @Override
        public Continuation apply(Context input) {
            return execute(input);
        }
    }

    /**
     * Waits until the predicate holds. A false result suspends with this same step as next, so it
     * is checked again on the next resume. A true result returns null, letting the steps below it
     * run.
     */
    private static class SuspendUntil implements Continuation {
        private static final long serialVersionUID = 1L;
        private final com.google.common.base.Predicate<Context> predicate;

        public <T extends com.google.common.base.Predicate<Context>> SuspendUntil(T predicate) {
            // Checked at construction because the step is stored in the Bundle.
            if(!(predicate instanceof java.io.Serializable)) {
                throw new IllegalArgumentException();
            }
            this.predicate = predicate;
        }

        @Override
        public Continuation execute(Context context) {
            if(!predicate.apply(context)) {
                context.continuations.suspendAndThenResumeWith(this);
            }
            return null;
        }

        @Override
        public Continuation apply(Context input) {
            return execute(input);
        }

        @Override
        public Continuation finallyDo(Context context) {
            return null;
        }
    }

    /**
     * Returns thenDo or elseDo; a null branch ends this chain.
     */
    private static class IfThenElse implements Continuation {
        private static final long serialVersionUID = 1L;
        private final com.google.common.base.Predicate<Context> predicate;
        private final Continuation thenDo;
        private final Continuation elseDo;

        public <T extends com.google.common.base.Predicate<Context>> IfThenElse(T predicate, Continuation thenDo, Continuation elseDo) {
            if(!(predicate instanceof java.io.Serializable)) {
                throw new IllegalArgumentException();
            }
            this.predicate = predicate;
            this.thenDo = thenDo;
            this.elseDo = elseDo;
        }

        @Override
        public Continuation execute(Context context) {
            return (predicate.apply(context)) ? thenDo : elseDo;
        }

        @Override
        public Continuation apply(Context input) {
            return execute(input);
        }

        @Override
        public Continuation finallyDo(Context context) {
            return null;
        }
    }

    private static class DoAndThenFinally implements Continuation {
        private static final long serialVersionUID = 1L;
        private final Continuation doContinuation;
        private final Continuation finallyContinuation;

        public DoAndThenFinally(final Continuation justDo, final Continuation thenFinally) {
            doContinuation = justDo;
            finallyContinuation = thenFinally;
        }

        @Override
        public Continuation execute(Context context) {
            try {
                Continuation next = doContinuation.execute(context);
                // A returned step is wrapped again with the same finally step. When the chain
                // returns null, the finally step itself comes next.
                return next != null ? doAndThenFinally(next, finallyContinuation) : finallyContinuation;
            }
            catch(SuspendException e) {
                // Suspension is rethrown as a plain SuspendException carrying the remaining work
                // with the finally step attached, so that step still runs after a later resume.
                if(e.getNext() == null) {
                    throw new SuspendException(finallyContinuation);
                } else {
                    throw new SuspendException(doAndThenFinally(e.getNext(), finallyContinuation));
                }
            }
        }

        @Override
        public Continuation apply(Context input) {
            return execute(input);
        }

        @Override
        public Continuation finallyDo(Context context) {
            return null;
        }
    }
}
