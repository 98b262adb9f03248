/*
 * Groups two values into one immutable, serializable object with value equality, built only
 * through of.
 */
package com.prilarex.utils;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * An immutable pair of values; equal when both values are equal, so it serves as a map key.
 */
public final class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final A first;
    public final B second;

    /**
     * Private, so callers go through of, which infers the type arguments.
     */
    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pair)) return false;
        Pair<?, ?> other = (Pair<?, ?>) obj;
        // Guava's Objects.equal lets either value be null, so Pair.of(null, 1) equals another
        // Pair.of(null, 1).
        return Objects.equal(first, other.first) && Objects.equal(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first, second);
    }

    @Override
    public String toString() {
        // Pair.of(1, "x") prints as (1, x).
        return "(" + first + ", " + second + ")";
    }
}
