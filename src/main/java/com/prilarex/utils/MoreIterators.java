/*
 * Wraps an iterator so that it yields one extra element before the source's own elements.
 */
package com.prilarex.utils;

import java.util.Iterator;

public class MoreIterators
{
    /**
     * Private sentinel marking that the prepended element was consumed; since it is not null, null
     * itself can still be prepended.
     */
    private static final Object NULL = new Object();

    public static <T> Iterator<T> prepend(final Iterator<? extends T> it, final T t)
    {
        return new Iterator<T>()
        {
            private Object item = t;

            @Override
            public boolean hasNext()
            {
                // Until the first next call the extra element is pending, so hasNext is true even
                // over an empty source.
                return item == NULL ? it.hasNext() : true;
            }

            @Override
            public T next()
            {
                T item;
                if (this.item != NULL)
                {
                    item = (T) this.item;
                    // Storing the sentinel sends later calls to the wrapped iterator.
                    this.item = NULL;
                }
                else
                {
                    item = it.next();
                }
                return item;
            }
        };
    }
}
