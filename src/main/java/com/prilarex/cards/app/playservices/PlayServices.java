/*
 * Checks whether Google Play services can be used on this device and, when it is missing, needs an
 * update or is disabled, shows the library's resolution dialog over the given activity.
 */
package com.prilarex.cards.app.playservices;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServices {
    private static final int REQUEST_CODE_PLAY_SERVICES_UPDATE = 2000;

    public static boolean maybeShowPlayServicesDialog(Activity context, DialogInterface.OnCancelListener onCancelListener) {
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Only these three results get a dialog and return true; success and every other code fall
        // through to false, so true means a dialog is now showing and the cancel listener may
        // fire.
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(context, errorCode, REQUEST_CODE_PLAY_SERVICES_UPDATE, onCancelListener);
                dlg.show();
                return true;

        }
        return false;
    }
}
