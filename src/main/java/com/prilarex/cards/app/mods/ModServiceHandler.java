/*
 * Handles mod commands delivered as messages whose what is COMMAND_INTENT and whose obj is an
 * Intent. The intent's action chooses the command: list installed mods, deploy the sample mod, or
 * remove a mod. Each command runs its LocalModStore work on an AsyncTask background thread. It
 * then reports back on the main thread through a local broadcast or a toast. Messages with other
 * codes and unknown actions are ignored.
 */
package com.prilarex.cards.app.mods;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.app.application.CardsApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

class ModServiceHandler extends Handler {
    private LocalModStore modStore;
    private LocalBroadcastManager broadcastManager;
    static final int COMMAND_INTENT = 0;

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so the handler
     * must be built on a thread that has one. Creating the LocalModStore also registers it as a
     * service.
     */
    public ModServiceHandler() {
        super();
        broadcastManager = LocalBroadcastManager.getInstance(CardsApplication.get());
        modStore = new LocalModStore();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case COMMAND_INTENT:
                Intent intent = (Intent) msg.obj;
                // The action must be non-null, because switching on a null String throws
                // NullPointerException.
                switch (intent.getAction()) {
                    case "com.prilarex.cards.app.mods.getInstalledMods":
                        getInstalledMods(intent);
                        break;
                    case "com.prilarex.cards.app.mods.deploySampleMod":
                        maybeDeploySampleMod(intent);
                        break;
                    case "com.prilarex.cards.app.mods.removeMod":
                        removeMod(intent);
                        break;
                }
        }
    }

    private void maybeDeploySampleMod(Intent intent) {
        // Only IOException is caught and returned. On failure its message is toasted and the
        // sampleModDeployed broadcast carries responseCode false; on success it carries true.
        new AsyncTask<Intent, Void, Exception>() {
            @Override
            protected Exception doInBackground(Intent... params) {
                Exception result = null;
                try {
                    modStore.deploySampleMod();
                } catch (IOException e) {
                    result = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Exception result) {
                if (result != null) {
                    new Toaster().toast(CardsApplication.get(), result.getMessage());
                    broadcastManager.sendBroadcast(new Intent("com.prilarex.cards.app.mods.sampleModDeployed")
                            .putExtra("responseCode", false));
                } else {
                    broadcastManager.sendBroadcast(new Intent("com.prilarex.cards.app.mods.sampleModDeployed")
                            .putExtra("responseCode", true));
                }
            }
        }.execute(intent);
    }

    private void getInstalledMods(Intent intent) {
        new AsyncTask<Intent, Void, ArrayList<ModInfo>>() {
            @Override
            protected ArrayList<ModInfo> doInBackground(Intent... params) {
                ArrayList<ModInfo> modInfos = new ArrayList<>();
                // A mod whose manifest cannot be read is logged and left out, so one bad mod does
                // not empty the whole list.
                for (String modName : modStore.getMods())
                {
                    try {
                        modInfos.add(modStore.getModInfo(modName));
                    } catch (IOException ex) {
                        Logger.getLogger(ModServiceHandler.class.getName()).log(Level.WARNING, "Unable to read module", ex);
                    }
                }
                return modInfos;
            }

            @Override
            protected void onPostExecute(ArrayList<ModInfo> result) {
                // The list is sent as the parcelable extra "mods", which works because ModInfo is
                // Parcelable.
                broadcastManager.sendBroadcast(new Intent("com.prilarex.cards.app.mods.installedMods")
                                .putParcelableArrayListExtra("mods", result)
                                .putExtra("responseCode", true));
            }

            @Override
            protected void onCancelled() {
                // If the task is cancelled, the broadcast carries responseCode false and no mod
                // list.
                broadcastManager.sendBroadcast(new Intent("com.prilarex.cards.app.mods.installedMods")
                        .putExtra("responseCode", false));
            }
        }.execute(intent);
    }

    private void removeMod(Intent intent) {
        new AsyncTask<Intent, Void, Throwable>() {
            @Override
            protected Throwable doInBackground(Intent... params) {
                // The mod name comes from the "modName" extra of the intent passed to execute.
                String modName = params[0].getStringExtra("modName");
                Throwable result = null;
                try {
                    modStore.removeMod(modName);
                } catch (IOException e) {
                    result = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Throwable exception) {
                // A failure is only toasted. modsUpdated is broadcast, without extras, only after
                // a successful removal.
                if (exception != null) {
                    new Toaster().toast(CardsApplication.get(), "Unable to delete mod: " + exception.getMessage());
                } else {
                    broadcastManager.sendBroadcast(new Intent("com.prilarex.cards.app.mods.modsUpdated"));
                }
            }
        }.execute(intent);
    }
}
