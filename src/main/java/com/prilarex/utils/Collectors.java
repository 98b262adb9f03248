/*
 * of wraps a Collection as a Collector; each element goes straight to collection.add, so
 * duplicates follow that collection's own rules.
 */
package com.prilarex.utils;

import java.util.Collection;

public class Collectors
{
    public static <E> Collector<E> of(final Collection<? super E> collection)
    {
        return new AbstractCollector<E>()
        {
            @Override
            public void add(E element)
            {
                collection.add(element);
            }
        };
    }
}
