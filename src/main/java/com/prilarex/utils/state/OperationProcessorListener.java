/*
 * Callback that OperationProcessor invokes after each operation it performs without rejection.
 */
package com.prilarex.utils.state;

public interface OperationProcessorListener<TTarget extends State, TContext extends Context<TTarget>>
{
    void operationProcessed(Operation<TTarget, TContext> operation);
}
