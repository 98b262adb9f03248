/*
 * nonNull returns its argument; the null check runs only when assertions are enabled.
 */
package com.prilarex.utils;

public class Nullables
{
    public static <T> T nonNull(T t)
    {
        assert t != null;
        return t;
    }
}
