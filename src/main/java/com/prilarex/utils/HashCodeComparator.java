/*
 * Orders objects by comparing their hashCode values as ints; distinct objects with equal hashes
 * compare as equal.
 */
package com.prilarex.utils;

import com.google.common.primitives.Ints;

import java.util.Comparator;

public class HashCodeComparator<T> implements Comparator<T>
{
    @Override
    public int compare(T t, T t2)
    {
        return Ints.compare(t.hashCode(), t2.hashCode());
    }
}
