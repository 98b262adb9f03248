/*
 * Comparator that reports every pair as equal, so a stable sort keeps the input order; a single
 * shared raw instance is exposed and the constructor is private.
 */
package com.prilarex.utils;

import java.io.Serializable;
import java.util.Comparator;

public class AllEqualComparator<T> implements Serializable, Comparator<T>
{
    private static final long serialVersionUID = 1L;

    public static Comparator instance = new AllEqualComparator();

    private AllEqualComparator()
    {
    }

    @Override
    public int compare(T o1, T o2)
    {
        return 0;
    }
}
