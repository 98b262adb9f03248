/*
 * Callback fired when network connectivity changes; no details are passed.
 */
package com.prilarex.util.android.p2p.mdns;

public interface ConnectivityListener {
    void connectivityChanged();
}
