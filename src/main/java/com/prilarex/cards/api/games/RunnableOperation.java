/*
 * Single callback to run; an implementation may refuse with OperationRejectedException.
 */
package com.prilarex.cards.api.games;

import com.prilarex.utils.state.OperationRejectedException;

public interface RunnableOperation
{
    void run() throws OperationRejectedException;
}
