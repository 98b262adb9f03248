/*
 * A suspension that already carries a step to resume with. fillNext chains an enclosing wrapper's
 * follow-up after that step through doAndThen, so the follow-up runs once the carried step's chain
 * ends.
 */
package com.prilarex.util.android.continuations;

class SuspendThenContinueException extends SuspendException {
    private static final long serialVersionUID = 1L;

    public SuspendThenContinueException() {
        super();
        this.next = null;
    }

    public SuspendThenContinueException(Continuation next) {
        super(next);
    }

    @Override
    public void fillNext(Continuation next) {
        this.next = Continuations.doAndThen(this.next, next);
    }
}
