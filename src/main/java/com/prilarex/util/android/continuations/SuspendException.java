package com.prilarex.util.android.continuations;

/**
 * Allow a {@link Continuations} pipeline to be suspended at an arbitrary location.
 */
class SuspendException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    protected Continuation next;

    public SuspendException() {
        super();
        this.next = null;
    }

    public SuspendException(final Continuation next) {
        this.next = next;
    }

    public Continuation getNext() {
        return next;
    }

    /**
     * This version ignores next; subclasses may chain it.
     */
    public void fillNext(final Continuation next) {
    }
}
