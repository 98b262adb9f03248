/*
 * Callback on one value whose call may throw the declared checked exception.
 */
package com.prilarex.utils;

public interface ThrowingCallback<TReturn,TException extends Exception> {
    void call(TReturn object) throws TException;
}
