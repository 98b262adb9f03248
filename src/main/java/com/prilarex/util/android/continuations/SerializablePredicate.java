/*
 * A Guava Predicate that is also Serializable, so it can live inside Bundle-stored steps such as
 * IfThenElse.
 */
package com.prilarex.util.android.continuations;

import com.google.common.base.Predicate;

import java.io.Serializable;

public interface SerializablePredicate<T> extends Predicate<T>, Serializable {}
