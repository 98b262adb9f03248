/*
 * Ready-made binary functions: Integer sum, max and min, plus comparator-driven max and min that
 * return one of their two arguments. All fit as reducers for MoreIterables.reduce.
 */
package com.prilarex.utils;

import java.util.Comparator;

public class BiFunctions
{
    public static final BiFunction<Integer, Integer, Integer> sumInt = new BiFunction<Integer, Integer, Integer>()
    {
        @Override
        public Integer apply(Integer t1, Integer t2)
        {
            // Unboxing makes a null argument throw NullPointerException, and the sum wraps on
            // overflow: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
            return t1 + t2;
        }
    };

    public static final BiFunction<Integer, Integer, Integer> maxInt = new BiFunction<Integer, Integer, Integer>()
    {
        @Override
        public Integer apply(Integer t1, Integer t2)
        {
            return Math.max(t1, t2);
        }
    };

    public static final BiFunction<Integer, Integer, Integer> minInt = new BiFunction<Integer, Integer, Integer>()
    {
        @Override
        public Integer apply(Integer t1, Integer t2)
        {
            return Math.min(t1, t2);
        }
    };

    public static final <T> BiFunction<T,T,T> max(final Comparator<? super T> cmp)
    {
        return new BiFunction<T,T,T>()
        {
            @Override
            public T apply(T t1, T t2)
            {
                // On a tie the second argument wins, so in a reduce over equal maxima the later
                // element is kept.
                return (cmp.compare(t1, t2)) <= 0 ? t2 : t1;
            }
        };
    }

    public static final <T> BiFunction<T,T,T> min(final Comparator<? super T> cmp)
    {
        return new BiFunction<T,T,T>()
        {
            @Override
            public T apply(T t1, T t2)
            {
                // Ties go to t2 here too, so reduce keeps the last of equal minima.
                return (cmp.compare(t1, t2)) >= 0 ? t2 : t1;
            }
        };
    }
}
