// Stand-in for Google Analytics (Google Play services), which is not available here: only the members the app calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in: keeps the values set on it; hits sent through it are dropped.
 */
public class Tracker {
    private final Map<String, String> values = new HashMap<>();
    private String screenName;

    Tracker() {
    }

    public void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    /**
     * Ignored here; the real Tracker then reports uncaught exceptions to Google Analytics.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    public void send(Map<String, String> params) {
    }
}
