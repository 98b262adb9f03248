/*
 * A sink taking elements one at a time, with helpers to add many and to derive filtering or
 * converting collectors that feed it.
 */
package com.prilarex.utils;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

public interface Collector<E>
{
    void add(E element);

    void addAll(Iterable<? extends E> list);

    Collector<E> filter(Predicate<? super E> predicate);

    <InputType> Collector<InputType> transform(Function<? super InputType, E> f);
}
