/*
 * Callback type held by Observable; onNext receives one value.
 */
package com.prilarex.utils.reactive;

public interface Observer<T>
{
    public void onNext(T value);
}
