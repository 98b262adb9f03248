/*
 * eagerlyTransform applies f to every element at once and copies the results into a new ArrayList,
 * unlike the lazy view from Iterables.transform.
 */
package com.prilarex.utils;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public class MoreCollections
{
    public static <TIn, TOut> List<TOut> eagerlyTransform(Iterable<? extends TIn> l, Function<? super TIn, ? extends TOut> f)
    {
        return Lists.newArrayList(Iterables.transform(l, f));
    }
}
