package com.prilarex.utils.state;

/**
 * A <code>Operation</code> could not be applied to a <code>Context</code>.
 */
public class OperationRejectedException extends OperationException
{
    /**
     * Fixed so the exception's serialized form stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public OperationRejectedException()
    {
        super();
    }

    public OperationRejectedException(String message)
    {
        super(message);
    }
}
