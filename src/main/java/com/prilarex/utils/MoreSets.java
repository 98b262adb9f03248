/*
 * Set helpers that take any Iterable as the other side.
 */
package com.prilarex.utils;

import java.util.Set;

public class MoreSets
{
    public static <T> boolean disjoint(Set<T> set, Iterable<? extends T> it)
    {
        // Returns false at the first shared element; an empty iterable gives true.
        for (T t: it)
        {
            if (set.contains(t))
            {
                return false;
            }
        }
        return true;
    }

    public static <T> boolean containsAny(Set<T> set, Iterable<? extends T> it)
    {
        return !disjoint(set, it);
    }

    /**
     * Changes and returns the same set, removing each listed item that is present and skipping the
     * rest.
     */
    public static <T> Set<T> removeAll(Set<T> set, Iterable<? extends T> itemsToRemove)
    {
        for (T t: itemsToRemove)
        {
            set.remove(t);
        }
        return set;
    }
}
