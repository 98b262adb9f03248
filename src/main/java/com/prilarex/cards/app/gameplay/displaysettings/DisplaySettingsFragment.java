/*
 * Shows the in-game display settings screen: horizontal pickers for background, card back and
 * deck, a corner-index checkbox, console and mute toggles, a feedback link and a way into the deck
 * shop. It listens on two event buses. The cards client bus is used from onCreateView to
 * onDestroyView for deck changes. The game client bus is used only while the fragment is both
 * resumed and joined to a game, for background and card-back asset changes that redraw the
 * pickers. Changes to the background and card-back preferences are forwarded by a preference
 * listener to the game client as game settings.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.common.base.Objects;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.prilarex.android.util.animation.Animators;
import com.prilarex.cards.R;
import com.prilarex.cards.app.decks.chooser.DeckChooserAdapter;
import com.prilarex.cards.app.decks.chooser.DeckChooserStore;
import com.prilarex.cards.app.dlc.DeckInfo;
import com.prilarex.cards.app.feedback.FeedbackDialogFragment;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.GamePlayActivity;
import com.prilarex.cards.app.gameplay.gamesettings.GameSettings;
import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.cards.app.lobby.GameContextAdapter;
import com.prilarex.cards.app.lobby.GameContextListener;
import com.prilarex.cards.client.GameClient;
import com.prilarex.util.android.connectivity.NetworkChecker;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DisplaySettingsFragment extends Fragment implements DeckChooserAdapter.DeckChooserAdapterListener {

    private static final Logger log = Logger.getLogger(DisplaySettingsFragment.class.getName());
    public static final String GAME_SETTINGS_FRAGMENT = "game_settings_fragment";
    public static final String DISPLAY_SETTINGS_FRAGMENT = "display_settings";
    public static final String BACK_STACK_GAME_SETTINGS = "back_stack_game_settings";
    /**
     * Holds the same value as BACK_STACK_GAME_SETTINGS, so a back-stack entry recorded under
     * either name looks the same.
     */
    public static final String BACK_STACK_DECK_STORE_SETTINGS = BACK_STACK_GAME_SETTINGS;

    private RecyclerView bgRecyclerView;
    private RecyclerView cardBackRecyclerView;
    private GameController controller;
    private View sendFeedbackView;
    /**
     * Set once the game is joined. Together with resumed, it decides whether this fragment should
     * be on the game client's event bus, and onPause unregisters only when both are true.
     */
    private boolean joined;
    private boolean resumed;

    /**
     * Added in onResume and removed in onPause, so join callbacks only arrive while the fragment
     * is in the foreground.
     */
    private GameContextListener gameContextListener = new GameContextAdapter() {
        @Override
        public void onGameJoined(boolean rejoin, Throwable failure) {
            controller.getGameClient().getEventBus().register(DisplaySettingsFragment.this);
            joined = true;
            maybeSubscribeGameEventBus();
        }

        @Override
        public void onDetached(GameContext gameContext) {
            super.onDetached(gameContext);
        }
    };
    private RecyclerView deckRecyclerView;
    private DeckChooserAdapter deckAdapter;
    private RemoteDeckStore deckStore;
    private CheckBox cornerIndexCheckBox;
    private CheckBox muteAudioCheckBox;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The host activity must be a GamePlayActivity, since any other activity makes this cast
        // throw, and every later use of controller depends on it.
        controller = (GamePlayActivity) context;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        return Animators.slideInOutFragmentTransition(transit, enter, 500, 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.log(Level.INFO, "onCreateView");
        View view = inflater.inflate(R.layout.display_settings_fragment, container, false);

        // Each picker is a horizontal list with its own layout manager, because a RecyclerView
        // needs a layout manager to show items and one manager cannot be attached to two lists.
        bgRecyclerView = view.findViewById(R.id.background_chooser_recyclerview);
        LinearLayoutManager bgLayoutMgr = new LinearLayoutManager(container.getContext());
        bgLayoutMgr.setOrientation(LinearLayoutManager.HORIZONTAL);
        bgRecyclerView.setLayoutManager(bgLayoutMgr);
        BackgroundChooserAdapter bgChooserAdapter = new BackgroundChooserAdapter(controller.getBackgroundStore());
        bgRecyclerView.setAdapter(bgChooserAdapter);
        bgRecyclerView.addOnItemTouchListener(touchListener);

        cardBackRecyclerView = view.findViewById(R.id.card_back_chooser_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(container.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        cardBackRecyclerView.setLayoutManager(linearLayoutManager);
        CardBackChooserAdapter cardBackChooserAdapter = new CardBackChooserAdapter(controller.getCardBackStore());
        cardBackRecyclerView.setAdapter(cardBackChooserAdapter);
        cardBackRecyclerView.addOnItemTouchListener(touchListener);

        deckRecyclerView = view.findViewById(R.id.deck_chooser_recyclerview);
        // Host checks use the hosted game's owner id. Both this one and the isHostHuman check
        // below use Objects.equal and tolerate a null owner id.
        boolean isOwner = controller.getHostedGame() != null && Objects.equal(controller.getHostedGame().getOwnerPlayerId(), controller.getPlayerId());
        EventBus cardsClientEventBus = controller.getCardsClient().getEventBus();
        // The deck store starts from the "deck" game setting as its current choice and is told
        // whether this player owns the game. It is released in onDestroyView.
        deckStore = new RemoteDeckStore(getActivity(), controller.getCardsClient(), controller, isOwner,
                cardsClientEventBus, controller.getSetting("deck", String.class), false);
        boolean isHostHuman = controller.getHostedGame() != null && Objects.equal(controller.getHostedGame().getOwnerPlayerId(), controller.getPlayerId());
        // Passing this as the listener routes the adapter's shop and info taps back to
        // onStoreClicked and onInfoClicked.
        deckAdapter = new DeckChooserAdapter(deckStore, cardsClientEventBus, isHostHuman, this, true);
        deckRecyclerView.setAdapter(deckAdapter);
        deckRecyclerView.addOnItemTouchListener(touchListener);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.getActivity());
        // Registered here and unregistered in onDestroyView, so background and card-back
        // preference writes are only forwarded while this view exists.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        sendFeedbackView = view.findViewById(R.id.game_settings_send_feedback);
        sendFeedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new FeedbackDialogFragment().show(getFragmentManager(), null);
            }
        });
        // Deck list and item events from the cards client bus refresh the corner-index checkbox.
        // This registration is undone in onDestroyView.
        cardsClientEventBus.register(this);
        cornerIndexCheckBox = view.findViewById(R.id.corner_index_checkbox);
        cornerIndexCheckBox.setChecked(prefs.getBoolean("showCornerIndexLabels", false));
        // An OnCheckedChangeListener also fires on programmatic setChecked calls, so when
        // refreshCornerIndexLayout unchecks the box for a deck without corner labels, false is
        // saved to the preference as well.
        cornerIndexCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.edit().putBoolean("showCornerIndexLabels", b).apply();
            }
        });
        // Console option is only shown for game types that support it
        boolean showConsole = controller.getGameType() != null && (controller.getGameType().getSupportedFeatures() & 0x80000) != 0;
        view.findViewById(R.id.console_layout).setVisibility(showConsole ? View.VISIBLE : View.GONE);
        CheckBox consoleCheckbox = view.findViewById(R.id.console_checkbox);
        GameController.ConsoleController consoleController = controller.getConsoleController();
        consoleCheckbox.setChecked(consoleController.isConsoleVisible());
        // Console and mute use click listeners, which fire only on user taps, so setting their
        // checked state from code does not call back into the controllers.
        consoleCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                consoleController.setConsoleVisible(((CheckBox) view).isChecked());
            }
        });
        // Its checked state is set in onResume rather than here, so it reflects mute changes made
        // while the fragment was paused.
        muteAudioCheckBox = view.findViewById(R.id.mute_audio_checkbox);
        muteAudioCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.getAudioController().setMuted(((CheckBox) view).isChecked());
            }
        });
        return view;
    }

    /**
     * Runs after each deck list or item change. With no selected deck nothing changes. Otherwise
     * the checkbox is enabled only when the deck supports corner index labels, and an unsupported
     * deck also unchecks it.
     */
    private void refreshCornerIndexLayout() {
        DeckInfo selectedDeck = deckStore.getSelected();
        if (selectedDeck != null) {
            boolean showCornerIndexCheckbox = selectedDeck.isCornerIndexLabelsSupported();
            cornerIndexCheckBox.setEnabled(showCornerIndexCheckbox);
            if (!showCornerIndexCheckbox) {
                cornerIndexCheckBox.setChecked(false);
            }
        }
    }


    /**
     * Shared by the three pickers. On every touch that reaches a list, it asks the parent of this
     * fragment's root view not to intercept the gesture, so a horizontal swipe stays with the
     * list. Returning false leaves RecyclerView to handle the touch itself.
     */
    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        MotionEvent.PointerCoords coordsDown = new MotionEvent.PointerCoords();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            getView().getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {

        }
    };

    static final int SLOP_PX = 3;

    @Override
    public void onStoreClicked() {
        launchStore(null);
    }

    @Override
    public void onInfoClicked(DeckInfo info) {
        launchStore(info);
    }

    private void launchStore(DeckInfo filterDeckInfo) {
        NetworkChecker.NetworkState state = NetworkChecker.newInstance().checkNetwork();
        // Only a definite NO blocks the shop with a dialog; any other answer proceeds.
        if (state.hasInternetCapability == NetworkChecker.Capability.NO) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.iap_internet_dialog_message_decks)
                    .setTitle(R.string.iap_internet_dialog_title)
                    .show();
        } else {
            // This fragment is found by its tag and removed in the same transaction that adds the
            // shop. addToBackStack lets Back reverse both steps and bring the settings back.
            Fragment oldFrag = getFragmentManager().findFragmentByTag(DISPLAY_SETTINGS_FRAGMENT);
            CardDeckShopFragment fragment = filterDeckInfo != null ? CardDeckShopFragment.newFragment(filterDeckInfo.getName()) : new CardDeckShopFragment();
            controller.getActivity().getFragmentManager()
                    .beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .remove(oldFrag)
                    .add(R.id.gameplay_activity_fragment_container, fragment)
                    .addToBackStack(BACK_STACK_DECK_STORE_SETTINGS)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        log.log(Level.INFO,"onResume");
        super.onResume();
        resumed = true;
        // Subscribes to the game bus now if the join has already happened; otherwise onGameJoined
        // handles it when the join arrives.
        maybeSubscribeGameEventBus();
        controller.addGameContextListener(gameContextListener);
        muteAudioCheckBox.setChecked(controller.getAudioController().isMuted());
    }

    /**
     * Guards the game bus registration so it only happens when resumed and joined are both true,
     * the same condition onPause checks before unregistering.
     */
    private void maybeSubscribeGameEventBus() {
        if (resumed && joined)
            controller.getGameClient().getEventBus().register(this);
    }

    /**
     * Card-back changes redraw the whole card-back list; there is no per-item update.
     */
    @Subscribe
    public void onCardBackAssetListChanged(RemoteCardBackStore.AssetListChangedEvent event) {
        cardBackRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Subscribe
    public void onCardBackAssetChanged(RemoteCardBackStore.AssetChangedEvent event) {
        cardBackRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Subscribe
    public void onBackgroundAssetListChanged(RemoteBackgroundStore.AssetListChangedEvent event) {
        bgRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Same name as the handler above but a different parameter type. The event bus dispatches by
     * parameter type, so this one runs for AssetChangedEvent, which is posted both when the
     * current background changes and when a full-size image has loaded.
     */
    @Subscribe
    public void onBackgroundAssetListChanged(RemoteBackgroundStore.AssetChangedEvent event) {
        bgRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Subscribe
    public void onListChangedEvent(DeckChooserStore.ListChangedEvent e) {
        refreshCornerIndexLayout();
    }

    @Subscribe
    public void onItemChangedEvent(DeckChooserStore.ItemChangedEvent e) {
        refreshCornerIndexLayout();
    }

    @Override
    public void onPause() {
        log.log(Level.INFO,"onPause");
        // Undoes onResume in reverse order: first the context listener is removed, then the game
        // bus registration, which was only made when joined and resumed were both true.
        controller.removeGameContextListener(gameContextListener);
        if (joined && resumed)
            controller.getGameClient().getEventBus().unregister(this);
        // Clearing resumed makes maybeSubscribeGameEventBus do nothing until the next onResume.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        log.log(Level.INFO,"onDestroyView");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(controller.getActivity());
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        // Releases the deck store built in onCreateView; each onCreateView builds a new one.
        deckStore.onDestroy();
        controller.getCardsClient().getEventBus().unregister(this);
        super.onDestroyView();
    }

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            // Only keys that GameSettings recognises as game settings are handled. A background
            // choice saved by RemoteBackgroundStore.setDefaultBackground arrives here and is sent
            // to the game client with putSetting, and card backs go the same way. Any other
            // setting name is ignored.
            if (GameSettings.isGameSettingsPreference(s)) {
                String settingName = GameSettings.settingName(s);
                if ("background".equals(settingName)) {
                    GameClient client = controller.getGameClient();
                    // The default only applies when the key no longer holds a value, for example
                    // after it was removed.
                    String defaultBg = "beize";
                    client.putSetting(settingName,
                            sharedPreferences.getString(s, defaultBg)).submit();
                } else if ("card_back".equals(settingName)) {

                    GameClient client = controller.getGameClient();
                    String defaultCardBack = "default";
                    client.putSetting(settingName,
                            sharedPreferences.getString(s, defaultCardBack)).submit();
                }
            }

        }
    };
}
