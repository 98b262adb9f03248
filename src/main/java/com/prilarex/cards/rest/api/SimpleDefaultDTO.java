package com.prilarex.cards.rest.api;

import com.google.common.base.MoreObjects;

/**
 * A simple DTO for defaulting numeric values to zero.
 */
public class SimpleDefaultDTO
{
    public Integer value;

    /**
     * Return the value or zero if the value is unset.
     */
    public int getValue() {
        // A null value reads as 0, so callers never need a null check.
        return MoreObjects.firstNonNull(value, 0);
    }

    /**
     * Takes a primitive, so once set the value can never go back to null.
     */
    public void setValue(int value) {
        this.value = value;
    }
}
