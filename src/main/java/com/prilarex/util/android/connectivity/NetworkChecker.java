/*
 * Takes a snapshot of connectivity as a NetworkState. newInstance picks the API 21 checker on
 * Lollipop and later and the API 17 one on older devices. UNKNOWN covers devices where internet
 * access cannot be checked.
 */
package com.prilarex.util.android.connectivity;

import android.os.Build;

public abstract class NetworkChecker {
    public enum Capability {
        YES,
        NO,
        UNKNOWN
    }
    public static class NetworkState {
        public boolean wifiConnected;
        public boolean mobileDataConnected;
        public Capability hasInternetCapability;
        public boolean isWifiHotspot;
    }

    public abstract NetworkState checkNetwork();

    public static NetworkChecker newInstance() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new NetworkCheckerApi21();
        } else {
            return new NetworkCheckerApi17();
        }
    }
}
