package com.prilarex.utils.state;

import com.google.common.eventbus.EventBus;

import java.util.UUID;

/**
 * A context for operations.
 * 
 * @see Operation
 * @see Operation#perform(java.util.UUID,
 *      com.prilarex.utils.state.Context, java.lang.Iterable)
 */
public interface Context<TTarget>
{
    /**
     * Bus on which operations can post events.
     */
    EventBus getEventBus();

    /**
     * OperationProcessor treats a null result as a missing target and rejects the operation.
     */
    TTarget getTarget(UUID targetId);
}
