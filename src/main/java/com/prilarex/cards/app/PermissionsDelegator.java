/*
 * Lets an activity route permission-request results to registered delegates, each also receiving
 * the activity that made the request.
 */
package com.prilarex.cards.app;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public interface PermissionsDelegator extends ActivityCompat.OnRequestPermissionsResultCallback {
    interface PermissionsDelegate {
        void onRequestPermissionsResult(final Activity requestingActivity,
                                               final int requestCode,
                                               String permissions[], int[] grantResults);
    }

    /**
     * Registers a delegate; removePermissionsCallback below unregisters one.
     */
    void addPermissionsCallback(PermissionsDelegate delegate);
    void removePermissionsCallback(PermissionsDelegate delegate);
}
