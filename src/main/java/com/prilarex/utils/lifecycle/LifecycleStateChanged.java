/*
 * Immutable EventBus event that carries a subject and the state it has just entered.
 */
package com.prilarex.utils.lifecycle;

public class LifecycleStateChanged<T> {
    public final T subject;
    public final LifecycleState newState;

    public LifecycleStateChanged(T subject, LifecycleState newState) {
        this.subject = subject;
        this.newState = newState;
    }
}
