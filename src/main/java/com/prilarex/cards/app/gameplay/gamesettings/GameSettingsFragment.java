/*
 * Shows a game's settings as an Android preference screen built from server-supplied setting
 * descriptors, and keeps local values and the server in step both ways. onCreate waits for the
 * game context to start. It then either requests the settings from the game client, or, if
 * setSettings ran first, leaves onResume to replay the cached list through the same callback. Once
 * the screen is built and the client has started, it registers a shared-preferences listener,
 * subscribes to the client's event bus and pushes local values. Local edits are sent to the
 * server, with a refetch on failure. Incoming change messages update the cache, write shared
 * preferences and ask the host to refresh.
 */
package com.prilarex.cards.app.gameplay.gamesettings;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.android.util.toast.Toaster;
import com.prilarex.android.util.view.XFractionProperty;
import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.cards.app.preferences.DeckCustomiserPreference;
import com.prilarex.cards.app.preferences.DeckTypePreference;
import com.prilarex.cards.app.preferences.IntPreference;
import com.prilarex.cards.app.preferences.StylableEditTextPreference;
import com.prilarex.cards.app.util.PreferenceFragments;
import com.prilarex.cards.client.GameClient;
import com.prilarex.cards.rest.api.GameSettingDTO;
import com.prilarex.cards.websocket.api.GameSettingChangedMessage;
import com.prilarex.utils.name.Names;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.Response;

public class GameSettingsFragment extends PreferenceFragment {
    public static final Logger log = Logger.getLogger(GameSettingsFragment.class.getName());

    /**
     * When true, an empty visible list hides the "no settings" message, and a non-empty list makes
     * the fragment's root view visible.
     */
    public static final String ARG_ZERO_HEIGHT_WHEN_EMPTY = "zero_height_when_empty";
    /**
     * When true, only settings flagged 0x20 are listed, and every unlocked setting is editable;
     * otherwise editing also needs flag 0x10.
     */
    public static final String ARG_GAME_NOT_STARTED = "game_not_started";
    /**
     * Disables every widget and makes pushSettings send nothing.
     */
    public static final String ARG_READ_ONLY = "read_only";
    /**
     * Applies the PreferenceAppTheme theme to the edit-text preferences after the screen is built.
     */
    public static final String ARG_INSERT_THEME = "insert_theme";
    /**
     * When true, onCreateView hides the back text view.
     */
    public static final String ARG_HIDE_NAVIGATION = "show_navigation";

    /**
     * Set by the initial load callback after the screen is built, so a later onStarted can
     * register listeners immediately.
     */
    private boolean settingsDisplayed;

    /**
     * The host activity, cast in onCreate; supplies the game context and applies setting lists to
     * preferences.
     */
    private GameSettingsProvider settingsProvider;
    /**
     * Set only when the host activity implements the controller interface, and cleared again on
     * detach.
     */
    private GameSettingsFragmentController controller;

    /**
     * The empty arguments bundle is created here, so callers can put the ARG_ flags into
     * getArguments() before the fragment is attached.
     */
    public GameSettingsFragment() {
        Bundle args = new Bundle();
        setArguments(args);
    }

    public interface GameSettingsFragmentController {
        void onFragmentAttached(GameSettingsFragment fragment);
        void onFragmentDetached(GameSettingsFragment fragment);
    }

    /**
     * Non-null only while this fragment is subscribed, so each unregister path runs at most once.
     */
    private EventBus gameClientEventBus;

    // Set when the settings were supplied before creation; replayed in onResume.
    private InvocationCallback<List<GameSettingDTO>> onGameSettingsReceived;

    // Registers the listeners. Set once the client has started and run once the settings are displayed, since we
    // don't register event handlers until the settings from the server have arrived.
    private Runnable registerListeners;

    /**
     * One-shot flag: the next onCreateAnimator call returns no animation and clears it.
     */
    private boolean refreshing;

    private View preferencesView;

