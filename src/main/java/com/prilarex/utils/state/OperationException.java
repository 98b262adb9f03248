/*
 * Checked base exception shared by rejected and non-invertible operations.
 */
package com.prilarex.utils.state;

public class OperationException extends Exception
{
    public OperationException()
    {
        super();
    }

    public OperationException(String message)
    {
        super(message);
    }
}
