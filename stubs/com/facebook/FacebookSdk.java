// Stand-in for the Facebook SDK, which is not available here: only the members the app calls.
package com.facebook;

import android.content.Context;

/**
 * Stand-in: there is nothing to set up, as no Facebook service is reached.
 */
public final class FacebookSdk {
    private FacebookSdk() {
    }

    /**
     * Does nothing; the SDK sets itself up here.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}
