/*
 * Lifecycle stages a subject moves through, starting at UNINITIALISED.
 */
package com.prilarex.utils.lifecycle;

public enum LifecycleState
{
    UNINITIALISED,
    READY
}
