/*
 * Package-private value holding only the id of a rejected operation, copied from the operation
 * when the event is created.
 */
package com.prilarex.utils.state;

import java.util.UUID;

class OperationRejectedEvent
{
    private final UUID operationId;

    public OperationRejectedEvent(Operation<?, ?> op)
    {
        operationId = op.getId();
    }

    public UUID getOperationId()
    {
        return operationId;
    }
}
