/*
 * Predicate factories built on Guava: emptiness of iterables, fixed outcomes, membership tests,
 * and comparisons against a bound value under a given Comparator.
 */
package com.prilarex.utils;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Comparator;

public class MorePredicates
{
    public static Predicate<Iterable<?>> isEmpty()
    {
        return new Predicate<Iterable<?>>()
        {
            @Override
            public boolean apply(Iterable<?> coll)
            {
                // A null iterable counts as not empty and yields false.
                return coll != null && Iterables.isEmpty(coll);
            }
        };
    }

    public static <U> Predicate<Object> rebind(final Predicate<U> predicate, final U value)
    {
        return new Predicate<Object>()
        {
            @Override
            public boolean apply(Object input)
            {
                // The input is ignored, and each call applies the predicate to the captured value,
                // so every input gets the same answer.
                return predicate.apply(value);
            }
        };
    }

    public static <T> Predicate<T> of(boolean b)
    {
        // Returns Guava's shared alwaysTrue or alwaysFalse predicate depending on b.
        return b ? Predicates.alwaysTrue() : Predicates.alwaysFalse();
    }

    public static <T> Predicate<T> containedIn(final Collection<?> coll)
    {
        return new Predicate<T>()
        {
            @Override
            public boolean apply(T input)
            {
                // Membership is whatever coll.contains decides, such as equals for a list or
                // hashing for a HashSet.
                return coll.contains(input);
            }
        };
    }

    public static <T extends Collection<?>> Predicate<T> containsAll(final Collection<?> coll)
    {
        return new Predicate<T>()
        {
            @Override
            public boolean apply(T input)
            {
                // A null input yields false; an empty coll lets every non-null input pass.
                return input != null && input.containsAll(coll);
            }
        };
    }

    public static <T> Predicate<T> greaterThan(final Comparator<T> cmp, final T t)
    {
        return new Predicate<T>()
        {
            @Override
            public boolean apply(T input)
            {
                // Strict test: greaterThan with natural order and bound 5 passes 6 but rejects 5.
                return cmp.compare(input, t) > 0;
            }
        };
    }

    public static <T> Predicate<T> lessThan(final Comparator<T> cmp, final T t)
    {
        return new Predicate<T>()
        {
            @Override
            public boolean apply(T input)
            {
                // Also strict: an input that compares equal to t is rejected.
                return cmp.compare(input, t) < 0;
            }
        };
    }
}
