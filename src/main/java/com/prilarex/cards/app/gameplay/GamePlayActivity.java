/*
 * Runs one card game session: it connects through a retained GameContext fragment, keeps local
 * copies of the server's table, piles, hands, partnerships, game objects and settings, and serves
 * them to the renderables through GameController. Data arrives two ways. REST fetches fill the
 * maps and set bits in netState and in the per-player and per-partnership maps. Websocket messages
 * reach the @Subscribe methods through Guava event buses. Pile, table, partnership and game object
 * messages are checked against local sequence numbers, and a mismatch clears fetch bits or
 * refetches the affected data. Lifecycle callbacks register and unregister the subscribers, and
 * the deferred end screen waits on netWaiters until every required fetch has completed.
 */
package com.prilarex.cards.app.gameplay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.R;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.analytics.Action;
import com.prilarex.cards.app.analytics.Category;
import com.prilarex.cards.app.analytics.Dimension;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.auth.AuthResult;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawables;
import com.prilarex.cards.app.gameplay.carddrawables.LRUCardDrawableCache;
import com.prilarex.cards.app.gameplay.displaysettings.BackgroundInfo;
import com.prilarex.cards.app.gameplay.displaysettings.BackgroundStore;
import com.prilarex.cards.app.gameplay.displaysettings.CardBackStore;
import com.prilarex.cards.app.gameplay.displaysettings.DisplaySettingsButtonModel;
import com.prilarex.cards.app.gameplay.displaysettings.RemoteBackgroundStore;
import com.prilarex.cards.app.gameplay.displaysettings.RemoteCardBackStore;
import com.prilarex.cards.app.gameplay.gamesettings.GameSettings;
import com.prilarex.cards.app.gameplay.gamesettings.GameSettingsFragment;
import com.prilarex.cards.app.gameplay.gamesettings.GameSettingsProvider;
import com.prilarex.cards.app.gameplay.help.Objective;
import com.prilarex.cards.app.gameplay.help.WhatsNext;
import com.prilarex.cards.app.gameplay.ratingdialog.RatingDialogFragment;
import com.prilarex.cards.app.gameplay.rendering.DeferredDraw;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.app.lobby.AbstractLobbyActivity;
import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.cards.app.lobby.GameContextListener;
import com.prilarex.cards.app.sound.AudioController;
import com.prilarex.cards.app.sound.PlayerConnectedChangeEvent;
import com.prilarex.cards.app.sound.PlayerStateChangeEvent;
import com.prilarex.cards.app.sound.SoundMapper;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.client.ClientException;
import com.prilarex.cards.client.ConnectionStatusMessage;
import com.prilarex.cards.client.GameClient;
import com.prilarex.cards.client.NetworkStatus;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.GameObjectDTO;
import com.prilarex.cards.rest.api.GameSettingDTO;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.cards.rest.api.GestureTargetDTO;
import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.rest.api.LayoutInfoDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.NonPlayerDTO;
import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.cards.rest.api.PartnershipDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.cards.rest.api.PlayerDTO;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.cards.rest.api.StatDTO;
import com.prilarex.cards.rest.api.TableDTO;
import com.prilarex.cards.rest.api.actions.ActionDTO;
import com.prilarex.cards.rest.api.actions.ActionInfoDTO;
import com.prilarex.cards.rest.api.actions.DealActionDTO;
import com.prilarex.cards.rest.api.actions.SimpleActionDTO;
import com.prilarex.cards.websocket.api.BroadcastMessage;
import com.prilarex.cards.websocket.api.GameObjectAddRemoveMessage;
import com.prilarex.cards.websocket.api.GameObjectChangedMessage;
import com.prilarex.cards.websocket.api.GameSettingChangedMessage;
import com.prilarex.cards.websocket.api.HostedGameChangedMessage;
import com.prilarex.cards.websocket.api.NonPlayerChangedMessage;
import com.prilarex.cards.websocket.api.PartnershipChangedMessage;
import com.prilarex.cards.websocket.api.PileAddRemoveChangeType;
import com.prilarex.cards.websocket.api.PileAddRemovedMessage;
import com.prilarex.cards.websocket.api.PileChangeType;
import com.prilarex.cards.websocket.api.PileChangedMessage;
import com.prilarex.cards.websocket.api.PilePropertyChangeMessage;
import com.prilarex.cards.websocket.api.PlayerStateChangedMessage;
import com.prilarex.util.android.MainThreadCallback;
import com.prilarex.util.android.button.ButtonModel;
import com.prilarex.util.android.button.RadioButtonModel;
import com.prilarex.util.android.graphics.Transformer;
import com.prilarex.utils.Callback;
import com.prilarex.utils.Comparators;
import com.prilarex.utils.analytics.Analytics;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.StateNo;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.Response;

/**
 * The main activity of the game.
 */
