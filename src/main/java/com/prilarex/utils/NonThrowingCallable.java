/*
 * A Callable whose call drops throws Exception, so callers need no checked handling.
 */
package com.prilarex.utils;

import java.util.concurrent.Callable;

public interface NonThrowingCallable<T> extends Callable<T>
{
    @Override
    public T call();
}
