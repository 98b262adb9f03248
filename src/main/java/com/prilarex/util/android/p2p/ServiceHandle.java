/*
 * Opaque token returned by service registration and passed back to unregister.
 */
package com.prilarex.util.android.p2p;

public interface ServiceHandle {
}
