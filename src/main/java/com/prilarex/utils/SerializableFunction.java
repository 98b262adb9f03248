package com.prilarex.utils;

import com.google.common.base.Function;

import java.io.Serializable;

/**
 *
 * @param <TIn> the type of the input to the function
 * @param <TOut> the return type of the function
 */
public interface SerializableFunction<TIn, TOut> extends Function<TIn, TOut>, Serializable {
}
