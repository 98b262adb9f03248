/*
 * Thrown by Operation.inverse when an operation cannot be undone.
 */
package com.prilarex.utils.state;

public class OperationNotInvertableException extends OperationException
{
    public OperationNotInvertableException(String message)
    {
        super(message);
    }
}
