/*
 * Checked binding failure; the wrapping constructor reuses the cause's message.
 */
package com.prilarex.xml.bind.api;

public class XmlBindException extends Exception
{
    public XmlBindException(String message)
    {
        super(message);
    }

    public XmlBindException(Throwable t)
    {
        super(t.getMessage(), t);
    }
}
