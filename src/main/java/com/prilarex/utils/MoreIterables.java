/*
 * A lazy prepend view and a left fold over iterables.
 */
package com.prilarex.utils;

import java.util.Iterator;

public class MoreIterables
{
    public static <T> Iterable<T> prepend(final Iterable<? extends T> iterable, final T t)
    {
        return new Iterable<T>()
        {
            @Override
            public Iterator<T> iterator()
            {
                // Each call builds a fresh iterator, so the view can be iterated many times and
                // follows later changes to the source.
                return MoreIterators.prepend(iterable.iterator(), t);
            }
        };
    }

    public static <TIn, TOut> TOut reduce(Iterable<TIn> it, BiFunction<TOut, TIn, TOut> func, TOut initialValue)
    {
        TOut value = initialValue;
        for (TIn t: it)
        {
            // Left fold: reduce over 1, 2, 3 with sumInt and 0 computes ((0+1)+2)+3 = 6; an empty
            // iterable returns initialValue unchanged.
            value = func.apply(value, t);
        }
        return value;
    }
}
