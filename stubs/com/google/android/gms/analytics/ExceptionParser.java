// Stand-in for Google Analytics (Google Play services), which is not available here: only the members the app calls.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}
