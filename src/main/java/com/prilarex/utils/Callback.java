/*
 * A one-argument callback whose call throws no checked exception, narrowing ThrowingCallback to
 * RuntimeException.
 */
package com.prilarex.utils;

public interface Callback<TReturn> extends ThrowingCallback<TReturn, RuntimeException>
{
    void call(TReturn value);
}
