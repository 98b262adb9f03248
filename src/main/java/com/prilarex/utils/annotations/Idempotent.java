package com.prilarex.utils.annotations;

/**
 * Marks a method whose repeated execution has the same effect as a single execution.
 */
public @interface Idempotent {

}
