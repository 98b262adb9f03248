/*
 * Comparator factories: natural ordering of Comparable types, and ordering by a key taken from
 * each element with a Guava Function.
 */
package com.prilarex.utils;

import com.google.common.base.Function;

import java.io.Serializable;
import java.util.Comparator;

public class Comparators
{
    public static <T extends Comparable<T>> Comparator<T> of(Class<T> clazz)
    {
        // The Class argument only fixes T and is not used at runtime.
        return new ComparatorOfClass<T>();
    }

    public static <T, U extends Comparable> Comparator<T> of(final Function<T, U> f)
    {
        return new Comparator<T>()
        {
            @Override
            public int compare(T o1, T o2)
            {
                // The key function runs once per side on every comparison; a null key for o1
                // throws NullPointerException.
                return f.apply(o1).compareTo(f.apply(o2));
            }
        };
    }

    private static class ComparatorOfClass<T extends Comparable<T>> implements Serializable, Comparator<T>
    {
        private static final long serialVersionUID = 1L;

        public ComparatorOfClass()
        {
        }

        public int compare(T o1, T o2) {
            return o1.compareTo(o2);
        }

    }
}
