/*
 * Shared no-op callback, and an adapter that wraps a callback and a fixed value into a Runnable.
 */
package com.prilarex.utils;

public class Callbacks
{
    public static final Callback NOOP = new Callback()
    {
        @Override
        public void call(Object value)
        {

        }
    };

    public static <T> Runnable asRunnable(final Callback<T> callback, final T returnValue)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // A null callback makes the Runnable do nothing instead of throwing.
                if (callback != null)
                {
                    callback.call(returnValue);
                }
            }
        };
    }

}