    /**
     * Cached descriptors; change messages and the preferences listener look settings up here by
     * name, and pushSettings sends each one.
     */
    private final List<GameSettingDTO> settingInfos = Lists.newArrayList();
    /**
     * Widgets keyed by setting name; a change message for a name with no widget is ignored.
     */
    private final Map<String, Preference> preferencesByName = Maps.newHashMap();

    private boolean destroyed = false;
    /**
     * Guards unregistering the shared-preferences listener in onDestroy.
     */
    private boolean prefsListenerRegistered;

    /**
     * Replaces the cache; if called before onCreate, the fragment takes the replay path instead of
     * requesting settings from the server.
     */
    public void setSettings(List<GameSettingDTO> settingInfos) {
        this.settingInfos.clear();
        this.settingInfos.addAll(settingInfos);
    }

    /**
     * Reloads settings after a failed push, so both the screen and the cache match the server
     * again; the cache is replaced, not appended to.
     */
    private void refetchSettingsFromServer() {
        InvocationCallback<List<GameSettingDTO>> callback = new SimpleMainThreadCallback<List<GameSettingDTO>>(getActivity()) {
            @Override
            protected void completedImpl(List<GameSettingDTO> result) {
                log.info("Populating settings activity");
                settingsProvider.updatePreferences(result);
                refreshPreferencesScreen(result);
                settingInfos.clear();
                settingInfos.addAll(result);
            }
        };
        settingsProvider.getGameContext().getGameClient().getSettings().submit(callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.info("onCreate");
        super.onCreate(savedInstanceState);
        // The host activity must implement GameSettingsProvider, otherwise this cast throws
        // ClassCastException.
        settingsProvider = (GameSettingsProvider) getActivity();
        // Step 4. when both our async callback and the GameContext event firing have occurred,
        // register the event handlers.
        Runnable completionCallback = new Runnable() {
            @Override
            public void run() {
                // The async callbacks can arrive after onDestroy, so nothing is registered once
                // the fragment is destroyed.
                if (!destroyed) {
                    log.info("Registering listeners");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    prefs.registerOnSharedPreferenceChangeListener(prefsListener);
                    prefsListenerRegistered = true;
                    gameClientEventBus = settingsProvider.getGameContext().getGameClient().getEventBus();
                    gameClientEventBus.register(GameSettingsFragment.this);
                    // Sends the current local values once both listeners are in place.
                    pushSettings();
                }
            }
        };

        // Step 3. callback on async initial setting load.
        InvocationCallback<List<GameSettingDTO>> callback = new SimpleMainThreadCallback<List<GameSettingDTO>>(getActivity()) {
            @Override
            protected void completedImpl(List<GameSettingDTO> result) {
                if (!destroyed) {
                    log.info("Populating settings activity");
                    settingsProvider.updatePreferences(result);
                    refreshPreferencesScreen(result);
                    // onResume empties the cache before replaying it, so this append does not
                    // duplicate entries.
                    settingInfos.addAll(result);
                    settingsDisplayed = true;
                    // If onStarted has not run yet, registerListeners is null, and onStarted
                    // registers them later because settingsDisplayed is now true.
                    if (registerListeners != null) {
                        registerListeners.run();
                    }
                }
            }
        };
        GameContext.StartStopAdapter startStopAdapter = new GameContext.StartStopAdapter() {
            public void onStarted() {
                log.info("Client started");
                registerListeners = completionCallback;
                // With no preloaded settings, ask the server; with preloaded ones, onResume builds
                // the screen, so listeners are registered here only if that has already happened.
                if (onGameSettingsReceived == null) {
                    log.log(Level.INFO, "Requesting settings from {0}... ", settingsProvider);
                    GameContext gameContext = settingsProvider.getGameContext();
                    // With a null game context no request is sent, and the screen stays unbuilt.
                    if(gameContext!=null){
                        gameContext.getGameClient().getSettings().submit(callback);
                    }
                } else if (settingsDisplayed) {
                    registerListeners.run();
                }
            }

            // Stops event-bus messages from a stopping client; the shared-preferences listener
            // stays registered until onDestroy.
            public void onStopping() {
                if (gameClientEventBus != null) {
                    gameClientEventBus.unregister(GameSettingsFragment.this);
                    gameClientEventBus = null;
                }
            }

            public void onFailure(Throwable t) {
                new Toaster().toast(getActivity(), R.string.unable_to_contact_server);
            }
        };

        // Step 2. Handle settings received from lobby
        if (!settingInfos.isEmpty()) {
            log.info("Setting info is populated already");
            // The replay waits for onResume because refreshPreferencesScreen uses getView(), which
            // exists only after onCreateView.
            onGameSettingsReceived = callback;
        }

        // Step 1. Register for the GameContext event that will start the ball rolling.
        settingsProvider.getGameContext().doAfterStarted(startStopAdapter);
    }

    @Override
    public void onResume() {
        log.info("onResume");

        super.onResume();
        // The list is copied and the cache cleared so that the callback's addAll rebuilds the
        // cache with the same entries; this runs on every resume while onGameSettingsReceived is
        // set.
        if (onGameSettingsReceived != null) {
            List<GameSettingDTO> settingDTOs = Lists.newArrayList(settingInfos);
            settingInfos.clear();
            onGameSettingsReceived.completed(settingDTOs);
        }
    }
    
    @Override
    public void onDestroy() {
        destroyed  = true;
        if (prefsListenerRegistered) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
        // Unregisters only while subscribed and while the game context and its client are still
        // present.
        if (gameClientEventBus != null && settingsProvider.getGameContext() != null &&
                settingsProvider.getGameContext().getGameClient() != null) {
            gameClientEventBus.unregister(this);
            gameClientEventBus = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup preferencesParentView =
                (ViewGroup) inflater.inflate(R.layout.game_settings_fragment, container, false);
        // The standard preference list is nested inside the custom layout, so the layout's back
        // and no-settings views sit beside it.
        preferencesView = super.onCreateView(inflater, preferencesParentView, savedInstanceState);
        preferencesParentView.addView(preferencesView);
        if (getArguments().getBoolean(ARG_HIDE_NAVIGATION, false)) {
            View backTextView = preferencesParentView.findViewById(R.id.game_settings_back_textview);
            backTextView.setVisibility(View.GONE);
        }
        return preferencesParentView;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Returns null (no animation) once after setRefreshing(true); otherwise XFractionProperty
        // runs from 1 to 0 when entering and from 0 to 1 when exiting, over 500 ms.
        ObjectAnimator result = null;
        if (refreshing) {
            refreshing = false;
        } else {
            View view = getView();
            if (enter) {
                result = ObjectAnimator.ofFloat(null, new XFractionProperty(), 1f, 0f);
            } else {
                result = ObjectAnimator.ofFloat(null, new XFractionProperty(), 0f, 1f);
            }
            result.setDuration(500);
        }
        return result;
    }

    private void refreshPreferencesScreen(List<GameSettingDTO> settings) {
        // "background" and "card_back" are never listed; for example, before the start flags 0x21
        // are shown and flags 0x01 are hidden.
        List<GameSettingDTO> visibleSettings =
                Lists.newArrayList(Iterables.filter(settings, new Predicate<GameSettingDTO>() {
                    @Override
                    public boolean apply(GameSettingDTO input) {
                        // Before the game starts, only settings flagged 0x20 are shown
                        return !"background".equals(input.getName()) &&
                                !"card_back".equals(input.getName()) &&
                                (!getArguments().getBoolean(ARG_GAME_NOT_STARTED) ||
                                        (input.getFlags() & 0x20) != 0);
                    }
                }));
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        root.setTitle(R.string.game_settings_title);
        // The message shows only when nothing is visible and ARG_ZERO_HEIGHT_WHEN_EMPTY is off.
        boolean displayEmptyMessage = visibleSettings.isEmpty() && !getArguments().getBoolean(ARG_ZERO_HEIGHT_WHEN_EMPTY, false);
        getView().findViewById(R.id.game_settings_no_settings_textview).setVisibility(displayEmptyMessage ? View.VISIBLE : View.GONE);
        // The root view is only ever made visible here, never hidden.
        if (!visibleSettings.isEmpty() && getArguments().getBoolean(ARG_ZERO_HEIGHT_WHEN_EMPTY)) {
            getView().findViewById(R.id.game_settings_fragment_root_view).setVisibility(View.VISIBLE);
        }
        if (preferencesView != null) {
            preferencesView.setVisibility(visibleSettings.isEmpty() ? View.GONE : View.VISIBLE);
        }
        for (final GameSettingDTO setting : visibleSettings) {
            Preference prefWidget = null;
            // Low nibble of the flags: value type (1 boolean, 3 int, 4 text)
            int valueType = setting.getFlags() & 0xf;
            // 0x80: edited through a dialog, whose kind is in bits 0xf00
            if ((setting.getFlags() & 0x80) != 0) {
                int editorType = setting.getFlags() & 0xf00;
                // 256 is 0x100 and 1024 is 0x400; any other editor kind leaves prefWidget null.
                if (256 == editorType) {
                    DeckCustomiserPreference deckCustomiser = new DeckCustomiserPreference(getActivity(), null);
                    deckCustomiser.setDialogTitle(setting.getDescription());
                    prefWidget = deckCustomiser;
                } else if (1024 == editorType) {
                    DeckTypePreference dialogFragment = new DeckTypePreference(getActivity(), null);
                    dialogFragment.setDialogTitle(setting.getDescription());
                    prefWidget = dialogFragment;
                }
            } else if (1 == valueType) {
                prefWidget = new CheckBoxPreference(getActivity(), null, android.R.attr.checkBoxPreferenceStyle);
            } else if (3 == valueType) {
                IntPreference intPref = new IntPreference(getActivity());
                // Vetoes any value not in the allowed list, and an empty list accepts any int; the
                // match uses the string form, so allowed [2, 3] rejects 5 and keeps the old value.
                intPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        List<String> allowedValues = setting.getAllowedValues();
                        return  allowedValues.isEmpty() || allowedValues.contains(String.valueOf(newValue));
                    }
                });
                prefWidget = intPref;
            } else if (4 == valueType) {
                EditTextPreference textPref = new StylableEditTextPreference(getActivity(), null, android.R.attr.editTextPreferenceStyle);
                prefWidget = textPref;
            }
            // Settings with any other value type, such as a low nibble of 2, get no widget and no
            // entry in preferencesByName.
            if (prefWidget != null) {
                prefWidget.setTitle(setting.getLabel());
                prefWidget.setSummary(setting.getDescription());
                // The key combines game type and setting name; pushSettings and the listener
                // derive the same key, so edits are matched back to settings.
                prefWidget.setKey(GameSettings.preferenceKey(settingsProvider.getGameContext().getGameType(), setting.getName()));
                prefWidget.setPersistent(true);
                // 0x40 locks the setting; after the start only settings flagged 0x10 may change
                boolean enabled = !getArguments().getBoolean(ARG_READ_ONLY, false) && ((setting.getFlags() & 0x40) == 0) && (
                        getArguments().getBoolean(ARG_GAME_NOT_STARTED, false) ||
                                ((setting.getFlags() & 0x10) != 0)
                );
                prefWidget.setEnabled(enabled);
                root.addPreference(prefWidget);
                preferencesByName.put(setting.getName(), prefWidget);
            }
        }

