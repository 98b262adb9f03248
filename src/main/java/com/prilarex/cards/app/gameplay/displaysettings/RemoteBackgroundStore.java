/*
 * Keeps the list of backgrounds offered in a game, starting with one built-in entry and replacing
 * it with the server's list once init gets a reply. The current background name comes from the
 * game's "background" setting, both at init and from later setting-change messages. Every change
 * is announced on the game client's event bus. Picking a background does not change the current
 * one directly; it is written to shared preferences under a per-game-type key.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.gamesettings.GameSettings;
import com.prilarex.cards.rest.api.BackgroundDTO;
import com.prilarex.cards.rest.api.GameSettingDTO;
import com.prilarex.cards.websocket.api.GameSettingChangedMessage;
import com.prilarex.utils.name.Names;

import java.util.List;

public class RemoteBackgroundStore implements BackgroundStore {

    private final GameController controller;
    /**
     * Starts with the built-in background, so the list is not empty and backgrounds.get(0) has an
     * element before the server list arrives.
     */
    private final List<BackgroundInfo> backgrounds = Lists.newArrayList((BackgroundInfo) new SimpleBackgroundInfo(R.drawable.background,
                R.string.background_beize, "beize", R.color.beize_pile_highlight, false));
    /**
     * Name of the background the game currently uses; it stays null until the first setting reply
     * or change message.
     */
    private String selectedBackground;
    private boolean applyingSettingsFromServer = false;

    public RemoteBackgroundStore(GameController controller) {
        this.controller = controller;
    }

    public void init() {
        // The list and the current setting are requested independently, and either reply can
        // arrive first.
        controller.getCardsClient().getBackgrounds().submit(new SimpleMainThreadCallback<List<BackgroundDTO>>(controller.getActivity()) {

            @Override
            protected void completedImpl(List<BackgroundDTO> newAssets) {
                // The built-in entry is dropped here, so after this reply only server backgrounds
                // are offered.
                backgrounds.clear();
                for (BackgroundDTO asset : newAssets) {
                    BackgroundInfo bgInfo = new RemoteBackgroundInfo(asset, controller);
                    backgrounds.add(bgInfo);
                }
                // The event carries this store's own list rather than a copy.
                controller.getGameClient().getEventBus().post(new AssetListChangedEvent(backgrounds));
            }
        });

        controller.getGameClient().getSetting("background").submit(new SimpleMainThreadCallback<GameSettingDTO>(controller.getActivity()) {
            @Override
            protected void completedImpl(GameSettingDTO setting) {
                selectedBackground = setting.getStringValue();
                controller.getGameClient().getEventBus().post(new AssetChangedEvent(AssetChangeType.CURRENT_ASSET_CHANGED));
            }
        });
    }

    @Override
    public List<? extends BackgroundInfo> getBackgrounds() {
        return backgrounds;
    }

    @Override
    public BackgroundInfo getDefaultBackground() {
        // Looks up the current name in the list and falls back to the first entry when it is not
        // there; with no current name, it looks for the built-in name instead. For example, before
        // any reply the name is null, so the search for "beize" finds the built-in entry and
        // returns it.
        return selectedBackground != null ?
                Iterables.tryFind(backgrounds, Names.withName(selectedBackground)).or(backgrounds.get(0)) :
                Iterables.tryFind(backgrounds, Names.withName("beize")).or(backgrounds.get(0));
    }

    @Override
    public void setDefaultBackground(BackgroundInfo background) {
        // Only saves to preferences, keyed by game type, and saves nothing when there is no game
        // type. The current background changes only when the game setting comes back through init
        // or onGameSettingChanged.
        String prefsKey = getPrefsKey();
        if (prefsKey != null) {
            getPrefs().edit().putString(prefsKey, background.getName()).apply();
        }
    }

    private String getPrefsKey() {
        return controller.getGameType() == null ? null : GameSettings.preferenceKey(controller.getGameType().getName(), "background");
    }

    private static SharedPreferences getPrefs() {
        // Uses the application context, so it works without an activity, and it reads the same
        // default preference file the display settings fragment listens to.
        return PreferenceManager.getDefaultSharedPreferences(CardsApplication.get());
    }

    public void onGameSettingChanged(GameSettingChangedMessage msg) {
        // Messages for any other setting are ignored.
        if ("background".equals(msg.getSettingName())) {
            selectedBackground = msg.getStringValue();
            controller.getGameClient().getEventBus().post(new AssetChangedEvent(AssetChangeType.CURRENT_ASSET_CHANGED));
        }
    }

    public static class AssetListChangedEvent {
        public final List<BackgroundInfo> assets;

        private AssetListChangedEvent(List<BackgroundInfo> assets) {
            this.assets = assets;
        }
    }

    /**
     * CURRENT_ASSET_CHANGED means the selected name changed; ASSET_LOADED means a full-size image
     * for one background has been decoded.
     */
    public enum AssetChangeType {
        CURRENT_ASSET_CHANGED,
        ASSET_LOADED
    }

    public static class AssetChangedEvent {
        public final BackgroundInfo backgroundInfo;
        public final BitmapDrawable drawable;
        public final AssetChangeType changeType;

        /**
         * Used when a full-size image has loaded; it carries the background and its drawable.
         */
        public AssetChangedEvent(BackgroundInfo backgroundInfo, BitmapDrawable bitmapDrawable) {
            this.backgroundInfo = backgroundInfo;
            this.drawable = bitmapDrawable;
            this.changeType = AssetChangeType.ASSET_LOADED;
         }

        /**
         * Used for selection changes. The drawable and background are both null, so handlers must
         * check changeType before using them.
         */
        public AssetChangedEvent(AssetChangeType changeType) {
            this.changeType = changeType;
            this.drawable = null;
            this.backgroundInfo = null;
        }
    }
}
