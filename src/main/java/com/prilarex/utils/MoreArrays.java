package com.prilarex.utils;

/**
 * Linear search over object arrays, using equals and treating null as equal to null.
 */
public class MoreArrays
{
    /**
     * Index of the first element equal to o, or -1 when there is none.
     */
    public static int indexOf(Object[] array, Object o)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (o == null ? array[i] == null : o.equals(array[i]))
            {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(Object[] array, Object o)
    {
        // True when indexOf finds o; the array itself must not be null.
        return indexOf(array, o) != -1;
    }
}
