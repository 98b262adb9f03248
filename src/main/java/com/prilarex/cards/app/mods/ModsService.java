package com.prilarex.cards.app.mods;

import android.content.Intent;
import android.os.Handler;

import com.prilarex.android.util.asyncintentservice.AsyncIntentService;

/**
 * The ModsService supervises the Mods system. It handles instigating various requests on the
 * mods folder, such as deploying the sample mod, listing installed mods and removing a mod.
 */
public class ModsService extends AsyncIntentService
{
    /**
     * Reply is ACTION_RESPONSE_SAMPLE_MOD_DEPLOYED.
     */
    public final static String ACTION_DEPLOY_SAMPLE_MOD = "com.prilarex.cards.app.mods.deploySampleMod";
    /**
     * The service will broadcast {@link #ACTION_RESPONSE_SAMPLE_MOD_DEPLOYED} to signify when the
     * sample mod has been deployed.
     */
    public static final String ACTION_RESPONSE_SAMPLE_MOD_DEPLOYED = "com.prilarex.cards.app.mods.sampleModDeployed";

    /**
     * Send this in an Intent, and the service will reply with a broadcast of
     * {@link #ACTION_RESPONSE_GET_INSTALLED_MODS} containing a list of
     * {@link ModInfo}.
     */
    public final static String ACTION_GET_INSTALLED_MODS = "com.prilarex.cards.app.mods.getInstalledMods";
    /**
     * The service response to {@link #ACTION_GET_INSTALLED_MODS}.
     */
    public final static String ACTION_RESPONSE_GET_INSTALLED_MODS = "com.prilarex.cards.app.mods.installedMods";
    /**
     * Use this as an intent extra with {@link #ACTION_RESPONSE_GET_INSTALLED_MODS} to retrieve
     * the installed mods. The extra will be of type List&lt;{@link ModInfo}&gt;.
     */
    public final static String EXTRA_MODS = "mods";

    /**
     * The service will broadcast {@link #ACTION_BROADCAST_MODS_UPDATED} to signify when any
     * mod is added, updated or removed.
     */
    public final static String ACTION_BROADCAST_MODS_UPDATED = "com.prilarex.cards.app.mods.modsUpdated";

    /**
     * Send this in an Intent to remove from the device the mod with the name as the value of
     * the {@link #EXTRA_MOD_NAME} extra.
     */
    public final static String ACTION_REMOVE_MOD = "com.prilarex.cards.app.mods.removeMod";

    /**
     * Extra used with ACTION_REMOVE_MOD to give the mod's name.
     */
    public static final String EXTRA_MOD_NAME = "modName";

    /**
     * Created in onCreate; all accepted actions are passed through it.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be created before any intent is handled, since onHandleIntent uses the handler with
        // no null check.
        handler = new ModServiceHandler();
    }

    @Override
    protected void onHandleIntent(Intent intent, int startId) {
        /*
         * Pass all work on to the ModServiceHandler.
         */
        switch (intent.getAction()) {
            case ACTION_DEPLOY_SAMPLE_MOD:
            case ACTION_GET_INSTALLED_MODS:
            case ACTION_REMOVE_MOD:
                // Message code 0 for every action; the handler reads the action from the intent in
                // obj. Actions not listed here are dropped without any reply.
                handler.sendMessage(handler.obtainMessage(0, intent));
                break;
        }
    }
}
