/*
 * Holds one subject's lifecycle state and posts a LifecycleStateChanged on the EventBus for the
 * initial UNINITIALISED state and for each later change, with access synchronized.
 */
package com.prilarex.utils.lifecycle;

import com.google.common.eventbus.EventBus;

public class LifecycleBroadcaster
{
    private LifecycleState state = LifecycleState.UNINITIALISED;
    private final EventBus eventBus;
    private final Object subject;

    public LifecycleBroadcaster(EventBus eventBus, Object subject) {
        this.eventBus = eventBus;
        this.subject = subject;
        eventBus.post(new LifecycleStateChanged<Object>(subject, this.state));
    }

    synchronized LifecycleState getState() {
        return state;
    }

    synchronized void setState(LifecycleState newState) {
        // Setting the current state again posts nothing, so listeners see only real transitions.
        if (newState != state) {
            state = newState;
            eventBus.post(new LifecycleStateChanged<Object>(subject, newState));
        }
    }
}
