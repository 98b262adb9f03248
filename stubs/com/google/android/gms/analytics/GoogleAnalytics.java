// Stand-in for Google Analytics (Google Play services), which is not available here: only the members the app calls.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in: nothing is dispatched anywhere.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean appOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    /**
     * Only stored; the SDK stops sending hits once opted out.
     */
    public void setAppOptOut(boolean optOut) {
        this.appOptOut = optOut;
    }
}
