/*
 * Checks a game server's reported status against this client's configuration. It returns true only
 * when the server is neither too new nor too old; otherwise it may show a message dialog naming
 * the server host, and it returns false.
 */
package com.prilarex.cards.app.lobby;

import android.app.Activity;

import com.prilarex.cards.R;
import com.prilarex.cards.app.serverbrowser.GameServer;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.client.ClientConfiguration;
import com.prilarex.util.android.MessageDialogFragment;

public class VersionCheck {
    /**
     * Static, so at most one incompatibility dialog is shown per process, whichever case triggers
     * it and for whichever server.
     */
    private static boolean shownMessage = false;

    public static boolean checkServerCompatibility(Activity activity, GameServer status) {
        boolean result = false;
        if (CardsClient.isServerTooNew(ClientConfiguration.get(), status.getStatus()))
        {
            if (!shownMessage)
            {
                shownMessage = true;
                String message = activity.getResources().getString(R.string.upgrade_client_message, status.getHost());
                MessageDialogFragment.showMessageDialog(activity.getFragmentManager(), message);
            }
        }
        else if (CardsClient.isServerTooOld(ClientConfiguration.get(), status.getStatus()))
        {
            // Here the dialog is also skipped while the activity is destroyed or finishing, and
            // the flag stays unset, so a later call can still show it.
            if (!shownMessage && !activity.isDestroyed() && !activity.isFinishing())
            {
                shownMessage = true;
                String message = activity.getResources().getString(R.string.server_too_old_message, status.getHost());
                MessageDialogFragment.showMessageDialog(activity.getFragmentManager(), message);
            }
        }
        else
        {
            result = true;
        }
        return result;
    }
}
