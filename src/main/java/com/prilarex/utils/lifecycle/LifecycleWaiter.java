/*
 * Collects subject/state pairs through chained waitFor calls, then listens on an EventBus and
 * calls back once the latest reported state of every listed subject matches its awaited state.
 * Only events posted after wait registers are seen, so an earlier announcement, such as a
 * broadcaster's constructor event, is missed unless that subject changes state again.
 */
package com.prilarex.utils.lifecycle;

import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.prilarex.utils.Callback;

import java.util.Map;

public class LifecycleWaiter
{
    private Callback<Iterable<?>> callback;
    private EventBus eventBus;
    private final Map<Object, LifecycleState> waitCondition = Maps.newHashMap();
    private final Map<Object, LifecycleState> currentStates = Maps.newHashMap();

    public LifecycleWaiter waitFor(Object subject, LifecycleState state) {
        waitCondition.put(subject, state);
        return this;
    }

    public void wait(EventBus bus, Callback<Iterable<?>> callbackWithSubjects) {
        eventBus = bus;
        eventBus.register(this);
        callback = callbackWithSubjects;
    }

    @Subscribe
    public void onLifecycleStateChanged(LifecycleStateChanged<?> event) {
        if (!waitCondition.containsKey(event.subject)) {
            return;
        }
        currentStates.put(event.subject, event.newState);
        // Requires an exact map match: every awaited subject must have reported, each in its
        // awaited state.
        if (currentStates.equals(waitCondition)) {
            // Passes the awaited subjects, then unregisters so that later events are no longer
            // received.
            callback.call(currentStates.keySet());
            eventBus.unregister(this);
        }
    }
}