        if (getArguments().getBoolean(ARG_INSERT_THEME, false)) {
            Context dialogContext = new ContextThemeWrapper(getActivity(), R.style.PreferenceAppTheme);
            PreferenceFragments.fixupBrokenEditTexts(dialogContext.getTheme(), root);
        }

        // Replaces any screen built earlier.
        setPreferenceScreen(root);
    }

    public void pushSettings() {
        // In read-only mode nothing is sent; otherwise each cached setting goes to
        // GameContext.pushSetting with its per-game key.
        if (!getArguments().getBoolean(ARG_READ_ONLY, false)) {
            GameClient client = settingsProvider.getGameContext().getGameClient();
            for (GameSettingDTO setting : settingInfos) {
                String prefKey = GameSettings.preferenceKey(settingsProvider.getGameContext().getGameType(), setting.getName());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                GameContext.pushSetting(client, prefs, setting, prefKey);
            }
        }
    }

    /**
     * Delivered by the client event bus after registration. Only settings that are both cached and
     * shown are updated, and a message that repeats the current value writes nothing and requests
     * no refresh.
     */
    @Subscribe
    @SuppressLint("CommitPrefEdits")
    public void onGameSettingChangedMessage(GameSettingChangedMessage msg) {
        Optional<GameSettingDTO> setting = Iterables.tryFind(settingInfos, Names.withName(msg.getSettingName()));
        Preference uiPreference = preferencesByName.get(msg.getSettingName());
        boolean changed = false;
        if (setting.isPresent() && uiPreference != null) {
            int valueType = setting.get().getFlags() & 0xf;

            // Value types other than 1, 3 and 4 leave changed false.
            switch (valueType) {
                case 1: // boolean
                    changed = setting.get().isBooleanValue() != msg.isBooleanValue();
                    setting.get().setBooleanValue(msg.isBooleanValue());
                    break;
                case 4: // text
                    changed = !Objects.equal(setting.get().getStringValue(), msg.getStringValue());
                    setting.get().setStringValue(msg.getStringValue());
                    break;
                case 3: // int
                    changed = setting.get().getIntValue() != msg.getIntValue();
                    setting.get().setIntValue(msg.getIntValue());
                    break;

            }
        }
        if (changed) {
            // The preference is written with apply(), and the provider then gets the updated cache
            // for a refresh.
            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            GameSettings.applySetting(
                    prefsEditor,
                    setting.get(),
                    settingsProvider.getGameContext().getGameType());
            prefsEditor.apply();
            settingsProvider.requestSettingsRefresh(settingInfos);
        }
    }

    @Override
    public void onDetach() {
        if (controller != null) {
            controller.onFragmentDetached(GameSettingsFragment.this);
            controller = null;
        }
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities that do not implement the controller interface simply get no attach or detach
        // notices.
        if (activity instanceof GameSettingsFragmentController) {
            controller = (GameSettingsFragmentController) activity;
            controller.onFragmentAttached(this);
        }
    }

    /**
     * Reacts only to game-setting keys, and not while the provider reports that it is updating
     * preferences, so values applied from the server are not pushed back.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (GameSettings.isGameSettingsPreference(key) && !settingsProvider.isUpdatingPreferences()) {
                String settingName = GameSettings.settingName(key);
                GameSettingDTO gameSettingDTO =
                        Iterables.tryFind(settingInfos, Names.withName(settingName)).orNull();
                // Keys for settings not in the cache are ignored.
                if (gameSettingDTO != null) {
                    GameContext.pushSetting(
                            settingsProvider.getGameContext().getGameClient(),
                            prefs,
                            gameSettingDTO,
                            key,
                            new SimpleMainThreadCallback<Response>(getActivity()) {
                                @Override
                                protected void completedImpl(Response result) {
                                    // A non-2xx response counts as failure: a 400 with a non-empty
                                    // body is shown as a toast, then failedImpl refetches so the
                                    // screen returns to the server's values.
                                    if (result.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                                        if (result.getStatus() == Response.Status.BAD_REQUEST.getStatusCode()) {
                                            String error = result.readEntity(String.class);
                                            if (!Strings.isNullOrEmpty(error)) {
                                                new Toaster().toast(CardsApplication.get(), error);
                                            }
                                        }
                                        failedImpl(new WebApplicationException(result));
                                    }
                                }

                                @Override
                                protected void failedImpl(Throwable error) {
                                    refetchSettingsFromServer();
                                }
                            }
                    );
                }
            }
        }
    };
}
