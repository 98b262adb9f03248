/*
 * Supplies addAll, filter and transform for any Collector on top of the single add method a
 * subclass defines. filter and transform return wrappers that forward to this collector, so
 * c.filter(p).transform(f) sends each element through f, then p, then into c.
 */
package com.prilarex.utils;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

public abstract class AbstractCollector<E> implements Collector<E>
{
    @Override
    public void addAll(Iterable<? extends E> list)
    {
        for (E entry: list)
        {
            add(entry);
        }
    }

    @Override
    public Collector<E> filter(final Predicate<? super E> predicate)
    {
        // The wrapper stores nothing itself; accepted elements go straight into this collector.
        final AbstractCollector<E> collector = this;
        return new AbstractCollector<E>()
        {
            @Override
            public void add(E element)
            {
                if (predicate.apply(element))
                {
                    collector.add(element);
                }
            }
        };
    }

    @Override
    public <EIn> Collector<EIn> transform(final Function<? super EIn, E> f)
    {
        final AbstractCollector<E> collector = this;
        return new AbstractCollector<EIn>()
        {
            @Override
            public void add(EIn element)
            {
                // Each input is converted once, and the wrapped collector sees only the converted
                // value.
                collector.add(f.apply(element));
            }
        };
    }
}