@SuppressLint("AnimatorKeep")
public class GamePlayActivity extends Activity implements ConfirmExitDialogFragment.Controller,
        DealFragment.DealFragmentListener,
        GameController,
        GameMessageDialogFragment.GameMessageDialogFragmentListener,
        VictoryFragment.VictoryFragmentPresenter,
        GameSettingsProvider,
        GameContextListener {

    private static final Logger log = Logger.getLogger(GamePlayActivity.class.getName());
    /**
     * Keys for intent extras and data URI query parameters. gameId, isGameHost and isP2P are read
     * from the URI query and the rest from extras. getIntentForSave replaces the AuthResult extra
     * with the authType, authRealmId and playerId extras.
     */
    public static final String ARG_GAME_ID = "gameId";
    public static final String ARG_IS_RESUME = "isResume";
    public static final String ARG_IS_GAME_HOST = "isGameHost";
    private static final String ARG_GAME_TITLE = "gameLabel";
    private static final String ARG_OWNER_NAME = "ownerName";
    private static final String ARG_TIMESTAMP = "timestamp";
    public static final String ARG_AUTH_RESULT = "com.prilarex.cards.authResult";
    private static final String ARG_AUTH_TYPE = "authType";
    private static final String ARG_AUTH_REALM_ID = "authRealmId";
    public static final String ARG_IS_P2P = "isP2P";
    public static final String ARG_P2P_INSTANCE_NAME = "instanceName";
    private static final String ARG_PLAYER_ID = "playerId";

    /**
     * Bit flags that track fetches. netState holds the received and requested pairs for table
     * piles, table, game objects, players, partnerships and game type. The per-player map reuses
     * 0x01/0x02 for piles and 0x04/0x08 for the hand, and the per-partnership map reuses
     * 0x01/0x02. Equal values therefore live in different fields and never share one int.
     */
    private static final int NET_RECEIVED = 0x01;
    /**
     * Union of the received bits that isPileStateValid needs in netState: 0x100 partnerships +
     * 0x40 table + 0x10 game objects + 0x04 players + 0x01 table piles = 0x155. The game type bit
     * 0x400 is not part of it.
     */
    private static final int NET_RECEIVED_ALL = 0x155;
    private static final int NET_REQUESTED = 0x02;
    private static final int NET_RECEIVED_TABLE_PILES = 0x01;
    private static final int NET_REQUESTED_TABLE_PILES = 0x02;
    private static final int NET_RECEIVED_PLAYER_HAND = 0x04;
    private static final int NET_REQUESTED_PLAYER_HAND = 0x08;
    private static final int NET_RECEIVED_PLAYERS = 0x04;
    private static final int NET_REQUESTED_PLAYERS = 0x08;
    private static final int NET_RECEIVED_PLAYER_PILES = 0x01;
    private static final int NET_REQUESTED_PLAYER_PILES = 0x02;
    private static final int NET_REQUESTED_TABLE = 0x80;
    private static final int NET_RECEIVED_TABLE = 0x40;
    private static final int NET_REQUESTED_GAME_OBJECTS = 0x20;
    private static final int NET_RECEIVED_GAME_OBJECTS = 0x10;
    private static final int NET_REQUESTED_PARTNERSHIPS = 0x200;
    private static final int NET_RECEIVED_PARTNERSHIPS = 0x100;
    private static final int NET_REQUESTED_GAME_TYPE = 0x800;
    private static final int NET_RECEIVED_GAME_TYPE = 0x400;
    /**
     * Tag shared by the deal dialog that buttonHandler shows and by the lookup in onDealOkClicked
     * that removes it again.
     */
    static final String DEAL_FRAGMENT_TAG = "deal_fragment";
    public static final long HELP_HIGHLIGHT_DELAY_MS = 4000;
    private static final String FRAGMENT_GAME_CONTEXT = "fragment.game.context";
    /**
     * A player's broadcast message stays fully opaque for MESSAGE_DELAY_MS and then fades over
     * MESSAGE_FADE_MS, so it is on screen for 6000 + 3000 = 9000 ms before it is removed.
     */
    private static final int MESSAGE_DELAY_MS = 6000;
    private static final int MESSAGE_FADE_MS = 3000;
    /**
     * Bundle keys used by onSaveInstanceState. The help and display settings models are restored
     * from these keys in refreshButtons, when they are first created, and not in onCreate.
     */
    private static final String STATE_OBJECTIVE_HELP = "objectiveHelp";
    private static final String STATE_WHATS_NEXT_HELP = "whatsNextHelp";
    private static final String STATE_DISPLAY_SETTINGS = "displaySettings";
    private static final String STATE_SHOWING_VICTORY = "showingVictory";
    public static final int DEFAULT_VIEW_ANIMATION_MS = 500;

    private SplitScreenView splitScreenView;

    private CardTableView cardTableView;
    private OverlayView overlayView;
    private ButtonBarController buttonBarController;
    private VictoryFragment victoryFragment;
    private DrawerLayout drawerLayout;
    private DrawerLayout.DrawerListener drawerListener;
    private Objective objectiveHelp;
    private WhatsNext whatsNextHelp;
    private DisplaySettingsButtonModel displaySettings;
    /**
     * Shared by the objective help, the what's-next help and the display settings button models.
     * onBackPressed and the drawer close listener deselect all of it.
     */
    private final RadioButtonModel helpRadioButtons = new RadioButtonModel();
    private LinearLayout buttonBar;
    private Console console;
    /**
     * Local copy of the server's piles: per-player pile lists, table piles, per-partnership pile
     * lists and one hand per player. Fetches replace whole lists, while websocket messages edit
     * the lists in place.
     */
    private final Map<UUID,List<PileDTO>> playerPiles = Maps.newHashMap();
    private final List<PileDTO> tablePiles = new ArrayList<>();
    /**
     * Layout info keyed by pile id. fetchTablePiles rebuilds it, and pile add and pile property
     * messages patch it. The pile id is stamped on each layout before it is inserted.
     */
    private final Map<UUID,LayoutInfoDTO> layoutInfos = Maps.newHashMap();
    private final Map<UUID,PileDTO> playerHands = Maps.newHashMap();
    private final Map<String,List<PileDTO>> partnershipPiles = Maps.newHashMap();
    private final List<PartnershipDTO> partnerships = Lists.newArrayList();
    /**
     * Renderables for non-pile game objects keyed by id. fetchGameObjects reuses the existing
     * renderable for an id and only swaps its DTO, so the same object survives a refetch.
     */
    private final Map<UUID,GameObjectRenderable> gameObjects = Maps.newHashMap();
    /**
     * Jobs that run once, in insertion order, the next time notifyNetComplete finds the pile state
     * valid. The list is then cleared.
     */
    private final Collection<Runnable> netWaiters = Lists.newArrayList();
    private GameTypeDTO gameType;
    /**
     * Set by fetchPlayerState when the local user is among the non-players. In that mode no hand
     * area is attached to the local user.
     */
    private boolean tableMode;
    private final TableLayout tableLayout = new TableLayout(this);
    private NetworkStatusView wifiIndicatorView;
    /**
     * Starts as DISCONNECTED, so the first connection status message that is not GAME_TERMINATED
     * triggers a full fetch in onConnectionStatusMessage.
     */
    private NetworkStatus networkStatus = NetworkStatus.DISCONNECTED;
    private HostedGameDTO game;
    private EventBus clientEventBus;
    /**
     * Local bus, separate from the client buses. It carries button clicks to buttonHandler while
     * resumed, player state and connection change events, and pile messages that updatePile could
     * not apply. ButtonBarControllerImpl receives it when created.
     */
    private final EventBus deferredEventBus = new EventBus();
    private NewPileController newPileController;
    /**
     * Set as soon as an end screen is scheduled. While it is true, pile change and pile property
     * messages and pile refetch responses are ignored, so the table stays as it was. It is saved
     * across recreation, but onStop and a restart clear it.
     */
    private boolean showingVictoryOrLoss = false;
    private SoundMapper soundMapper;
    private UUID playerId;
    /**
     * True only while updatePreferences runs; it is exposed through isUpdatingPreferences.
     */
    private boolean updatingPreferences = false;
    /**
     * Server game settings keyed by unqualified name. updatePreferences fills it and setting
     * change messages patch it. getSetting and isSideBySideMode read from it.
     */
    private Map<String, GameSettingDTO> settingsCache = Maps.newHashMap();
    /**
     * Listeners that receive the context events; addGameContextListener replays earlier events to
     * late arrivals.
     */
    private Set<GameContextListener> gameContextListeners = Sets.newHashSet();

    public static boolean isResuming(Intent intent) {
        return intent.getBooleanExtra(ARG_IS_RESUME, false);
    }

    /**
     * Read from the data URI query, not from extras. getBooleanQueryParameter returns false when
     * the parameter is absent.
     */
    public static boolean isGameHost(Intent intent) {
        return intent.getData().getBooleanQueryParameter(ARG_IS_GAME_HOST, false);
    }

    /**
     * An internet game is neither P2P nor single-player. Example: a URI with isP2P=true gives
     * false whatever the host. The single-player check here comes from the lobby, while the two
     * P2P checks below use GameContext.isLocalConnection.
     */
    public static boolean isInternetGame(Intent intent) {
        Uri serverUri = intent.getData();
        boolean isLocalhost = AbstractLobbyActivity.isSinglePlayer(serverUri);
        return !intent.getData().getBooleanQueryParameter(ARG_IS_P2P, false) && !isLocalhost;
    }

    /**
     * Remote and local P2P games differ only in whether the server URI is a local connection. Each
     * requires the isP2P query flag.
     */
    public static boolean isRemoteP2PGame(Intent intent) {
        Uri serverUri = intent.getData();
        boolean isLocalhost = GameContext.isLocalConnection(serverUri);
        return intent.getData().getBooleanQueryParameter(ARG_IS_P2P, false) && !isLocalhost;
    }

    public static boolean isLocalP2PGame(Intent intent) {
        Uri serverUri = intent.getData();
        boolean isLocalhost = GameContext.isLocalConnection(serverUri);
        return intent.getData().getBooleanQueryParameter(ARG_IS_P2P, false) && isLocalhost;
    }

    public static String fqInstanceName(Intent intent) {
        return intent.getStringExtra(ARG_P2P_INSTANCE_NAME);
    }

    /**
     * Throws if the gameId parameter is absent or is not a UUID, because UUID.fromString rejects
     * both null and malformed strings.
     */
    public static UUID gameId(Intent intent) {
        return UUID.fromString(intent.getData().getQueryParameter(ARG_GAME_ID));
    }

    public static String gameTitle(Intent intent) {
        return intent.getStringExtra(ARG_GAME_TITLE);
    }
    public static String ownerName(Intent intent) {
        return intent.getStringExtra(ARG_OWNER_NAME);
    }
    /**
     * A stored value of 0, which is also the value when the extra is absent, gives null instead of
     * the epoch.
     */
    public static Date timestamp(Intent intent) {
        long timestampMs = intent.getLongExtra(ARG_TIMESTAMP, 0);
        return timestampMs == 0 ? null : new Date(timestampMs);
    }
    public static String authType(Intent intent) {
        return intent.getStringExtra(ARG_AUTH_TYPE);
    }
    public static String authRealmId(Intent intent) {
        return intent.getStringExtra(ARG_AUTH_REALM_ID);
    }
    /**
     * An absent or empty player id gives null instead of a parse error.
     */
    public static UUID playerId(Intent intent) {
        String playerIdStr = intent.getStringExtra(ARG_PLAYER_ID);
        return Strings.isNullOrEmpty(playerIdStr) ? null : UUID.fromString(playerIdStr);
    }


    /**
     * Replaces the matching non-player entry in place and redraws the table score. For the local
     * user it finishes the activity on QUIT, schedules the end screen on ENDED unless one is
     * already pending, and refreshes the action buttons from the message. The loop stops at the
     * first id match.
     */
    @Subscribe
    public void onNonPlayerChangedMessage(NonPlayerChangedMessage msg) {
        if (game != null) {
            List<NonPlayerDTO> nonPlayers = game.getNonPlayers();
            for (int i = 0; i < nonPlayers.size(); ++i) {
                NonPlayerDTO oldValue = nonPlayers.get(i);
                NonPlayerDTO newValue = msg.getNewState();
                if (oldValue.getId().equals(newValue.getId())) {
                    game.getNonPlayers().set(i, newValue);
                    cardTableView.invalidateTableScore();
                    if (playerId.equals(msg.getNewState().getId())) {
                        if (oldValue.getState() != newValue.getState()) {
                            if (newValue.getState() == PlayerState.QUIT) {
                                finish();
                            }
                            if (!showingVictoryOrLoss && newValue.getState() == PlayerState.ENDED) {
                                showVictoryOrLoss(newValue.getState());
                            }
                        }
                        refreshButtons(msg.getNewState().getActions());
                    }
                    break;
                }
            }
        }
    }

    /**
     * Applies the three parts of a hosted game change in turn: the pause state, moving the dealer
     * button from the old dealer to the new one, and any new game messages. Each apply method does
     * nothing when the old and new values are equal.
     */
    @Subscribe
    public void onHostedGameChangedMessage(HostedGameChangedMessage msg) {
        if (game != null) {
            UUID newId = msg.getDealerId();
            UUID oldId = game.getDealerId();
            maybePauseGame(msg);
            applyHostedGameDealerId(oldId, newId);
            applyHostedGameMessages(game.getMessages(), msg.getMessages());
        }
    }

    /**
     * Asks the dialog fragment to check the current message list again after a dismissal, passing
     * the local player id and the context password.
     */
    @Override
    public void onGameMessageDialogDismissed() {
        GameMessageDialogFragment.checkShouldShowMessages(this,
                game.getMessages(),
                getPlayerId().toString(),
                getGameContext().getPassword());
    }

    @Override
    public void requestSettingsRefresh(List<GameSettingDTO> settings) {
    }

    /**
     * Writes every server setting into shared preferences under the game type's name and caches
     * it, then applies the editor once at the end. getGameType must already be set, which
     * maybeFetchSettings ensures by waiting for the game type bit. A deck setting in the list is
     * then passed on to the card back store. The finally block clears the flag even if a setting
     * fails.
     */
    @Override
    public void updatePreferences(List<GameSettingDTO> settings) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        updatingPreferences = true;
        try {
            SharedPreferences.Editor editor = prefs.edit();
            for (GameSettingDTO dto : settings) {
                GameSettings.applySetting(editor, dto, getGameType().getName());
                settingsCache.put(dto.getName(), dto);
            }
            editor.apply();
            Optional<GameSettingDTO> deckSetting = Iterables.tryFind(settings, Names.withName("deck"));
            if (deckSetting.isPresent()) {
                onDeckSettingChanged(deckSetting.get().getStringValue());
            }
        }
        finally {
            updatingPreferences = false;
        }
    }

    /**
     * Builds a setting change message so that a deck change reaches the card back store through
     * the same method as a change sent by the server.
     */
    private void onDeckSettingChanged(String newDeckName) {
        GameSettingChangedMessage msg = new GameSettingChangedMessage();
        msg.setStringValue(newDeckName);
        msg.setSettingName("deck");
        cardBackStore.onGameSettingChanged(msg);
    }

    @Override
    public boolean isUpdatingPreferences() {
        return updatingPreferences;
    }

    /**
     * Updates the network indicator if refreshButtons has created one. A terminated game shows the
     * terminal dialog. Any other status that follows DISCONNECTED refetches all state, since
     * messages sent while disconnected were not applied.
     */
    @Subscribe
    public void onConnectionStatusMessage(ConnectionStatusMessage msg) {
        log.log(Level.FINE, "Got connection status message {0}", msg);
        NetworkStatus oldStatus = networkStatus;
        networkStatus = msg.networkStatus;
        if (wifiIndicatorView != null) {
            wifiIndicatorView.setNetworkStatus(networkStatus);
        }
        if (networkStatus == NetworkStatus.GAME_TERMINATED) {
            showGameTerminatedMessage();
        }
        else if (oldStatus == NetworkStatus.DISCONNECTED) {
            fetchStateFromServer();
        }
    }

    /**
     * Skips messages from the local player. Messages with a source player id are drawn on the
     * table, held opaque and then faded, and removed in the animator's end callback. Messages
     * without a source go to the server message queue and are not faded here. A source id that
     * matches no player still takes the player path, with a null player.
     */
    @Subscribe
    public void onBroadcastMessage(BroadcastMessage message) {
        PlayerDTO sourcePlayer = message.getSourcePlayerId() == null ?
                null :
                getPlayer(message.getSourcePlayerId()).orNull();
        if (sourcePlayer == null || !sourcePlayer.getId().equals(getPlayerId())) {
            log.log(Level.FINE, "Broadcast message from {0}: {1}",
                    new Object[]{sourcePlayer == null ? null : sourcePlayer.getName(), message.getMessage()});
            final MessageRenderable messageRenderable = new MessageRenderable(this, sourcePlayer, message);
            if (message.getSourcePlayerId() != null) {
                getCardTableView().showMessage(messageRenderable);
                // ObjectAnimator drives the "opacity" property through a setter it finds by name
                // on MessageRenderable.
                ObjectAnimator animation = ObjectAnimator.ofFloat(messageRenderable, "opacity", 1f, 0f);
                animation.setDuration(MESSAGE_FADE_MS);
                animation.setStartDelay(MESSAGE_DELAY_MS);
                animation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        getCardTableView().removeMessage(messageRenderable);
                    }
                });
                animation.start();
            }
            else {
                getCardTableView().pushServerMessage(messageRenderable);
            }
        }
    }

    /**
     * Updates the cached DTO's value for the type code in its flags; codes other than 1, 3 and 4
     * leave it unchanged. The message is then routed by setting name. For the deck setting, the
     * game owner writes it back through updatePreferences, which also tells the card back store.
     * Other players tell the store directly, and only if the setting is cached.
     */
    @Subscribe
    public void onGameSettingChangedMessage(GameSettingChangedMessage msg) {
        String unqualifiedSettingName = msg.getSettingName();
        GameSettingDTO dto = settingsCache.get(unqualifiedSettingName);
        if (dto != null) {
            // The low four bits of the flags give the setting's value type.
            switch (dto.getFlags() & 0xf) {
                case 1:
                    dto.setBooleanValue(msg.isBooleanValue());
                    break;
                case 3:
                    dto.setIntValue(msg.getIntValue());
                    break;
                case 4:
                    dto.setStringValue(msg.getStringValue());
                    break;
            }
        }
        if ("sideBySide".equals(unqualifiedSettingName)) {
            refreshSplitScreenView();
        }
        else if ("card_back".equals(unqualifiedSettingName)) {
            cardBackStore.onGameSettingChanged(msg);
        } else if ("background".equals(unqualifiedSettingName)) {
            backgroundStore.onGameSettingChanged(msg);
        }
        else if ("deck".equals(unqualifiedSettingName)) {
            if (game != null && Objects.equal(game.getOwnerPlayerId(), getPlayerId())) {
                updatePreferences(Collections.singletonList(dto));
            }
            else if (dto != null) {
                onDeckSettingChanged(dto.getStringValue());
            }
        }
    }

    /**
     * Posts a broadcast with a null source player id on the game client's bus. This activity is
     * subscribed to that bus while started, so onBroadcastMessage routes the message to the server
     * message queue.
     */
    @Override
    public void postMessage(String message) {
        getGameClient().getEventBus().post(new BroadcastMessage(game.getId(), null, message));
    }

    /**
     * Asset events from the remote stores. A change to either asset list reloads the card backs or
     * the default background. A single background asset change installs its drawable directly.
     */
    @Subscribe
    public void onCardBackAssetListChanged(RemoteCardBackStore.AssetListChangedEvent event) {
        refreshCardBacks();
    }

    @Subscribe
    public void onCardBackAssetChangedEvent(RemoteCardBackStore.AssetChangedEvent event) {
        refreshCardBacks();
    }

    @Subscribe
    public void onBackgroundAssetListChanged(RemoteBackgroundStore.AssetListChangedEvent event) {
        refreshBackground();
    }

    @Subscribe
    public void onBackgroundAssetChanged(RemoteBackgroundStore.AssetChangedEvent event) {
        refreshBackground(event.drawable);
    }

    /**
     * Works out the sequence number the partnership must have before this change. If the local
     * copy matches, its seq number and stats are updated and the table refreshes. Otherwise,
     * including when the name is unknown, both partnership bits are cleared so that
     * maybeFetchFromServer fetches the list again.
     */
    @Subscribe
    public void onPartnershipChanged(PartnershipChangedMessage msg) {
        StateNo expectedState = StateNo.fromString(msg.getNewSeqNo()).beforeChange(msg.getId());
        PartnershipDTO dto = Iterables.tryFind(partnerships, Names.withName(msg.getName())).orNull();
        if (dto != null && dto.getSeqNo().equals(expectedState.toString())) {
            dto.setSeqNo(msg.getNewSeqNo());
            dto.setStats(msg.getStats());
            refresh();
        }
        else {
            log.log(Level.WARNING, "Expected partnership state {0} got {1}", new Object[]{expectedState, dto == null ? "null" : dto.getSeqNo()});
            netState &= ~(NET_RECEIVED_PARTNERSHIPS | NET_REQUESTED_PARTNERSHIPS);
            maybeFetchFromServer();
        }
    }

    /**
     * Applies the message only when the table seq number advanced by the change id equals the
     * message's new table seq number. On a mismatch, or before the table has been fetched,
     * everything is fetched again. An added pile goes to its owner's list if it has an owner,
     * otherwise to its partnership's list, otherwise to the table list.
     */
    @Subscribe
    public void onPileAddRemovedMessage(final PileAddRemovedMessage message) {
        if (table != null && StateNo.fromString(table.getSeqNo()).afterChange(message.getChangeId()).equals(StateNo.fromString(message.getNewSeqNo()))) {
            if (message.getChangeType() == PileAddRemoveChangeType.PILE_ADDED) {
                if (message.getPileSeqNo() != null) {
                    // We have enough info to construct a pile DTO
                    PileDTO pile = new PileDTO();
                    pile.setCardOrientation(message.getCardOrientation());
                    pile.setId(message.getPileId());
                    pile.setName(message.getName());
                    pile.setPileOrientation(message.getPileOrientation());
                    pile.setSeqNo(message.getPileSeqNo());
                    pile.setLayoutInfo(message.getLayoutInfo());
                    List<PileDTO> piles;
                    if (message.getOwnerId() != null) {
                        piles = playerPiles.get(message.getOwnerId());
                        if (piles == null) {
                            piles = Lists.newArrayList();
                            playerPiles.put(message.getOwnerId(), piles);
                        }
                    }
                    else if (!Strings.isNullOrEmpty(message.getPartnership())) {
                        piles = partnershipPiles.get(message.getPartnership());
                        if (piles == null) {
                            piles = Lists.newArrayList();
                            partnershipPiles.put(message.getPartnership(), piles);
                        }
                    }
                    else {
                        piles = tablePiles;
                    }
                    // Removing by id first keeps each list free of duplicates when the same add
                    // arrives twice, or when a refetch has already included the pile.
                    Iterables.removeIf(piles, Uuids.withId(message.getPileId()));
                    piles.add(pile);
                    log.log(Level.FINE, "Table change: Insert pile {2}, {0} -> {1}", new Object[]{table.getSeqNo(), message.getNewSeqNo(), message.getPileId()});
                    // The table seq number advances only after the pile is in place, so the next
                    // message's check treats this change as applied.
                    table.setSeqNo(message.getNewSeqNo());
                    refresh();
                }
                else {
                    log.log(Level.FINE, "Table change: Performing old-style update");
                    // According to the server the pile was added but we have no further information.
                    // Query REST API for the pile.
                    getGameClient().getPile(message.getPileId()).submit(new SimpleMainThreadCallback<PileDTO>(this) {
                        @Override
                        protected void completedImpl(PileDTO pile) {
                            List<PileDTO> piles;
                            if (message.getOwnerId() != null) {
                                piles = playerPiles.get(message.getOwnerId());
                                if (piles == null) {
                                    piles = Lists.newArrayList();
                                    playerPiles.put(message.getOwnerId(), piles);
                                }
                            }
                            else if (!Strings.isNullOrEmpty(message.getPartnership())) {
                                piles = partnershipPiles.get(message.getPartnership());
                                if (piles == null) {
                                    piles = Lists.newArrayList();
                                    partnershipPiles.put(message.getPartnership(), piles);
                                }
                            }
                            else {
                                piles = tablePiles;
                            }
                            Iterables.removeIf(piles, Uuids.withId(message.getPileId()));
                            piles.add(pile);
                            table.setSeqNo(message.getNewSeqNo());
                            refresh();
                        }
                    });
                }
                // Layout info is recorded for every pile with no owner, whether it is a table or a
                // partnership pile, and on both add paths.
                if (message.getOwnerId() == null && message.getLayoutInfo() != null) {
                    message.getLayoutInfo().setPileId(message.getPileId());
                    layoutInfos.put(message.getPileId(), message.getLayoutInfo());
                    refresh();
                }
            }
            else if (message.getChangeType() == PileAddRemoveChangeType.PILE_REMOVED) {
                UUID pileId = message.getPileId();
                UUID ownerId = message.getOwnerId();
                List<PileDTO> piles;
                if (ownerId != null) {
                    piles = playerPiles.get(ownerId);
                }
                else if (!Strings.isNullOrEmpty(message.getPartnership())) {
                    piles = partnershipPiles.get(message.getPartnership());
                }
                else {
                    piles = tablePiles;
                }
                if (piles != null) {
                    Iterables.removeIf(piles, Uuids.withId(pileId));
                }
                log.log(Level.FINE, "Table change: Removed pile {0}, {1} -> {2}", new Object[]{message.getPileId(), table.getSeqNo(), message.getNewSeqNo()});
                table.setSeqNo(message.getNewSeqNo());
                getCardTableView().invalidateLayout();
            }
            else {
                fetchStateFromServer();
            }
        }
        else if (table != null) {
            log.log(Level.WARNING, "Unable to apply pile change message, expected {0} but was {1}", new Object[]{StateNo.fromString(message.getNewSeqNo()).beforeChange(message.getChangeId()), table.getSeqNo()});
            // Fetch state from server
            fetchStateFromServer();
        }
        else {
            log.log(Level.WARNING, "Unable to apply pile change message, haven't fetched table yet.");
            fetchStateFromServer();
        }
    }

    /**
     * Marks the end screen as pending at once, so later pile messages are dropped, but waits until
     * all fetches have completed before showing it. A win first starts the table's victory effect
     * and shows the HTML screen 5000 ms later, through a handler job listed in pendingJobs that
     * onStop cancels. Other states show the HTML screen at once.
     */
    private void showVictoryOrLoss(final PlayerState newState) {
        showingVictoryOrLoss = true;
        addNetWaiter(new Runnable() {
            @Override
            public void run() {
                if (newState == PlayerState.WON) {
                    getCardTableView().showVictory();
                    Runnable showVictory = new Runnable() {
                        @Override
                        public void run() {
                            showHtmlVictory();
                        }
                    };
                    pendingJobs.add(showVictory);
                    handler.postDelayed(showVictory, 5000);
                }
                else {
                    showHtmlVictory();
                }
            }
        });
    }

    /**
     * Stores the new state on the player. Game types with feature bit 0x400 use the deferred HTML
     * end screen for LOST, DRAWN, WON and ENDED. Otherwise WON, LOST and DRAWN build a text
     * message with a score table, QUIT finishes the activity, and any other state does nothing.
     */
    private void maybeShowVictoryOrLossOrQuit(PlayerDTO player, PlayerState newState) {
        player.setState(newState);
        if (gameType != null &&
                (gameType.getSupportedFeatures() & 0x400) != 0 &&
                (newState == PlayerState.LOST || newState == PlayerState.DRAWN || newState == PlayerState.WON || newState == PlayerState.ENDED))
        {
            if (!showingVictoryOrLoss) {
                showVictoryOrLoss(newState);
            }
        }
        else {
            final String preamble;
            final String title;
            switch (newState) {
                case WON:
                    preamble = getString(R.string.win_message);
                    title = getString(R.string.win_title);
                    // The victory effect starts here even if an end screen is already pending;
                    // only the message below is guarded by the flag.
                    getCardTableView().showVictory();
                    break;
                case LOST:
                    preamble = getString(R.string.lose_message);
                    title = getString(R.string.lose_title);
                    break;
                case DRAWN:
                    preamble = getString(R.string.draw_message);
                    title = getString(R.string.draw_title);
                    break;
                case QUIT:
                    finish();
                    return;
                default:
                    return;
            }
            // The flag is set before the asynchronous score fetch, so a second state change that
            // arrives during the fetch cannot open a second screen.
            if (!showingVictoryOrLoss) {
                showingVictoryOrLoss = true;
                appendScoreTable(preamble, new Callback<String>() {
                    @Override
                    public void call(String message) {
                        showWinLoseMessage(null, title, message);
                    }
                });
            }
        }
    }

    /**
     * Always updates stats and achievements and invalidates the player's area in every opponent
     * bar. For the local player it refreshes the buttons and handles a change of end state. For an
     * opponent it updates state, connection and turn, refreshes, and posts sound events for each
     * change, but only if that opponent has a rendered area.
     */
    @Subscribe
    public void onPlayerStateChangedMessage(PlayerStateChangedMessage message) {
        PlayerDTO player;
        PlayerState newState = message.getState();
        log.log(Level.FINE, "PlayerStateChangedMessage player {0}, state {1}",
                new Object[]{message.getPlayerId(), newState });
        if ((player = getPlayer(message.getPlayerId()).orNull()) != null) {
            player.setStats(message.getStats());
            player.setAchievements(message.getAchievements());
            for (OpponentBarInfo info : tableLayout.opponentBars) {
                if (info.renderables.containsKey(player.getId())) {
                    info.renderables.get(player.getId()).invalidate();
                }
            }
            if (getGameContext().getPlayerId().equals(message.getPlayerId())) {
                refreshButtons(message.getActions());
                if (newState != player.getState()) {
                    maybeShowVictoryOrLossOrQuit(player, newState);
                }
            }
            else {
                OpponentBarInfo opponentBar = tableLayout.getOpponentBar(message.getPlayerId());
                if (opponentBar != null) {
                    OpponentAreaRenderable opponentArea = opponentBar.renderables.get(message.getPlayerId());
                    if (opponentArea != null) {
                        // The old values are read before the setters run, so that each event
                        // carries both the previous and the new value.
                        PlayerState oldState = player.getState();
                        boolean oldConnected = player.isConnected();
                        player.setState(newState);
                        boolean newConnected = message.isConnected();
                        player.setConnected(newConnected);
                        player.setMyTurn(message.isMyTurn());
                        refresh();
                        if (oldState != newState) {
                            getDeferredEventBus().post(new PlayerStateChangeEvent(oldState, newState));
                        }
                        if (oldConnected != newConnected) {
                            getDeferredEventBus().post(new PlayerConnectedChangeEvent(oldConnected, newConnected));
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a card move incrementally. If that fails, the source and destination piles are each
     * fetched whole. Nothing is applied while an end screen is pending, and runtime errors are
     * logged here instead of propagating.
     */
    @Subscribe
    public void onPileChangedMessage(PileChangedMessage message) {
        try {
            if (!showingVictoryOrLoss) {
                if (!updatePile(message)) {
                    fullPileUpdate(message.getSourcePileId());
                    fullPileUpdate(message.getDestPileId());
                }
            }
        }
        catch (RuntimeException e) {
            log.log(Level.WARNING, "Unexpected RTE in onPileChangedMessage.", e);
        }
    }

    /**
     * Applies a change to the default action, orientation and layout when the pile's seq number
     * advanced by the change id matches the message; otherwise the pile is fetched again. The card
     * orientation goes through the renderable when it is a PileRenderable and onto the DTO
     * otherwise.
     */
    @Subscribe
    public void onPilePropertyChangedMessage(PilePropertyChangeMessage msg) {
        try {
            if (!showingVictoryOrLoss) {
                PileDTO pile = getPile(msg.getPileId());
                if (pile != null) {
                    log.log(Level.FINE, "PilePropertyChangeMessage: {0} Pile ID {1} state {2} to {3}",
                            new Object[] { msg.getChangeId(), pile.getId(), StateNo.fromString(msg.getNewSeqNo()).beforeChange(msg.getChangeId()) , msg.getNewSeqNo() });
                    if (StateNo.fromString(pile.getSeqNo()).afterChange(msg.getChangeId()).equals(StateNo.fromString(msg.getNewSeqNo()))) {
                        pile.setDefaultAction(msg.getDefaultAction());
                        PileOrientation oldOrientation =  pile.getPileOrientation();
                        pile.setPileOrientation(msg.getOrientation());
                        AbstractPileRenderable pr = getPileRenderable(pile);
                        if (pr instanceof PileRenderable) {
                            ((PileRenderable)pr).setCardRotation(msg.getCardOrientation());
                        }
                        else {
                            pile.setCardOrientation(msg.getCardOrientation());
                        }
                        // The layout goes both to the renderable and into layoutInfos, so that a
                        // later full refresh uses the same layout.
                        if (msg.getLayout() != null) {
                            msg.getLayout().setPileId(msg.getPileId());
                            pr.setLayoutInfo(msg.getLayout());
                            layoutInfos.put(msg.getPileId(), msg.getLayout());
                        }
                        log.log(Level.FINE, "PilePropertyChangeMessage updated ID {0} to {1}", new Object[]{pile.getId(), msg.getNewSeqNo()});
                        pile.setSeqNo(msg.getNewSeqNo());
                        // A full refresh runs only when the pile orientation changed; the other
                        // property changes need no rebuild.
                        if (msg.getOrientation() != oldOrientation) {
                            refresh();
                        }
                    } else {
                        log.log(Level.WARNING, "OnPilePropertyChangedMessage ignored because expected state {0} but got {1}.",
                                new Object[] { StateNo.fromString(msg.getNewSeqNo()).beforeChange(msg.getChangeId()), pile.getSeqNo() });
                        // Since the update was unable to be applied, throw out the displayed state by updating again.
                        fullPileUpdate(pile.getId());
                    }
                }
            }
        }
        catch (RuntimeException e) {
            log.log(Level.WARNING, "Unexpected RTE in onPilePropertyChangedMessage.", e);
        }
    }

    /**
     * Compares the table's seq number directly with the message's old seq number. On a mismatch,
     * the table and table piles bits are cleared for a refetch. On a match the object is added or
     * removed and the table seq number advances by the change id.
     */
    @Subscribe
    public void onGameObjectAddRemoveMessage(GameObjectAddRemoveMessage msg) {
        if (!table.getSeqNo().equals(msg.getOldTableSeqNo())) {
            log.log(Level.WARNING, "Unable to update table, expected {0}, got {1}",
                    new Object[]{table.getSeqNo(), msg.getOldTableSeqNo()});
            netState &= ~(NET_RECEIVED_TABLE | NET_REQUESTED_TABLE);
            netState &= ~(NET_RECEIVED_TABLE_PILES | NET_REQUESTED_TABLE_PILES);
            maybeFetchFromServer();
        }
        else {
            if (msg.isRemove()) {
                gameObjects.remove(msg.getRemovedId());
            }
            else {
                GameObjectDTO newDto = msg.getNewDto();
                gameObjects.put(newDto.getId(), new GameObjectRenderable(this, newDto, getCardTableView().getGameObjectTransformer()));
            }
            table.setSeqNo(StateNo.fromString(table.getSeqNo()).afterChange(msg.getChangeId()).toString());
            getCardTableView().invalidateLayout();
        }
    }

    /**
     * The object must already exist, and its seq number must equal the message's target seq
     * number. If either check fails, the game object bits are cleared and every game object is
     * fetched again.
     */
    @Subscribe
    public void onGameObjectChangedMessage(GameObjectChangedMessage msg) {
        GameObjectRenderable renderable = gameObjects.get(msg.getTargetId());
        if (renderable == null) {
            log.log(Level.WARNING, "Expected missing game object {0}", msg.getTargetId());
            netState &= ~(NET_RECEIVED_GAME_OBJECTS | NET_REQUESTED_GAME_OBJECTS);
            maybeFetchFromServer();
        }
        else if (!renderable.getGameObject().getSeqNo().equals(msg.getTargetSeqNo())) {
            log.log(Level.WARNING, "Unable to update game object {0}, expected State {1} got {2}",
                    new Object[]{msg.getTargetId(), renderable.getGameObject().getSeqNo(), msg.getTargetSeqNo()});
            netState &= ~(NET_RECEIVED_GAME_OBJECTS | NET_REQUESTED_GAME_OBJECTS);
            maybeFetchFromServer();
        }
        else {
            renderable.updateGameObject(msg);
        }
    }

    /**
     * When a help or settings button is selected, back either clears the selection and stops, or,
     * when display settings is selected and more than one back stack entry exists, pops a fragment
     * and carries on. With an empty back stack it asks the user to confirm the exit.
     */
    @Override
    public void onBackPressed() {
        if (helpRadioButtons.getSelected() != null) {
            if (!displaySettings.isSelected() || getFragmentManager().getBackStackEntryCount() == 1) {
                helpRadioButtons.deselectAll();
                return;
            }
            else {
                super.onBackPressed();
            }
        }
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            // Counts non-players plus players without flag bit 1. Example: one non-player and two
            // players, one of them with bit 1 set, gives 2 humans, so a host is warned.
            int nHumanPlayers = 0;
            if (game != null) {
                nHumanPlayers = game.getNonPlayers().size();
                for (PlayerDTO p : game.getPlayers()) {
                    // Flag bit 1 marks a computer player.
                    if ((p.getFlags() & 1) == 0) {
                        nHumanPlayers++;
                    }
                }
            }
            boolean showWarning = getGameContext().isGameHost() && nHumanPlayers > 1;
            ConfirmExitDialogFragment.showDialog(getFragmentManager(), showWarning);
        }
    }

    /**
     * QUIT asks the context to quit and finishes here only when the context reports failure. PAUSE
     * submits a pause request if a game client exists.
     */
    @Override
    public void onDialogResult(DialogResult result) {
        if (result == DialogResult.QUIT) {
            getGameContext().quit(new Callback<Boolean>() {
                @Override
                public void call(Boolean success) {
                    if (!success) {
                        finish();
                    }
                }
            });
        }
        else if (result == DialogResult.PAUSE) {
            GameClient gameClient = getSafeGameClient();
            if (gameClient != null) {
                gameClient.pause().submit();
            }
        }
    }

    @Override
    public void onDismissed(ConfirmExitDialogFragment fragment) {
        applySystemUiFlags();
    }

    /**
     * The drawable cache trims first. At TRIM_MEMORY_UI_HIDDEN and above, which includes the
     * background levels, a garbage collection is also requested.
     */
    @Override
    public void onTrimMemory(int level) {
        log.log(Level.INFO, "GamePlayActivity.onTrimMemory({0})", level);
        drawableCache.onTrimMemory(level);
        super.onTrimMemory(level);
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            System.gc();
        }
    }

    @Override
    public void onLowMemory() {
        log.info("GamePlayActivity.onLowMemory");
        super.onLowMemory();
    }

    /**
     * Searches in a fixed order, table piles, then player piles, partnership piles and hands, and
     * the first id match wins. Returns null if no list holds the id.
     */
    public PileDTO getPile(UUID pileId) {
        PileDTO pile = getTablePile(pileId);

        if (pile == null) {
            pile = Iterables.tryFind(Iterables.concat(playerPiles.values()), Uuids.withId(pileId)).orNull();
        }
        if (pile == null) {
            pile = Iterables.tryFind(Iterables.concat(partnershipPiles.values()), Uuids.withId(pileId)).orNull();
        }
        if (pile == null) {
            pile = Iterables.tryFind(playerHands.values(), Uuids.withId(pileId)).orNull();
        }
        return pile;
    }

    /**
     * Parses the user id from the AuthResult extra on first use and caches it. Throws if the extra
     * is missing.
     */
    public UUID getPlayerId() {
        if (playerId == null) {
            AuthResult authResult = (AuthResult) getIntent().getSerializableExtra(ARG_AUTH_RESULT);
            playerId = UUID.fromString(authResult.userId);
        }
        return playerId;
    }

    /**
     * Returns the live list, so callers see later in-place edits. A player without piles gets an
     * immutable empty list.
     */
    public List<PileDTO> getPlayerPiles(UUID playerId) {
        List<PileDTO> playerPile = playerPiles.get(playerId);
        if (playerPile == null) {
            playerPile = Collections.emptyList();
        }
        return playerPile;
    }

    /**
     * Distinct partnership names from the game's partner list in first-seen order; empty before
     * the game has been fetched.
     */
    @Override
    public Collection<String> getPartnerships() {
        return game == null ? Collections.<String>emptyList() :
                ImmutableSet.<String>builder().addAll(Lists.transform(game.getPartners(), Names.getName)).build();
    }

    /**
     * Finds the player's partner entry, then the partnership DTO with that name. Returns null if
     * the player has no partner entry or the partnerships have not arrived. game must be set.
     */
    @Override
    public PartnershipDTO getPartnership(UUID playerId) {
        PartnershipDTO dto = null;
        for (PartnerDTO partner : game.getPartners()) {
            if (playerId.equals(partner.getPlayerId())) {
                dto = Iterables.tryFind(partnerships, Names.withName(partner.getName())).orNull();
                break;
            }
        }
        return dto;
    }

    @Override
    public List<PileDTO> getPartnershipPiles(String partnership) {
        return MoreObjects.firstNonNull(partnershipPiles.get(partnership), Collections.<PileDTO>emptyList());
    }

    @Override
    public PileDTO getHand(UUID playerId) {
        return playerHands.get(playerId);
    }

    @Override
    public Optional<HandRenderable> getHandRenderable() {
        return getCardTableView().getHandRenderable();
    }

    @Override
    public void setHandHidden(boolean hidden) {
        Optional<HandRenderable> handRenderable = getHandRenderable();
        if (handRenderable.isPresent()) {
            handRenderable.get().setHidden(hidden);
        }
    }

    @Override
    public Optional<HandAreaRenderable> getHandAreaRenderable() {
        return getCardTableView().getHandAreaRenderable();
    }

    @Override
    public Iterable<GameObjectRenderable> getGameObjectRenderables() {
        return gameObjects.values();
    }

    @Override
    public AbstractPileRenderable getPileRenderable(UUID pileId) {
        PileDTO pile = getPile(pileId);
        return pile == null ? null : getPileRenderable(pile);
    }

    /**
     * Asks the table view first, then searches the opponent areas for a hand renderable with the
     * same pile id, since opponent hands are drawn in the opponent bars.
     */
    @Override
    public AbstractPileRenderable getPileRenderable(PileDTO pile) {
        AbstractPileRenderable pileRenderable = getCardTableView().getPileRenderable(pile);
        if (pileRenderable == null) {
            for (OpponentBarInfo bar : tableLayout.opponentBars) {
                for (OpponentAreaRenderable oaRenderable : bar.renderables.values()) {
                    PileRenderable handRenderable = oaRenderable.getHandRenderable();
                    if (handRenderable != null &&
                            pile.getId().equals(handRenderable.getPile().getId())) {
                        pileRenderable = handRenderable;
                        break;
                    }
                }
            }
        }
        return pileRenderable;
    }

    public List<PileDTO> getTablePiles() {
        return tablePiles == null ? Collections.<PileDTO>emptyList() : tablePiles;
    }

    @Override
    public List<? extends UUID> getPlayerIds() {
        return game == null ? Collections.<UUID>emptyList() : game.getPlayerIds();
    }

    @Override
    public Optional<PlayerDTO> getPlayer(UUID id) {
        return game == null ? Optional.<PlayerDTO>absent() : Iterables.tryFind(game.getPlayers(), Uuids.withId(id));
    }

    @Override
    public Optional<NonPlayerDTO> getNonPlayer(UUID id) {
        return game == null ? Optional.<NonPlayerDTO>absent() : Iterables.tryFind(game.getNonPlayers(), Uuids.withId(id));
    }

    @Override
    public void performAction(PileDTO dto, String actionName) {
        getGameContext().getGameClient().getPileClient(dto).submitAction(actionName);
    }

    @Override
    public CardBackStore getCardBackStore() {
        return cardBackStore;
    }

    private RemoteCardBackStore cardBackStore;
    private CardDrawables.DrawableCache drawableCache;
    private RemoteBackgroundStore backgroundStore;

    @Override
    public BackgroundStore getBackgroundStore() {
        return backgroundStore;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * True if the game type has feature bit 0x10000 or the cached sideBySide setting is true.
     * Example: with the bit clear and no setting cached, it returns false. Before the game type
     * arrives, only the setting counts.
     */
    @Override
    public boolean isSideBySideMode() {
        int featureFlag = getGameType() == null || (getGameType().getSupportedFeatures() & 0x10000) == 0 ? 0 : 1;
        GameSettingDTO cachedValue = settingsCache.get("sideBySide");
        return featureFlag != 0 || cachedValue != null && cachedValue.isBooleanValue();
    }

    @Override
    public boolean isTableMode() {
        return tableMode;
    }

    /**
     * Recomputes the opponent bars against the current table view and button bar, and returns the
     * shared layout object rather than a copy.
     */
    @Override
    public TableLayout calculateOpponentBarLayout() {
        tableLayout.calculateOpponentBarLayout(cardTableView, buttonBar, isSideBySideMode());
        return tableLayout;
    }

    /**
     * Queued drawable cache requests are issued only when none of the three views has a pending
     * draw.
     */
    @Override
    public void maybeDoFrameEnd() {
        if (!cardTableView.isDirty() && !overlayView.isDirty() && !splitScreenView.isDirty()) {
            drawableCache.issuePendingCacheRequests(this);
        }
    }

    /**
     * Always rebuilds the draw list, then redraws only the view for the z order: negative values
     * the card table, 0 to 6999 the split screen view, and 7000 and above the overlay. Example:
     * zOrder 7000 invalidates only the overlay.
     */
    @Override
    public void invalidate(int zOrder) {
        cardTableView.invalidateDrawList();
        if (zOrder <= -1) {
            cardTableView.invalidate();
        }
        else if (zOrder <= 6999) {
            splitScreenView.invalidate();
        }
        else {
            overlayView.invalidate();
        }
    }

    @Override
    public void invalidateAll() {
        cardTableView.invalidateDrawList();
        overlayView.invalidate();
        splitScreenView.invalidate();
        cardTableView.invalidate();
    }

    @Override
    public void addDeferredDraw(DeferredDraw draw, Transformer transformer) {
        getCardTableView().addDeferredDraw(draw, transformer);
    }

    @Override
    public Map<UUID, LayoutInfoDTO> getTableLayout() {
        return layoutInfos;
    }

    @Override
    public GameClient getGameClient() {
        return getGameContext().getGameClient();
    }

    public CardsClient getCardsClient() {
        return getGameContext().getClient();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void cancelTouch() {
        getCardTableView().cancelTouch();
    }

    @Override
    public void setTouch(TouchState newState) {
        getCardTableView().setTouchState(newState);
    }

    @Override
    public TouchState getTouch() {
        return getCardTableView().getTouchState();
    }

    /**
     * A null ordering falls back to the touch z order.
     */
    @Override
    public Iterable<Renderable> getRenderablesInViewRect(RectF r, Function<Renderable, Renderable> substitution, Predicate<Renderable> filter, Comparator<? super Renderable> ordering) {
        return getCardTableView().getRenderablesInViewRect(r, substitution, filter, ordering == null ? Renderable.TOUCH_ZORDER_COMPARATOR : ordering);
    }

    @Override
    public List<? extends Renderable> getRenderablesAt(MotionEvent.PointerCoords viewCoords) {
        return getCardTableView().getRenderableAt(viewCoords);
    }

    private Renderable highlighted;

    /**
     * Invalidates both the previous and the new highlight so each is redrawn; setting the same
     * renderable again does nothing.
     */
    @Override
    public void setHighlighted(Renderable renderable) {
        if (highlighted != renderable) {
            if (highlighted != null) {
                highlighted.invalidate();
            }
            highlighted = renderable;
            if (renderable != null) {
                renderable.invalidate();
            }
        }
    }

    @Override
    public Renderable getHighlighted() {
        return highlighted;
    }

    @Override
    public HostedGameDTO getHostedGame() {
        return game;
    }

    @Override
    public GameTypeDTO getGameType() {
        return gameType;
    }

    @Override
    public void highlightAction(String actionName) {
        buttonBarController.highlightAction(actionName);
    }

    @Override
    public void setCandidateGestureTargets(List<GestureTargetDTO> targets) {
        getCardTableView().setCandidateGestureTargets(targets);
    }

    @Override
    public void updateGestureTargets(float x, float y) {
        getCardTableView().updateGestureTargets(x, y);
    }

    @Override
    public NewPileController getNewPileController() {
        return newPileController;
    }

    @Override
    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    /**
     * Used to validate the state of the piles retrieved from the server.
     */
    @Override
    public boolean isPileStateValid() {
        // Needs every bit of NET_RECEIVED_ALL in netState, then both received bits for each
        // tracked player and the pile bit for each tracked partnership. A player or partnership
        // removed from its map no longer blocks. Example: a player value of 0x05 (piles 0x01 plus
        // hand 0x04) passes, while 0x04 alone fails.
        if (NET_RECEIVED_ALL == (netState & NET_RECEIVED_ALL)) {
            for (Integer value : playerPileNetState.values()) {
                if (value != (value | NET_RECEIVED_PLAYER_HAND | NET_RECEIVED_PLAYER_PILES)) {
                    return false;
                }
            }
            for (Integer value : partnershipNetState.values()) {
                if (value != (value | NET_RECEIVED_PLAYER_PILES)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Invalidation is handled by fetching the whole pile again.
     */
    @Override
    public void invalidatePileState(UUID pileId) {
        fullPileUpdate(pileId);
    }

    @Override
    public void animateCardFlip(SimpleCardRenderable oldCard, SimpleCardRenderable newCard) {
        getCardTableView().animateCardFlip(oldCard, newCard);
    }

    @Override
    public void animateCardSnapBack(SimpleCardRenderable card) {
        card.snapBack();
    }

    @Override
    public EventBus getDeferredEventBus() {
        return deferredEventBus;
    }

    @Override
    public CardDrawables.DrawableCache getDrawableCache() {
        return drawableCache;
    }

    @Override
    public CardTableView getView() {
        return getCardTableView();
    }

    @Override
    public OverlayView getOverlayView() {
        return overlayView;
    }

    @Override
    public TableLayout getOpponentBarLayout() {
        return tableLayout;
    }

    @Override
    public RadioButtonModel getHelpButtons() {
        return helpRadioButtons;
    }

    /**
     * Submits a Deal action with the chosen card count, then removes the dialog found by its tag.
     */
    @Override
    public void onDealOkClicked(DealFragment fragment) {
        int cardsToDeal = fragment.getNumberOfCardsToDeal();
        DealActionDTO action = new DealActionDTO();
        action.setCardsToDeal(cardsToDeal);
        action.setName("Deal");
        getGameClient().submitAction(action);
        getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(DEAL_FRAGMENT_TAG)).commit();
    }

    public GameContext getGameContext() {
        return gameContext;
    }

    @Override
    public void onVictoryFragmentAttached(VictoryFragment frag) {
        victoryFragment = frag;
    }

    @Override
    public void onVictoryFragmentDetached(VictoryFragment frag) {
        victoryFragment = null;
    }

    /**
     * After a real end screen, counts the victory and shows the rating dialog when its status is
     * NEVER_DISPLAYED or UPDATED_SINCE_LAST_DISPLAYED; in that case the activity stays open. In
     * every other case the activity finishes.
     */
    @Override
    public void onVictoryFragmentDismissed() {
        if (showingVictoryOrLoss) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Prefs.bumpVictoryCount(prefs);
            Prefs.MessageDisplayedStatus shouldShowRatingNag = Prefs.shouldShowRatingNag(prefs);
            if (shouldShowRatingNag == Prefs.MessageDisplayedStatus.NEVER_DISPLAYED ||
                    shouldShowRatingNag == Prefs.MessageDisplayedStatus.UPDATED_SINCE_LAST_DISPLAYED) {
                showRatingDialog();
                return;
            }
        }
        finish();
    }

    /**
     * Acts only while an end screen is pending. It clears the flag so pile messages apply again,
     * stops the effect, pops the end fragment, answers the victory message with 1, and fetches
     * everything again once the server responds.
     */
    @Override
    public void onVictoryFragmentRestartClicked() {
        if (showingVictoryOrLoss) {
            showingVictoryOrLoss = false;
            getCardTableView().stopVictory();
            getFragmentManager().popBackStack();
            getGameClient().submitMessageAction(GameMessageDTO.VICTORY_MESSAGE_ID, 1).submit(new SimpleMainThreadCallback<Response>(this) {
                @Override
                protected void completedImpl(Response response) {
                    fetchStateFromServer();
                }
            });
        }
    }

    /**
     * Supports only Boolean, String and Integer; any other class throws. A missing setting gives
     * false, "" or 0. Example: getSetting("sideBySide", Boolean.class) with nothing cached returns
     * false.
     */
    @Override
    public <T> T getSetting(String settingName, Class<T> clazz) {
        GameSettingDTO gameSettingDTO = settingsCache.get(settingName);
        Object value;
        if (Boolean.class.equals(clazz)) {
            value = gameSettingDTO != null ? gameSettingDTO.isBooleanValue() : false;
        }
        else if (String.class.equals(clazz)) {
            value = gameSettingDTO != null ? gameSettingDTO.getStringValue() : "";
        }
        else if (Integer.class.equals(clazz)) {
            value = gameSettingDTO != null ? gameSettingDTO.getIntValue() : 0;
        }
        else {
            throw new IllegalArgumentException("Unsupported setting type");
        }
        return clazz.cast(value);
    }

    /**
     * Replaces the display settings fragment with the game settings fragment in one back stack
     * entry, so that popping it brings display settings back.
     */
    public void onGameSettingsClick(View view) {
        Fragment frag = getFragmentManager().findFragmentByTag("display_settings");
        getFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .remove(frag)
                .add(R.id.gameplay_activity_fragment_container, new GameSettingsFragment(), "game_settings_fragment")
                .addToBackStack("back_stack_game_settings")
                .commit();
    }

    public void onGameSettingsBackClick(View view) {
        getFragmentManager().popBackStack();
    }

    /**
     * Locking open always applies. Unlocking only releases a drawer that is currently locked open,
     * and leaves a drawer that is locked closed as it is.
     */
    @Override
    public void setDrawerLockedOpen(boolean lockOpen) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.gameplay_activity_drawer_layout);
        int oldMode = drawer.getDrawerLockMode(Gravity.LEFT);
        if (lockOpen) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.LEFT);
        }
        else {
            switch (oldMode) {
                case DrawerLayout.LOCK_MODE_LOCKED_OPEN:
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
            }
        }
    }

    /**
     * Closing locks the drawer closed without an explicit close call. The system UI flags are
     * applied again 1500 ms later on a new handler; that job is not in pendingJobs, so onStop does
     * not cancel it.
     */
    @Override
    public void setDrawerOpen(final boolean open) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.gameplay_activity_drawer_layout);
        drawer.setDrawerLockMode(open ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        if (open) {
            drawer.openDrawer(Gravity.LEFT);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getCardTableView().applySystemUiFlags(open);
            }
        }, 1500);
    }

    @Override
    public PieMenuController getPieMenuController() {
        return cardTableView;
    }

    @Override
    public PanZoomController getPanZoomController() {
        return getCardTableView().getPanZoomController();
    }

    /**
     * Skipped until the game type is known; fetchPlayerState and setting changes call it again
     * later.
     */
    private void refreshSplitScreenView() {
        if (gameType != null) {
            boolean enabled = isSideBySideMode();
            splitScreenView.setSideBySide(enabled);
            getCardTableView().invalidateLayout();
        }
    }

    @Override
    public void refreshCardBacks() {
        CardDrawables.refreshCardBacks(this);
        getCardTableView().invalidateLayout();
        invalidateAll();
    }

    /**
     * Kept after onCreate because the help and display models that read it are created later, in
     * refreshButtons.
     */
    private Bundle savedInstanceState;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        log.info("GamePlayActivity.onCreate");
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
        handler = new Handler();
        if (savedInstanceState != null) {
            showingVictoryOrLoss = savedInstanceState.getBoolean(STATE_SHOWING_VICTORY, false);
        }
        // Turns on HTTP keep-alive for the JVM's URL connections.
        System.setProperty("http.keepAlive", "true");
        setContentView(R.layout.activity_game_play_activity);
        cardTableView = (CardTableView) findViewById(R.id.card_table_view);
        splitScreenView = (SplitScreenView) findViewById(R.id.split_screen_view);
        overlayView = (OverlayView) findViewById(R.id.overlay_view);
        buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        console = new Console(this);
        console.onCreate();
        splitScreenView.setController(this);
        overlayView.setController(this);
        cardBackStore = new RemoteCardBackStore(this);
        backgroundStore = new RemoteBackgroundStore(this);
        Uri intentData = getIntent().getData();
        // The client URI is the intent URI with its query replaced by an empty one, since the
        // query only carries the game id and the host and P2P flags.
        Uri clientUri = intentData.buildUpon().query("").build();
        if (getGameContext() == null) {
            log.info("Creating new game context");
            AuthResult authResult = (AuthResult) getIntent().getSerializableExtra(ARG_AUTH_RESULT);
            UUID gId = gameId(getIntent());
            boolean isGameHost = Boolean.valueOf(intentData.getQueryParameter(ARG_IS_GAME_HOST));
            boolean isP2p = Boolean.valueOf(intentData.getQueryParameter(ARG_IS_P2P));
            FragmentTransaction tx = getFragmentManager().beginTransaction();
            GameContext context = GameContext.connectToRunningGame(clientUri, gId, isGameHost, isP2p, authResult);
            context.setRetainInstance(true);
            tx.add(context, FRAGMENT_GAME_CONTEXT);
            tx.commit();
            getFragmentManager().executePendingTransactions();
        }
        else {
            log.info("Reusing existing game context.");
        }
        drawableCache = new LRUCardDrawableCache(this, getGameContext().getClient());
        // The UI flags are applied only on first creation, not on recreation.
        if (savedInstanceState == null) {
            applySystemUiFlags();
        }
        CardTableView ctv = getCardTableView();
        ctv.setGameController(this);
        newPileController = new NewPileControllerImpl(this, overlayView);
        getActionBar().hide();
        clientEventBus = getCardsClient().getEventBus();
        // The activity subscribes to the cards client bus here and to the game client bus later,
        // in onResume. The first is released in onDestroy and the second in onPause.
        clientEventBus.register(this);
        buttonBarController = new ButtonBarControllerImpl(getDeferredEventBus(), this);
        ctv.refresh();
        soundMapper = new SoundMapper(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A change in the button bar's size changes the space left for the table, so the layout is
        // redone when each transition ends.
        buttonBar.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition arg0, ViewGroup arg1, View arg2, int arg3) {
            }
            @Override
            public void endTransition(LayoutTransition arg0, ViewGroup arg1, View arg2, int arg3) {
                getCardTableView().invalidateLayout();
            }
        });
        // A card back preference change reloads the card backs and returns early. A sideBySide
        // change redoes the layout and split mode, then also reaches the general check. Corner
        // label preferences and any game settings preference redraw everything.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                GameTypeDTO gameType = getGameType();
                if (gameType != null) {
                    String cardBackKey = GameSettings.preferenceKey(gameType.getName(), "card_back");
                    if (cardBackKey.equals(key)) {
                        refreshCardBacks();
                        return;
                    }
                    else if (key.equals(GameSettings.preferenceKey(gameType.getName(), "sideBySide"))) {
                        getCardTableView().invalidateLayout();
                        refreshSplitScreenView();
                    }
                }
                if ("showCornerIndexLabels".equals(key) ||
                        GameSettings.isGameSettingsPreference(key)) {
                    invalidateAll();
                }
            }
        };
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefsListener);
        refreshBackground();
        drawerLayout = (DrawerLayout) findViewById(R.id.gameplay_activity_drawer_layout);
        // The drawer starts locked closed; setDrawerOpen unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setFocusable(false);
        // Closing the drawer pops the display settings back stack entry and everything above it,
        // clears the help selection and applies the UI flags again.
        drawerLayout.addDrawerListener(drawerListener = new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View view) {
                getFragmentManager().popBackStack("back_stack_display_settings", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                helpRadioButtons.deselectAll();
                applySystemUiFlags();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SHOWING_VICTORY, showingVictoryOrLoss);
        if (displaySettings != null) {
            outState.putParcelable(STATE_DISPLAY_SETTINGS, displaySettings.onSaveInstanceState());
        }
        if (objectiveHelp != null) {
            outState.putParcelable(STATE_OBJECTIVE_HELP, objectiveHelp.onSaveInstanceState());
        }
        if (whatsNextHelp != null) {
            outState.putParcelable(STATE_WHATS_NEXT_HELP, whatsNextHelp.onSaveInstanceState());
        }
    }

    /**
     * Releases what onCreate set up: the drawer listener, the cards client bus subscription, the
     * preference listener, sounds and the drawable cache. It also clears the window background
     * drawable.
     */
    @Override
    protected void onDestroy() {
        log.info("GamePlayActivity.onDestroy");
        console.onDestroy();
        if (drawerListener != null) {
            drawerLayout.removeDrawerListener(drawerListener);
            drawerListener = null;
        }
        clientEventBus.unregister(this);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsListener);
        soundMapper.dispose();
        soundMapper = null;
        drawableCache.dispose();
        getWindow().setBackgroundDrawable(null);
        super.onDestroy();
    }

    /**
     * Refreshes, then waits for the game context to start. On start it connects the websocket (a
     * failure is logged and startup continues), subscribes to the game client's bus and requests
     * the game type. The game type response sets up the asset stores, marks the game type bit and
     * starts the full fetch. A 404 on that request is treated as a terminated game.
     */
    @Override
    protected void onResume() {
        log.info("GamePlayActivity.onResume");
        super.onResume();

        refresh();

        InvocationCallback<GameTypeDTO> onGameTypeReceived = new SimpleMainThreadCallback<GameTypeDTO>(this) {
            @Override
            protected void completedImpl(GameTypeDTO gt) {
                gameType = gt;
                cardBackStore.init();
                backgroundStore.init();
                notifyNetComplete(NET_RECEIVED_GAME_TYPE);
                fetchStateFromServer();
                soundMapper.onClientConnected();
            }
            @Override
            protected void failedImpl(Throwable throwable) {
                if (throwable instanceof WebApplicationException) {
                    WebApplicationException wae = (WebApplicationException) throwable;
                    Response response = wae.getResponse();
                    if (response != null && Response.Status.NOT_FOUND.getStatusCode() == response.getStatus()) {
                        showGameTerminatedMessage();
                    }
                }
                super.failedImpl(throwable);
            }
        };

        getGameContext().doAfterStarted(new GameContext.StartStopAdapter() {
            @Override
            public void onStarted() {
                EventBus bus = getGameContext().getGameClient().getEventBus();
                log.log(Level.FINE, "Got game started callback, registering to {0}", bus);
                try {
                    getGameContext().connect(null);
                }
                catch (ClientException e) {
                    log.log(Level.WARNING, "Unable to connect client websocket.", e);
                }
                bus.register(GamePlayActivity.this);
                networkStatus = getGameContext().getGameClient().getNetworkStatus();
                if (networkStatus == NetworkStatus.GAME_TERMINATED) {
                    showGameTerminatedMessage();
                }
                else {
                    getGameContext().getGameClient().getGameTypeInfo().submit(onGameTypeReceived);
                    netState |= NET_REQUESTED_GAME_TYPE;
                }
            }
            @Override
            public void onFailure(Throwable t) {
                log.log(Level.SEVERE, "Unable to start game server", t);
                new Toaster().toast(GamePlayActivity.this, R.string.game_play_activity_unable_to_start_game_server);
                finish();
            }
        });
        // buttonHandler is on the deferred bus only while the activity is resumed, so clicks are
        // not acted on in the background.
        getDeferredEventBus().register(buttonHandler);
    }

    /**
     * Saves the game, pauses sounds and leaves the game client's bus; the IllegalArgumentException
     * Guava throws for a subscriber that was never registered, for example before the context
     * started, is ignored. It also clears the recovery intent, which storeRecoverySaveIntent
     * writes again after the next player fetch.
     */
    @Override
    protected void onPause() {
        log.info("GamePlayActivity.onPause");
        getDeferredEventBus().unregister(buttonHandler);
        getGameContext().maybeSaveGame();
        soundMapper.onPause();
        GameClient safeGameClient = getSafeGameClient();
        if (safeGameClient != null) {
            try {
                safeGameClient.getEventBus().unregister(this);
            }
            catch (IllegalArgumentException e) {
                // not registered
            }
        }
        clearRecoverySaveIntent();
        super.onPause();
        log.info("GamePlayActivity.onPause complete");
    }

    /**
     * Returns null below API 21 or when there is no power manager, so the analytics dimension gets
     * no value.
     */
    @TargetApi(21)
    private Boolean isPowerSaveMode() {
        if (Build.VERSION.SDK_INT >= 21) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                return pm.isPowerSaveMode();
            }
        }
        return null;
    }

    /**
     * Sends an activity start event carrying the power save mode. When the static
     * ValueAnimator.getDurationScale can be found and called through reflection, the event also
     * carries the animator duration scale; any reflection failure just leaves that dimension out.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Analytics analytics = CardsApplication.getAnalytics();
        Boolean powerSave = isPowerSaveMode();
        Analytics.Event event = new Analytics.Event(Category.ACTIVITY, Action.STARTED, 1)
                .addDimension(Dimension.POWER_SAVING_MODE, powerSave);
        try {
            Method getDurationScale = ValueAnimator.class.getDeclaredMethod("getDurationScale");
            Object result = getDurationScale.invoke(null, (Object[])null);
            event.addDimension(Dimension.DURATION_SCALE_PC, result);
        }
        catch (Exception e) {
            // ignore
        }
        analytics.sendEvent(event);
    }

    /**
     * Removes the analytics dimensions added in onStart, stops the victory effect, clears the end
     * screen flag and flushes the HTTP cache. It then cancels every delayed job in pendingJobs,
     * such as a pending victory screen.
     */
    @Override
    protected void onStop() {
        CardsApplication.getAnalytics().removeDimension(Dimension.POWER_SAVING_MODE);
        CardsApplication.getAnalytics().removeDimension(Dimension.DURATION_SCALE_PC);
        log.info("onStop");
        getCardTableView().stopVictory();
        showingVictoryOrLoss = false;
        CardsApplication.flushHttpCache();
        for (Runnable r:pendingJobs) {
            handler.removeCallbacks(r);
        }
        pendingJobs.clear();
        super.onStop();
        log.info("onStop complete");
    }

    /**
     * Anonymous subscriber for the deferred bus. Deal buttons open the deal dialog, Restart asks
     * for confirmation and then submits the action and logs an analytics event, and any other
     * action is submitted at once and the button bar returns to its root.
     */
    private final Object buttonHandler = new Object() {
        @Subscribe public void onClick(ButtonModel.ButtonClickedEvent event) {
            if (event.source instanceof ActionButtonModel) {
                final ActionButtonModel abm = (ActionButtonModel) event.source;
                // Action type 1 is a deal, 2 is a load.
                if (abm.getActionType() == 1) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    DealFragment dealFragment = new DealFragment();
                    dealFragment.show(transaction, DEAL_FRAGMENT_TAG);
                }
                else if (abm.getActionType() == 2) {
                    // The load button does nothing here.
                }
                else {
                    final ActionDTO actionDto;
                    switch (abm.getName()) {
                        case "Restart":
                            new AlertDialog.Builder(GamePlayActivity.this)
                                    .setMessage(R.string.confirm_restart)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            ActionDTO actionDto = new SimpleActionDTO(abm.getName());
                                            getGameContext().getGameClient().submitAction(actionDto);
                                            CardsApplication.getAnalytics().sendEvent(
                                                    new Analytics.Event(Category.GAME_ACTION,
                                                            Action.RESTART_GAME, 1)
                                                            .setLabel(getHostedGame().getGameType()));
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface arg0) {
                                            // Runs whichever button closed the dialog, so the UI
                                            // flags are restored on both yes and no.
                                            applySystemUiFlags();
                                        }
                                    })
                                    .show();
                            break;
                        default:
                            actionDto = new SimpleActionDTO(abm.getName());
                            getGameContext().getGameClient().submitAction(actionDto);
                            buttonBarController.navigateToRoot();
                    }
                }
            }
        }
    };

    /**
     * Searches the table piles only; an id held in any other list gives null.
     */
    PileDTO getTablePile(UUID id) {
        PileDTO result = null;
        for (PileDTO dto:tablePiles) {
            if (dto.getId().equals(id)) {
                result = dto;
                break;
            }
        }
        return result;
    }


    private void applyHandAreaRenderable(UUID playerId) {
        cardTableView.setHandAreaRenderable(playerId);
    }

    /**
     * Stores the new list and checks for messages to show only when the list differs; equal lists,
     * or two null lists, do nothing.
     */
    private void applyHostedGameMessages(List<UUID> oldMessages, List<UUID> newMessages) {
        if (!Objects.equal(newMessages, oldMessages)) {
            game.setMessages(newMessages);
            GameMessageDialogFragment.checkShouldShowMessages(this,
                    newMessages,
                    getPlayerId().toString(),
                    getGameContext().getPassword());
        }
    }

    /**
     * Moves the dealer button from the old dealer's renderer to the new one, keeping its drawable
     * and position. If the old dealer has no renderer or no button, a new vector drawable with no
     * position is used instead. A new dealer without a renderer gets no button.
     */
    private void applyHostedGameDealerId(UUID oldId, UUID newId) {
        if (!Objects.equal(oldId, newId)) {
            game.setDealerId(newId);
            Drawable dealerButton = null;
            Matrix dealerButtonPos = null;
            if (oldId != null) {
                ButtonRenderer br = getButtonRenderer(oldId);
                if (br != null) {
                    dealerButton = br.getDealerButton();
                    dealerButtonPos = br.getDealerButtonPos();
                    br.setDealerButton(null, null);
                }
            }
            if (dealerButton == null) {
                dealerButton = VectorDrawableCompat.create(getResources(), R.drawable.dealer2, getTheme());
                dealerButtonPos = null;
            }
            ButtonRenderer br = getButtonRenderer(newId);
            if (br != null) {
                br.setDealerButton(dealerButton, dealerButtonPos);
            }
        }
    }

    /**
     * An opponent's renderer comes from its opponent bar and the local player's from the hand area
     * renderable. Any other id gives null.
     */
    private ButtonRenderer getButtonRenderer(UUID id) {
        OpponentBarInfo opBar = getOpponentBarLayout().getOpponentBar(id);
        return opBar != null ? opBar.renderables.get(id) :
                Objects.equal(id, getPlayerId()) ?
                        getCardTableView().getHandAreaRenderable().orNull() :
                        null;
    }

    private CardTableView getCardTableView() {
        return cardTableView;
    }
    /**
     * Base callback whose failures are only logged; subclasses supply completed.
     */
    private abstract class NetworkCallback<T> implements InvocationCallback<T> {
        @Override
        public void failed(Throwable throwable) {
            handleException(throwable);
        }
    }
    /**
     * Fetches one pile by id and swaps it into whichever list holds it, searching table piles,
     * then player piles, partnership piles and hands. Null and virtual ids are skipped. The
     * response is dropped while an end screen is pending, and also when no list holds the pile.
     */
    private void fullPileUpdate(final UUID pileId) {
        if (pileId != null && !PileDTO.isVirtual(pileId)) {
            getGameContext().getGameClient().getPile(pileId).submit(new SimpleMainThreadCallback<PileDTO>(this) {
                @Override
                public void completedImpl(PileDTO response) {
                    if (!showingVictoryOrLoss) {
                        if (!swapPile(tablePiles, response)) {
                            for (Map.Entry<UUID, List<PileDTO>> playerEntry : playerPiles.entrySet()) {
                                if (swapPile(playerEntry.getValue(), response)) {
                                    log.log(Level.FINE, "Updated player pile {0} to seqno {1}.", new Object[]{response.getId(), response.getSeqNo()});
                                    refresh();
                                    return;
                                }
                            }
                            for (Map.Entry<String, List<PileDTO>> partnershipEntry : partnershipPiles.entrySet()) {
                                if (swapPile(partnershipEntry.getValue(), response)) {
                                    refresh();
                                    return;
                                }
                            }
                            // Hands are matched by pile id rather than by the player key, and only
                            // the entry's value is replaced.
                            for (Map.Entry<UUID, PileDTO> handEntry : playerHands.entrySet()) {
                                if (Uuids.withId(response.getId()).apply(handEntry.getValue())) {
                                    handEntry.setValue(response);
                                    refresh();
                                    return;
                                }
                            }
                        } else {
                            log.log(Level.FINE, "Updated table pile {0} to seqno {1}.", new Object[]{response.getId(), response.getSeqNo()});
                            refresh();
                        }
                    }
                }

                // Swaps the pile through the list iterator so it keeps its index: remove drops the
                // old element and add inserts the new one at the cursor, the same spot.
                private boolean swapPile(List<PileDTO> piles, PileDTO newPile) {
                    ListIterator<PileDTO> iterator = piles.listIterator();
                    boolean swapped = false;
                    while (iterator.hasNext()) {
                        if (iterator.next().getId().equals(newPile.getId())) {
                            iterator.remove();
                            iterator.add(newPile);
                            swapped = true;
                            break;
                        }
                    }
                    return swapped;
                }

                @Override
                public void failedImpl(Throwable throwable) {
                    handleException(throwable);
                }
            });
        }
    }

    /**
     * For transfers, adds and removals, each known pile's seq number advanced by the change id
     * must equal the message's new seq number for that pile. A virtual source needs no check, and
     * an unknown destination passes, but an unknown non-virtual source fails. CHANGE messages
     * check only the source pile. On failure the message is posted to the deferred bus and false
     * is returned.
     */
    private boolean updatePile(PileChangedMessage message) {
        if (message.getChangeType() == PileChangeType.CARD_TRANSFERRED ||
                message.getChangeType() == PileChangeType.CARD_ADDED ||
                message.getChangeType() == PileChangeType.CARD_REMOVED) {
            PileDTO destPile = getPile(message.getDestPileId());
            PileDTO srcPile = getPile(message.getSourcePileId());
            StateNo expectedSrcSeqNo = null;
            StateNo expectedDestSeqNo = null;
            if (srcPile != null) {
                expectedSrcSeqNo = StateNo.fromString(srcPile.getSeqNo()).afterChange(message.getChangeId());
                log.log(Level.FINE, "updatePile: src ID {0} from state {1} to {2}", new Object[] {srcPile.getId(), StateNo.fromString(message.getNewSourceSeqNo()).beforeChange(message.getChangeId()), message.getNewSourceSeqNo()});
            }
            if (destPile != null) {
                expectedDestSeqNo = StateNo.fromString(destPile.getSeqNo()).afterChange(message.getChangeId());
                log.log(Level.FINE, "updatePile: dest ID {0} from state {1} to {2}", new Object[] {destPile.getId(), StateNo.fromString(message.getNewDestSeqNo()).beforeChange(message.getChangeId()), message.getNewDestSeqNo()});
            }
            // Example: a card moving from a virtual source into a destination whose seq number
            // matches is applied even though the source is in no list.
            if ((PileDTO.isVirtual(message.getSourcePileId()) || (expectedSrcSeqNo != null && expectedSrcSeqNo.equals(StateNo.fromString(message.getNewSourceSeqNo())))) &&
                    (expectedDestSeqNo == null || expectedDestSeqNo.equals(StateNo.fromString(message.getNewDestSeqNo())))) {
                getCardTableView().transferCard(message, srcPile, destPile);
                return true;
            } else {
                if (srcPile != null) {
                    log.log(Level.FINE, "Expected src pile ID {0} with seqNo {1} but was {2}",
                            new Object[]{srcPile.getId(), StateNo.fromString(message.getNewSourceSeqNo()).beforeChange(message.getChangeId()), srcPile.getSeqNo()});
                }
                if (destPile != null) {
                    log.log(Level.FINE, "Expected dest pile ID {0} with seqNo {1} but was {2}",
                            new Object[]{destPile.getId(), StateNo.fromString(message.getNewDestSeqNo()).beforeChange(message.getChangeId()), destPile.getSeqNo()});
                }
            }
        } else if (message.getChangeType() == PileChangeType.CHANGE &&
                message.getSourcePileId() != null) {
            PileDTO pile = getPile(message.getSourcePileId());
            if (pile != null && StateNo.fromString(pile.getSeqNo()).afterChange(message.getChangeId()).equals(StateNo.fromString(message.getNewSourceSeqNo()))) {
                log.log(Level.FINE, "updatePile: pile {0} from {1} to {2}", new Object[] {pile.getId(), pile.getSeqNo(), message.getNewSourceSeqNo()});
                getCardTableView().changeCards(message, pile);
                return true;
            }
        }
        log.info("Unable to handle PileChangedMessage via updatePile");
        // Something unexpected - end up here if we fall through to the bottom without returning.
        getDeferredEventBus().post(message);
        return false;
    }

    /**
     * Starts each fetch whose received and requested bits are both clear, so this method never
     * repeats a fetch that is in flight or done; callers force a refetch by clearing a pair.
     * Example: once fetchStateFromServer clears the table piles pair, netState & 0x03 is 0 and
     * fetchTablePiles runs. Per-id fetches run only for entries still in their maps.
     */
    private void maybeFetchFromServer() {
        if ((netState & (NET_RECEIVED_TABLE_PILES | NET_REQUESTED_TABLE_PILES)) == 0) {
            fetchTablePiles();
        }
        if ((netState & (NET_RECEIVED_TABLE | NET_REQUESTED_TABLE)) == 0) {
            fetchTableState();
        }
        if ((netState & (NET_RECEIVED_GAME_OBJECTS | NET_REQUESTED_GAME_OBJECTS)) == 0) {
            fetchGameObjects();
        }
        if ((netState & (NET_RECEIVED_PLAYERS | NET_REQUESTED_PLAYERS)) == 0) {
            fetchPlayerState(getGameContext().getGameId());
        }
        if ((netState & (NET_RECEIVED_PARTNERSHIPS | NET_REQUESTED_PARTNERSHIPS)) == 0) {
            fetchPartnerships();
        }
        for (Map.Entry<UUID, Integer> entry:playerPileNetState.entrySet()) {
            if ((entry.getValue() & (NET_RECEIVED_PLAYER_PILES | NET_REQUESTED_PLAYER_PILES)) == 0) {
                fetchPlayerPiles(entry.getKey());
            }
            if ((entry.getValue() & (NET_RECEIVED_PLAYER_HAND | NET_REQUESTED_PLAYER_HAND)) == 0) {
                fetchPlayerHand(entry.getKey());
            }
        }
        // A partnership is fetched only while its value is 0; once requested its value is nonzero,
        // and on success its entry is removed.
        for (Map.Entry<String, Integer> entry:partnershipNetState.entrySet()) {
            if (entry.getValue() == 0) {
                fetchPartnershipPiles(entry.getKey());
            }
        }
    }

    /**
     * See isPileStateValid for definition of required pile state.
     * @param flags Network calls to mark as completed.
     */
    private void notifyNetComplete(int flags) {
        // When the state becomes valid, every waiter runs and the list is cleared after the loop.
        // Otherwise any fetch still missing is started.
        netState |= flags;
        if (isPileStateValid()) {
            for (Runnable r : netWaiters) {
                r.run();
            }
            netWaiters.clear();
        }
        else {
            maybeFetchFromServer();
        }
    }

    /**
     * Passing 0 adds no bits but checks validity again, so a waiter runs at once if the state is
     * already complete.
     */
    private void addNetWaiter(Runnable r) {
        netWaiters.add(r);
        notifyNetComplete(0);
    }

    /**
     * netState holds the table-level bits. playerPileNetState and partnershipNetState hold per-id
     * bits and are rebuilt from each players response. pendingJobs lists delayed handler jobs so
     * that onStop can cancel them.
     */
    private int netState;
    private final Map<UUID,Integer> playerPileNetState = Maps.newHashMap();
    private final Map<String,Integer> partnershipNetState = Maps.newHashMap();
    private final List<Runnable> pendingJobs = Lists.newArrayList();

    /**
     * Clears every table-level pair and empties the per-id maps, then starts the fetches. The game
     * type bit is kept, so the game type is not fetched again, and settings load only once it has
     * arrived. The per-id maps stay empty until the players response fills them again.
     */
    private void fetchStateFromServer() {
       if (getGameContext() != null) {
           netState &= ~(NET_RECEIVED_TABLE_PILES | NET_REQUESTED_TABLE_PILES);
           netState &= ~(NET_RECEIVED_TABLE | NET_REQUESTED_TABLE);
           netState &= ~(NET_REQUESTED_GAME_OBJECTS | NET_RECEIVED_GAME_OBJECTS);
           netState &= ~(NET_RECEIVED_PLAYERS | NET_REQUESTED_PLAYERS);
           netState &= ~(NET_RECEIVED_PARTNERSHIPS | NET_REQUESTED_PARTNERSHIPS);
           playerPileNetState.clear();
           partnershipNetState.clear();
           maybeFetchFromServer();
           fetchButtons();
           maybeFetchSettings();
       }
    }
    /**
     * However the dialog is dismissed, the context is told the game finished, the activity
     * finishes and the UI flags are applied again.
     */
    private void showGameTerminatedMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(GamePlayActivity.this);
        builder.setMessage(R.string.game_was_terminated);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                getGameContext().onGameFinished();
                finish();
                applySystemUiFlags();
            }
        });
        builder.show();
    }

    private void applySystemUiFlags() {
        getCardTableView().applySystemUiFlags(false);
    }
    private void handleException(Throwable ex) {
        log.log(Level.WARNING, "Unexpected exception " + ex.getMessage(), ex);
    }

    /**
     * Replaces the game DTO, marks the opponent assignment dirty, and seeds each player and
     * partnership with 0 so that maybeFetchFromServer fetches their piles. It sets table mode when
     * the user is a non-player and marks players received. It then either shows the pause dialog,
     * or applies dealer, messages and end state against the previous game and stores the recovery
     * intent.
     */
    private void fetchPlayerState(final UUID gameId) {
        log.finer("INVALIDATE player state");
        netState |= NET_REQUESTED_PLAYERS;
        getGameContext().getClient().getHostedGame(gameId).submit(new SimpleMainThreadCallback<HostedGameDTO>(this) {
            @Override
            public void completedImpl(HostedGameDTO response) {
                log.finer("VALIDATE player state");
                log.log(Level.FINE, "Got {0} players in game.", response.getPlayerIds().size());
                HostedGameDTO oldGame = game;
                game = response;
                getGameContext().setGameType(response.getGameType());
                refreshSplitScreenView();
                tableLayout.makeOpponentAssignmentDirty();
                // Seeding each id with 0 makes isPileStateValid wait for that player's piles and
                // hand, and for each partnership's piles.
                playerPileNetState.clear();
                for (UUID pid:game.getPlayerIds()) {
                    playerPileNetState.put(pid, 0);
                }
                partnershipNetState.clear();
                for (String partnership:ImmutableSet.<String>builder().addAll(Lists.transform(response.getPartners(), Names.getName)).build()) {
                    partnershipNetState.put(partnership, 0);
                }
                tableMode = Iterables.tryFind(response.getNonPlayers(), Uuids.withId(getPlayerId())).isPresent();
                tableLayout.setTableMode(tableMode);
                cardTableView.setTableMode(tableMode);
                if (tableMode) {
                    applyHandAreaRenderable(null);
                }
                else {
                    applyHandAreaRenderable(getPlayerId());
                }
                refresh();
                notifyNetComplete(NET_RECEIVED_PLAYERS);
                if (game.getState() == HostedGameDTO.State.PAUSED) {
                    pauseGame();
                }
                else {
                    maybeFetchFromServer();
                    applyHostedGameDealerId(oldGame != null ? oldGame.getDealerId() : null, game.getDealerId());
                    applyHostedGameMessages(oldGame != null ? oldGame.getMessages() : null, game.getMessages());
                    Optional<PlayerDTO> currentPlayer = Iterables.tryFind(response.getPlayers(), Uuids.withId(getPlayerId()));
                    if (currentPlayer.isPresent()) {
                        maybeShowVictoryOrLossOrQuit(currentPlayer.get(), currentPlayer.get().getState());
                    }
                    storeRecoverySaveIntent();
                }
            }
        });
    }

    /**
     * Returns null when no context is attached; the fetch helpers use it to give up quietly
     * instead of failing.
     */
    private GameClient getSafeGameClient() {
        GameContext gameContext = getGameContext();
        return gameContext == null ? null : gameContext.getGameClient();
    }

    /**
     * The request bit is set even when there is no client, so a later maybeFetchFromServer skips
     * the partnership until the state is reset. On success the entry is removed, so it no longer
     * blocks validity.
     */
    private void fetchPartnershipPiles(final String partnership) {
        log.finer("INVALIDATE player pile dirty state");
        partnershipNetState.put(partnership, MoreObjects.firstNonNull(partnershipNetState.get(partnership), 0) | NET_REQUESTED_PLAYER_PILES);
        GameClient gameClient = getSafeGameClient();
        if (gameClient == null) {
            log.fine("Abandoning fetch while paused");
        }
        else {
            gameClient.getPartnershipPiles(partnership).submit(new SimpleMainThreadCallback<List<PileDTO>>(this) {
                @Override
                protected void completedImpl(List<PileDTO> piles) {
                    log.finer("VALIDATE player pile dirty state");
                    partnershipNetState.remove(partnership);
                    log.log(Level.FINE, "Got {0} piles for partnership {1}", new Object[]{piles.size(), partnership});
                    partnershipPiles.put(partnership, piles);
                    refresh();
                    notifyNetComplete(0);
                }
            });
        }
    }

    /**
     * No bit is set when there is no client. The response is copied into a new ArrayList because
     * messages add and remove piles in place. The player's entry is then removed from the map.
     */
    private void fetchPlayerPiles(final UUID pid) {
        GameClient gameClient = getSafeGameClient();
        if (gameClient == null) {
            log.fine("Abandoning fetch while paused");
        }
        else {
            log.finer("INVALIDATE player pile dirty state");
            playerPileNetState.put(pid, MoreObjects.firstNonNull(playerPileNetState.get(pid), 0) | NET_REQUESTED_PLAYER_PILES);
            Invocation invocation = gameClient.getPlayerPiles(pid);
            invocation.submit(new SimpleMainThreadCallback<List<PileDTO>>(this) {
                @Override
                public void completedImpl(final List<PileDTO> response) {
                    log.fine("VALIDATE player pile dirty state");
                    log.log(Level.FINE, "Got {1} piles for player {0}.", new Object[]{pid, response.size()});
                    playerPiles.put(pid, new ArrayList<PileDTO>(response));
                    playerPileNetState.remove(pid);
                    refresh();
                    notifyNetComplete(0);
                }
            });
        }
    }

    /**
     * Marks the hand as requested. On success it adds the received bit to the player's entry,
     * creating the entry again if fetchPlayerPiles has already removed it.
     */
    private void fetchPlayerHand(final UUID pid) {
        GameClient gameClient = getSafeGameClient();
        if (gameClient == null) {
            log.fine("Abandoning fetch while paused");
        }
        else {
            playerPileNetState.put(pid, MoreObjects.firstNonNull(playerPileNetState.get(pid), 0) | NET_REQUESTED_PLAYER_HAND);
            gameClient.getHand(pid).submit(new SimpleMainThreadCallback<PileDTO>(this) {
                @Override
                protected void completedImpl(PileDTO response) {
                    log.log(Level.FINE, "Got player {0} hand", pid);
                    playerPileNetState.put(pid, MoreObjects.firstNonNull(playerPileNetState.get(pid), 0) | NET_RECEIVED_PLAYER_HAND);
                    playerHands.put(pid, response);
                    refresh();
                    notifyNetComplete(0);
                }
            });
        }
    }

    /**
     * Drops renderables whose ids are missing from the response, updates the others in place,
     * creates new ones and invalidates each. The requested bit is set even when there is no
     * client.
     */
    private void fetchGameObjects() {
        GameClient gameClient = getSafeGameClient();
        if (gameClient != null) {
            gameClient.getGameObjects().submit(new SimpleMainThreadCallback<List<GameObjectDTO>>(this) {
                @Override
                protected void completedImpl(List<GameObjectDTO> gameObjectDTOs) {
                    // retainAll on the key set removes the map entries for ids that are not in the
                    // response.
                    gameObjects.keySet().retainAll(Lists.transform(gameObjectDTOs, Uuids.getId));
                    for (GameObjectDTO dto : gameObjectDTOs) {
                        GameObjectRenderable renderable = gameObjects.get(dto.getId());
                        if (renderable == null) {
                            renderable = new GameObjectRenderable(GamePlayActivity.this, dto, getCardTableView().getGameObjectTransformer());
                            gameObjects.put(dto.getId(), renderable);
                        } else {
                            renderable.setGameObject(dto);
                        }
                        renderable.invalidate();
                    }
                    notifyNetComplete(NET_RECEIVED_GAME_OBJECTS);
                }
            });
        }
        netState |= NET_REQUESTED_GAME_OBJECTS;
    }



    /**
     * Settings need the game type name for their preference keys, so they are fetched only after
     * the game type bit is set.
     */
    private void maybeFetchSettings() {
        if ((netState & NET_RECEIVED_GAME_TYPE) != 0) {
            GameClient gameClient = getSafeGameClient();
            if (gameClient != null) {
                gameClient.getSettings().submit(new SimpleMainThreadCallback<List<GameSettingDTO>>(this) {
                    @Override
                    public void completedImpl(List<GameSettingDTO> response) {
                        updatePreferences(response);
                    }
                });
            }
        }
    }

    /**
     * Replaces the list's contents rather than the list itself, so code holding the list sees the
     * update.
     */
    private void fetchPartnerships() {
        GameClient gameClient = getSafeGameClient();
        if (gameClient != null) {
            gameClient.getPartnerships().submit(new SimpleMainThreadCallback<List<PartnershipDTO>>(this) {
                @Override
                public void completedImpl(List<PartnershipDTO> response) {
                    partnerships.clear();
                    partnerships.addAll(response);
                    refresh();
                    notifyNetComplete(NET_RECEIVED_PARTNERSHIPS);
                }
            });
        }
        netState |= NET_REQUESTED_PARTNERSHIPS;
    }

    /**
     * Refreshes the table view, then reloads each opponent area whose hand renderable no longer
     * refers to the player's current hand DTO; the reference comparison picks up hands that a
     * fetch has replaced.
     */
    private void refresh() {
        getCardTableView().refresh();
        for (OpponentBarInfo bar:tableLayout.opponentBars) {
            for (Map.Entry<UUID,OpponentAreaRenderable> entry:bar.renderables.entrySet()) {
                PileRenderable handRenderable = entry.getValue().getHandRenderable();
                if (handRenderable != null && handRenderable.getPile() != getHand(entry.getKey())) {
                    entry.getValue().refreshHand();
                }
            }
        }
    }

    private void refreshBackground() {
        refreshBackground(null);
    }

    /**
     * A null drawable means the store's default background; that path also sets the pile highlight
     * colour and reports the background to analytics. A given drawable is used as it is.
     * CENTER|FILL gravity stretches it over the root container.
     */
    private void refreshBackground(BitmapDrawable drawable) {
        BitmapDrawable fullSizeDrawable;
        View rootView = findViewById(R.id.gameplay_activity_root_container);
        if (drawable == null) {
            BackgroundInfo info = backgroundStore.getDefaultBackground();
            fullSizeDrawable = info.createFullSizeDrawable();
            Paints.setPileHighlightColour(info.getPileHighlightColour());
            CardsApplication.getAnalytics().sendScreenHit(new Analytics.Hit().addDimension(Dimension.BACKGROUND, info.getName()));
        }
        else {
            fullSizeDrawable = drawable;
        }

        if (fullSizeDrawable != null) {
            fullSizeDrawable.setGravity(Gravity.CENTER | Gravity.FILL);
            rootView.setBackground(fullSizeDrawable);
        }
        invalidateAll();
    }
    /**
     * Replaces the table piles and rebuilds layoutInfos from them, stamping each layout with its
     * pile id; every pile in the response must carry layout info.
     */
    private void fetchTablePiles() {
        log.finer("INVALIDATE pile table state");
        getGameContext().getGameClient().getTablePiles().submit(new SimpleMainThreadCallback<List<PileDTO>>(this) {
            @Override
            public void completedImpl(List<PileDTO> response) {
                log.log(Level.FINE, "Got {0} piles for table.", response.size());
                tablePiles.clear();
                tablePiles.addAll(response);
                layoutInfos.clear();
                for (PileDTO pile:response) {
                    pile.getLayoutInfo().setPileId(pile.getId());
                    layoutInfos.put(pile.getId(), pile.getLayoutInfo());
                }
                log.finer("VALIDATE pile table state");
                refresh();
                notifyNetComplete(NET_RECEIVED_TABLE_PILES);
                maybeFetchFromServer();
            }
        });
        netState |= NET_REQUESTED_TABLE_PILES;
    }

    /**
     * Its seq number gates pile add and remove and game object messages; it stays null until
     * fetchTableState completes.
     */
    private TableDTO table;
    private void fetchTableState() {
        getGameContext().getGameClient().getTable().submit(new SimpleMainThreadCallback<TableDTO>(this) {
            @Override
            protected void completedImpl(TableDTO dto) {
                table = dto;
                log.log(Level.FINE, "Fetched table, initial seq = {0}", dto.getSeqNo());
                notifyNetComplete(NET_RECEIVED_TABLE);
                maybeFetchFromServer();
            }
        });
        netState |= NET_REQUESTED_TABLE;
    }

    /**
     * Failures go to handleException through NetworkCallback. The trailing braces make an
     * anonymous subclass of MainThreadCallback.
     */
    private void fetchButtons() {
        getGameContext().getGameClient().getPlayerActions().submit(new MainThreadCallback<List<ActionInfoDTO>>(this, new NetworkCallback<List<ActionInfoDTO>>() {
            @Override
            public void completed(List<ActionInfoDTO> actions) {
                refreshButtons(actions);
            }
        }) {});
    }

    /**
     * A null action list skips the button update. Once the game type is known, each help and
     * display settings model is created once: what's-next help needs feature bit 1 and objective
     * help bit 2. Each restores saved state when the activity was recreated. The layout is always
     * invalidated at the end.
     */
    private void refreshButtons(List<ActionInfoDTO> actions) {
        LinearLayout buttonBar = this.buttonBar;
        if (actions != null) {
            buttonBarController.updateActions(actions);
            if (!getGameContext().isLocalConnection() && wifiIndicatorView == null) {
                wifiIndicatorView = new NetworkStatusView(GamePlayActivity.this);

            }
        }
        if (gameType != null) {
            if ((gameType.getSupportedFeatures() & 1) != 0 && whatsNextHelp == null) {
                whatsNextHelp = new WhatsNext(this, this, helpRadioButtons);
                if (savedInstanceState != null) {
                    whatsNextHelp.onRestoreInstanceState(savedInstanceState.getParcelable(STATE_WHATS_NEXT_HELP));
                }
                buttonBarController.setWhatsNextHelp(whatsNextHelp);
                GameContext gameContext = getGameContext();
                whatsNextHelp.setAuthCredentials(gameContext.getUserId(), gameContext.getPassword());
            }
            if ((gameType.getSupportedFeatures() & 2) != 0 && objectiveHelp == null) {
                objectiveHelp = new Objective(this, helpRadioButtons);
                if (savedInstanceState != null) {
                    objectiveHelp.onRestoreInstanceState(savedInstanceState.getParcelable(STATE_OBJECTIVE_HELP));
                }
                buttonBarController.setObjectiveHelp(objectiveHelp);
                GameContext gameContext = getGameContext();
                objectiveHelp.setAuthCredentials(gameContext.getUserId(), gameContext.getPassword());
            }
            if (displaySettings == null) {
                displaySettings = new DisplaySettingsButtonModel(this, helpRadioButtons);
                if (savedInstanceState != null) {
                    displaySettings.onRestoreInstanceState(savedInstanceState.getParcelable(STATE_DISPLAY_SETTINGS));
                }
                buttonBarController.setDisplaySettings(displaySettings);
            }
        }
        getCardTableView().invalidateLayout();
    }

    /**
     * Shows the end fragment only if none is attached. A given URI is converted to a login
     * redirect URI for the fragment; otherwise the title and message are shown. The context is
     * told the game finished first, and any error is logged.
     */
    private void showWinLoseMessage(URI uri, String title, String message) {
        if (victoryFragment == null) {
            log.log(Level.INFO, "Game over: {0}", message);
            getGameContext().onGameFinished();
            try {
                Uri redirectUri = null;
                if (uri != null) {
                    redirectUri = Uri.parse(getGameClient().getLoginRedirect(uri).getUri().toString());
                }
                VictoryFragment frag = VictoryFragment.create(title, redirectUri, message, getPlayerId(), (getGameType().getSupportedFeatures() & 0x8000) != 0);
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, 0, 0, android.R.animator.fade_out)
                        .add(R.id.gameplay_activity_root_container, frag)
                        .addToBackStack(null)
                        .commit();
            }
            catch (Exception e) {
                handleException(e);
            }
        }
    }

    /**
     * Returns an empty password when no context is attached.
     */
    @Override
    public String getPassword() {
        GameContext gameContext = getGameContext();
        return gameContext == null ? "" : gameContext.getPassword();
    }


    private void showRatingDialog() {
        RatingDialogFragment.newDialog().show(getFragmentManager(), "ratingDialogFragment");
    }

    /**
     * Single-hand matches get only the preamble paragraph. Otherwise the game is fetched again and
     * players are ranked by MATCH_TOTAL for points-target matches and by DEALS_WON otherwise; a
     * missing stat counts as a new StatDTO's value. Example: Red 5, Blue 12, Green 5 gives rows
     * Blue 12, Green 5, Red 5.
     */
    private void appendScoreTable(final String preamble, final Callback<String> callback) {
        final StatDTO ZERO = new StatDTO();
        if (getHostedGame().getMatchType() != MatchType.SINGLE_HAND) {
            getGameContext().getClient().getHostedGame(getGameContext().getGameId()).submit(new SimpleMainThreadCallback<HostedGameDTO>(this) {
                @Override
                protected void completedImpl(HostedGameDTO gameDTO) {
                    game = gameDTO;
                    String statName;
                    if (getHostedGame().getMatchType() == MatchType.POINTS_TARGET) {
                        statName = "MATCH_TOTAL";
                    } else {
                        statName = "DEALS_WON";
                    }
                    // Keys are sorted in descending order, and names within the same score
                    // alphabetically.
                    Multimap<Integer, String> scores = TreeMultimap.create(Collections.reverseOrder(Comparators.of(Integer.class)), Comparators.of(String.class));
                    for (PlayerDTO player : getHostedGame().getPlayers()) {
                        Optional<StatDTO> stat = Iterables.tryFind(player.getStats(), Names.withName(statName));
                        scores.put(stat.or(ZERO).getValue(), player.getName());
                    }
                    String s = "<table>";
                    s += String.format("<tr><th>%s</th><th>%s</th></tr>", getResources().getString(R.string.stat_player), statName.equals("MATCH_TOTAL") ? getResources().getString(R.string.stat_score) : getResources().getString(R.string.stat_hands));
                    for (Map.Entry<Integer, String> score : scores.entries()) {
                        s += String.format("<tr><td>%s</td><td class='numeric'>%s</td></tr>", score.getValue(), score.getKey());
                    }
                    s += "</table>";
                    callback.call("<p>" + preamble + "</p>" + s);
                }

                @Override
                protected void failedImpl(Throwable throwable) {
                    // Oh well, no table.
                    callback.call(preamble);
                }
            });
        }
        else {
            callback.call("<p>" + preamble + "</p>");
        }
    }

    /**
     * Passes the victory message's web URI with no title or message, so showWinLoseMessage takes
     * its redirect path.
     */
    private void showHtmlVictory() {
        showWinLoseMessage(getGameClient().getMessageWebTarget(GameMessageDTO.VICTORY_MESSAGE_ID).getUri(), null, null);
    }

    /**
     * Acts only on a change into PAUSED, so repeated pause messages show one dialog. The new state
     * is stored before the dialog appears.
     */
    private void maybePauseGame(HostedGameChangedMessage msg) {
        HostedGameDTO.State state = msg.getState();
        if (state == HostedGameDTO.State.PAUSED && (game == null || game.getState() != HostedGameDTO.State.PAUSED)) {
            if (game != null) {
                game.setState(state);
            }
            pauseGame();
        }
    }

    /**
     * Records the game in the recent games list, then shows a dialog whose OK button finishes the
     * activity.
     */
    private void pauseGame() {
        Intent intent = getIntentForSave();
        Prefs.addRecentGame(PreferenceManager.getDefaultSharedPreferences(this), intent);
        new AlertDialog.Builder(this).setMessage(R.string.game_paused_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).show();
    }

    /**
     * Saves a recovery intent for every game except one this device hosts that is not an internet
     * game; joined games and internet games are always saved.
     */
    private void storeRecoverySaveIntent() {
        Intent intent = getIntent();
        if (!isGameHost(intent) || isInternetGame(intent)) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putString("recovery_intent", getIntentForSave().toUri(0))
                    .apply();
        }
    }

    private void clearRecoverySaveIntent() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .remove("recovery_intent")
                .apply();
    }

    /**
     * Copies the launch intent and replaces the serialized AuthResult with its type, its realm and
     * the player id. It adds the title, the owner's name when the owner is a player, and the
     * current time. The AuthResult extra must be present.
     */
    private Intent getIntentForSave() {
        Intent intent = new Intent(getIntent());
        AuthResult authResult = (AuthResult) intent.getSerializableExtra(ARG_AUTH_RESULT);
        intent.removeExtra(ARG_AUTH_RESULT);
        intent.putExtra(ARG_AUTH_TYPE, authResult.authType);
        intent.putExtra(ARG_AUTH_REALM_ID, authResult.authRealmId);
        intent.putExtra(ARG_PLAYER_ID, getPlayerId().toString());
        if (game != null) {
            intent.putExtra(ARG_GAME_TITLE, game.getTitle());
            Optional<PlayerDTO> ownerPlayer = Iterables.tryFind(game.getPlayers(), Uuids.withId(game.getOwnerPlayerId()));
            if (ownerPlayer.isPresent()) {
                intent.putExtra(ARG_OWNER_NAME, ownerPlayer.get().getName());
            }
            else {
                Optional<NonPlayerDTO> nonPlayerOwner = Iterables.tryFind(game.getNonPlayers(), Uuids.withId(game.getOwnerPlayerId()));
                if (nonPlayerOwner.isPresent()) {
                   // No owner name is stored for a non-player owner.
                }
            }
        }
        intent.putExtra(ARG_TIMESTAMP, new Date().getTime());
        return intent;
    }

    private GameContext gameContext;
    private Handler handler;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    /**
     * Events already received from the context, kept so that addGameContextListener can replay
     * them to listeners added later.
     */
    private boolean gameContextJoined = false;
    private boolean gameContextJoinedRejoin = false;
    private Throwable gameContextJoinedFailure = null;
    private boolean gameContextStarted = false;
    private boolean gameContextFinished = false;
    private boolean gameContextAttached = false;

    @Override
    public void postGameEvent(Object event) {
        GameClient gameClient = getGameClient();
        if (gameClient != null) {
            gameClient.getEventBus().post(event);
        }
    }

    /**
     * Replays attached, started, joined and finished to a late listener, in that order, using the
     * stored flags. The hash set keeps a listener only once.
     */
    @Override
    public void addGameContextListener(GameContextListener listener) {
        gameContextListeners.add(listener);
        if (gameContextAttached) {
            listener.onAttached(gameContext);
        }
        if (gameContextStarted) {
            listener.onGameStarted();
        }
        if (gameContextJoined) {
            listener.onGameJoined(gameContextJoinedRejoin, gameContextJoinedFailure);
        }
        if (gameContextFinished) {
            listener.onGameFinished();
        }
    }

    @Override
    public void removeGameContextListener(GameContextListener listener) {
        gameContextListeners.remove(listener);
    }

    /**
     * Each notifier iterates over a copy, so a listener can remove itself during the callback. The
     * terminated dialog is shown here only when no end screen is pending.
     */
    @Override
    public void onGameFinished() {
        gameContextFinished = true;
        for (GameContextListener l: Lists.newArrayList(gameContextListeners)) {
            l.onGameFinished();
        }
        if (!showingVictoryOrLoss) {
            showGameTerminatedMessage();
        }
    }

    @Override
    public void onGameStarted() {
        gameContextStarted = true;
        for (GameContextListener l: Lists.newArrayList(gameContextListeners)) {
            l.onGameStarted();
        }
    }

    /**
     * A resumed game is removed from the recent games list when it is joined. A failed join shows
     * the terminated dialog after the listeners have been told.
     */
    @Override
    public void onGameJoined(boolean rejoin, Throwable failure) {
        if (isResuming(getIntent())) {
            Prefs.removeRecentGame(PreferenceManager.getDefaultSharedPreferences(this), gameId(getIntent()));
        }
        gameContextJoined = true;
        gameContextJoinedRejoin = rejoin;
        gameContextJoinedFailure = failure;
        for (GameContextListener l: Lists.newArrayList(gameContextListeners)) {
            l.onGameJoined(rejoin, failure);
        }
        if (failure != null) {
            showGameTerminatedMessage();
        }
    }

    /**
     * Listeners are notified before the joined flag clears, so listeners added later get no joined
     * replay.
     */
    @Override
    public void onKicked() {
        for (GameContextListener l: Lists.newArrayList(gameContextListeners)) {
            l.onKicked();
        }
        gameContextJoined = false;
    }

    /**
     * Sets the field that getGameContext returns, and marks the context as attached for later
     * replays.
     */
    @Override
    public void onAttached(GameContext gameContext) {
        gameContextAttached = true;
        this.gameContext = gameContext;
        for (GameContextListener l: Lists.newArrayList(gameContextListeners)) {
            l.onAttached(gameContext);
        }
    }

    @Override
    public void onDetached(GameContext gameContext) {
        gameContextAttached = false;
        for (GameContextListener l: Lists.newArrayList(gameContextListeners)) {
            l.onDetached(gameContext);
        }
    }

    @Override
    public ConsoleController getConsoleController() {
        return console;
    }

    @Override
    public ButtonBarController getButtonBarController() {
        return buttonBarController;
    }

    @Override
    public AudioController getAudioController() {
        return soundMapper;
    }
}
