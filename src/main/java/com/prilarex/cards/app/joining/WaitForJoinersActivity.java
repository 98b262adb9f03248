/*
 * Runs the waiting room shown before a game starts, while players join and settings are chosen,
 * using a retained headless GameContext fragment for the server connection. Child fragments report
 * through attach and detach callbacks, and the activity keeps references to them so it can push
 * the game type, settings and start state to whichever are attached. Network replies do not touch
 * the activity directly; each posts a message carrying its target object to the static
 * RequestHandler, which calls the matching handle method on the main thread. A Pinger loop, driven
 * by delayed messages on that same handler, checks the network each second, times a status request
 * and colours the Wi-Fi menu icon. On game start the activity sets a RESULT_OK intent aimed at
 * GamePlayActivity and finishes; kicked and finished outcomes finish with result codes 1000 and
 * 1001.
 */
package com.prilarex.cards.app.joining;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.R;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.analytics.Action;
import com.prilarex.cards.app.analytics.Category;
import com.prilarex.cards.app.analytics.Dimension;
import com.prilarex.cards.app.analytics.Metric;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.appresources.StringResources;
import com.prilarex.cards.app.auth.AuthResult;
import com.prilarex.cards.app.gamechooser.GameChooserActivity;
import com.prilarex.cards.app.gameplay.GamePlayActivity;
import com.prilarex.cards.app.gameplay.gamesettings.GameSettings;
import com.prilarex.cards.app.gameplay.gamesettings.GameSettingsFragment;
import com.prilarex.cards.app.gameplay.gamesettings.GameSettingsProvider;
import com.prilarex.cards.app.gametypechooser.GameTypeChooserActivity;
import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.cards.app.lobby.GameContextListener;
import com.prilarex.cards.app.util.WebViews;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.client.ClientException;
import com.prilarex.cards.client.GameClient;
import com.prilarex.cards.rest.api.GameSettingDTO;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.rest.api.ServerStatusDTO;
import com.prilarex.cards.websocket.api.HostedGameChangedMessage;
import com.prilarex.util.android.MessageDialogFragment;
import com.prilarex.util.android.connectivity.NetworkChecker;
import com.prilarex.util.android.continuations.Continuations;
import com.prilarex.utils.BiFunctions;
import com.prilarex.utils.Callbacks;
import com.prilarex.utils.MoreIterables;
import com.prilarex.utils.Pair;
import com.prilarex.utils.analytics.Analytics;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Implements the controller and listener interfaces of its child fragments and of GameContext, so
 * these fragments and the context call back into this activity rather than holding each other.
 */
public class WaitForJoinersActivity extends AppCompatActivity
        implements GameSettingsFragment.GameSettingsFragmentController, GameSettingsProvider, PlayersFragment.PlayersFragmentController, SettingsFragment.SettingsFragmentController, WaitForJoinersFragment.WaitForJoinersFragmentListener, GameContextListener {
    public static final String EXTRA_AUTH_RESULT = "authResult";
    public static final String EXTRA_FQ_INSTANCE_NAME = "fqInstanceName";

    /**
     * Query parameter names read from the intent's data URI, and written again into the game URI
     * that onGameStarted builds.
     */
    public static final String PARAM_GAMEID = "gameId";
    public static final String PARAM_IS_GAME_HOST = "isGameHost";
    public static final String PARAM_IS_P2P = "isP2P";
    public static final String PARAM_GAME_TYPE = "gameType";
    public static final String FRAGMENT_WAIT_FOR_JOINERS = "wait_for_joiners";
    /**
     * Read from the launching intent by isResumingPausedGame and copied onto the result intent
     * when set.
     */
    public static final String EXTRA_IS_RESUME = "isResume";
    private static final Logger log = Logger.getLogger(WaitForJoinersActivity.class.getName());
    /**
     * Bundle keys used by onSaveInstanceState and restored in onCreate.
     */
    private static final String STATE_SETTINGS_FRAGMENT_STATE = "settingsFragmentState";
    private static final String STATE_PLAYERS_FRAGMENT_STATE = "playersFragmentState";
    private static final String STATE_TABLE_MODE = "tableMode";
    /**
     * True only while updatePreferences is writing game settings into the shared preferences; the
     * finally block resets it even if applying a setting throws.
     */
    private boolean updatingPreferences;
    private WaitForJoinersFragment fragment;
    /**
     * Created in onCreate and resumed in onResume; exposed to other code through getContinuations.
     */
    Continuations continuations;
    /**
     * True between onResume and onPause; maybeFetchData needs both this and a non-null
     * gameContext.
     */
    private boolean resumed;
    /**
     * Set only through onAttached(GameContext) and cleared in onDetached, so it is null until the
     * context fragment has attached.
     */
    private GameContext gameContext;
    /**
     * Tracks whether this activity is registered on the client's event bus, so onPause and the
     * destroy event unregister at most once.
     */
    private boolean isRegistered = false;
    private PlayersFragment playersFragment;
    private GameSettingsFragment gameSettingsFragment;
    /**
     * Saved fragment states are kept here as a fallback for when the fragment is not attached at
     * save time, and are handed back to fragments through the getters below.
     */
    private Fragment.SavedState playersFragmentState;
    private boolean tableMode;
    private SettingsFragment settingsFragment;
    private Fragment.SavedState settingsFragmentState;
    /**
     * Null until onCreateOptionsMenu runs; refreshIsGOImage ignores a null item, so pings arriving
     * earlier change nothing.
     */
    private MenuItem wifiItem;
    private static final int PING_INTERVAL_MS = 1000;
    /**
     * Message codes for RequestHandler; onDestroy clears codes 1 through HANDLE_MAX, so HANDLE_MAX
     * must stay equal to the highest code or later codes survive destruction.
     */
    private static final int HANDLE_HOSTED_GAME = 1;
    private static final int HANDLE_SAVED_GAME_INFO = 2;
    private static final int HANDLE_GAME_TYPE = 3;
    private static final int HANDLE_PING_SEND = 4;
    private static final int HANDLE_PING_RECEIVE = 5;
    private static final int HANDLE_MAX = 5;

    /**
     * Sets the title from the hosted game record; handleGameType later sets it again from the game
     * type.
     */
    private void handleHostedGame(HostedGameDTO hostedGame) {
        String title = hostedGame.getTitle();
        setTitle(title);
    }

    /**
     * Runs on the main thread once the game context reports it has started. It asks the game
     * client for the game type, whose reply is routed back through HANDLE_GAME_TYPE. It tells the
     * players fragment that the client has started even when gameContext is null and no fetch is
     * made.
     */
    private void handleSavedGameInfo() {
        if (gameContext != null) {
            gameContext.getGameClient().getGameTypeInfo().submit(new SimpleMainThreadCallback<GameTypeDTO>(this) {
                @Override
                public void completedImpl(GameTypeDTO response) {
                    log.log(Level.INFO, "got GameTypeDTO for activity {0}", WaitForJoinersActivity.this);
                    requestHandler.sendMessage(requestHandler.obtainMessage(HANDLE_GAME_TYPE, Pair.of(WaitForJoinersActivity.this, response)));
                }
            });
        }
        if (playersFragment != null) {
            playersFragment.onGameClientStarted();
        }
    }

    /**
     * Pushes the game type to the players, settings and wait fragments, each only if currently
     * attached, then uses its title for the activity.
     */
    private void handleGameType(GameTypeDTO response) {
        log.log(Level.INFO, "got GameTypeDTO for activity {0}", WaitForJoinersActivity.this);
        if (playersFragment != null) {
            playersFragment.setGameType(response);
        }
        // The sandbox message needs the feature bit with value 8 set, the name "Sandbox Mode", and
        // the preference check to pass.
        if ((response.getSupportedFeatures() & 8) != 0) {
            if ("Sandbox Mode".equals(response.getName())) {
                if (Prefs.shouldShowSandboxMessage(PreferenceManager.getDefaultSharedPreferences(this))) {
                    MessageDialogFragment.showHtmlMessageDialog(getFragmentManager(), getString(R.string.sandbox_message));
                }
            }
        }

        if (settingsFragment != null) {
            settingsFragment.setGameTypeDTO(response);
        }

        if (fragment != null) {
            fragment.setGameType(response);
        }

        setTitle(response.getTitle());
    }

    public Continuations getContinuations() {
        return continuations;
    }

    /**
     * Sets up the handler, restores saved state, makes sure a game context exists and adds the
     * wait fragment, then starts the title fetch; the order matters because later steps use what
     * earlier ones create.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.log(Level.INFO, "WaitForJoiners created {0}", this);
        super.onCreate(savedInstanceState);
        // Created before any request is submitted, because fetchGameTitle's callback posts to this
        // handler.
        requestHandler = new RequestHandler();

        // Screens whose smallest width is below the tablet threshold are locked to portrait; wider
        // screens may rotate.
        if (getResources().getConfiguration().smallestScreenWidthDp < getResources().getInteger(R.integer.tablet_shortest_width_dp)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (savedInstanceState != null) {
            tableMode = savedInstanceState.getBoolean(STATE_TABLE_MODE, false);
            playersFragmentState = savedInstanceState.getParcelable(STATE_PLAYERS_FRAGMENT_STATE);
            settingsFragmentState = savedInstanceState.getParcelable(STATE_SETTINGS_FRAGMENT_STATE);
        }

        yellowWarningDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_warning, getTheme());
        assert yellowWarningDrawable != null;
        // mutate() gives this activity its own drawable state, so the yellow colour filter does
        // not tint other uses of the same warning icon.
        yellowWarningDrawable = yellowWarningDrawable.mutate();
        int warningYellow = ResourcesCompat.getColor(getResources(), R.color.warning_yellow, getTheme());
        yellowWarningDrawable.setColorFilter(warningYellow, PorterDuff.Mode.MULTIPLY);

        // Defaults the result to cancelled, so leaving by back reports cancellation;
        // onGameStarted, onGameFinished and onKicked replace it.
        setResult(Activity.RESULT_CANCELED, getIntent());
        continuations = new Continuations(this);
        // gameContext is only set through onAttached(GameContext); when it is still null, a new
        // context is built from the intent data and added as a retained, viewless fragment.
        if (getGameContext() == null) {
            GameContext context = GameContext.connectToRunningGame(getServerUri(), getGameId(), isGameHost(), isP2P(), getAuthResult());
            context.setRetainInstance(true);
            FragmentTransaction tx = getFragmentManager().beginTransaction();
            tx.add(context, "gameContext");
            tx.commit();
            getFragmentManager().executePendingTransactions();
            log.info("GameContext added!");
        }
        getGameContext().setGameType(getGameType());

        // The wait fragment reference comes from its onAttached callback; it is added only when
        // none is attached, and this commit is not forced to run immediately.
        if (getWaitForJoiners() == null) {
            WaitForJoinersFragment fragment = new WaitForJoinersFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(android.R.id.content, fragment, FRAGMENT_WAIT_FOR_JOINERS);
            transaction.commit();
        }
        // Clears the title until the hosted game or game type reply supplies one.
        setTitle("");
        fetchGameTitle();
    }

    /**
     * Requests the hosted game record; the reply is posted to the handler with this activity so
     * handleHostedGame runs on the main thread.
     */
    private void fetchGameTitle() {
        GameContext gameContext = getGameContext();
        CardsClient client = gameContext.getClient();
        client.getHostedGame(getGameId()).submit(new SimpleMainThreadCallback<HostedGameDTO>(this) {
            @Override
            protected void completedImpl(HostedGameDTO dto) {
                requestHandler.sendMessage(requestHandler.obtainMessage(HANDLE_HOSTED_GAME, Pair.of(WaitForJoinersActivity.this, dto)));
            }
        });
    }

    /**
     * Saves table mode and the states of the players and settings fragments. A live fragment's
     * state is captured fresh; otherwise the state kept from an earlier restore is written again,
     * so it survives several recreations in a row.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_TABLE_MODE, tableMode);
        if (playersFragment != null) {
            playersFragmentState = playersFragment.getFragmentManager().saveFragmentInstanceState(playersFragment);
        }
        if (playersFragmentState != null) {
            outState.putParcelable(STATE_PLAYERS_FRAGMENT_STATE, playersFragmentState);
        }
        if (settingsFragment != null) {
            settingsFragmentState = settingsFragment.getFragmentManager().saveFragmentInstanceState(settingsFragment);
        }
        if (settingsFragmentState != null) {
            outState.putParcelable(STATE_SETTINGS_FRAGMENT_STATE, settingsFragmentState);
        }
    }

    /**
     * Removes every pending message, each of which holds this activity or its Pinger, then swaps
     * in a plain Handler. Callbacks that finish after destruction then post to a handler whose
     * default handleMessage does nothing.
     */
    @Override
    protected void onDestroy() {
        log.log(Level.FINE, "WaitForJoiners {0} onDestry()", this);

        for (int i = 1; i <= HANDLE_MAX; i++) {
            requestHandler.removeMessages(i);
        }
        requestHandler = new Handler();
        getWindow().setBackgroundDrawable(null);
        super.onDestroy();
    }

    /**
     * Up navigation returns hosts to the game type chooser and joiners to the game chooser.
     */
    @Override
    public Intent getParentActivityIntent() {
        return isGameHost() ? new Intent(this, GameTypeChooserActivity.class) : new Intent(this, GameChooserActivity.class);
    }

    private Uri getServerUri() {
        Uri data = getIntent().getData();
        return new Uri.Builder().scheme(data.getScheme()).encodedAuthority(data.getAuthority()).path(data.getPath()).build();
    }

    /**
     * A missing or malformed gameId parameter makes UUID.fromString throw.
     */
    private UUID getGameId() {
        return UUID.fromString(getIntent().getData().getQueryParameter(PARAM_GAMEID));
    }

    /**
     * Falls back to a fresh AuthResult when the extra is absent, so callers always get an object.
     */
    private AuthResult getAuthResult() {
        AuthResult serializable = (AuthResult) getIntent().getExtras().getSerializable(EXTRA_AUTH_RESULT);
        return serializable == null ? new AuthResult() : serializable;
    }

    /**
     * Boolean.valueOf returns true only for "true" in any letter case; a missing parameter gives
     * false, as in isGameHost.
     */
    private boolean isP2P() {
        String isP2P = getIntent().getData().getQueryParameter(PARAM_IS_P2P);
        return Boolean.valueOf(isP2P);
    }

    private boolean isGameHost() {
        String isGameHost = getIntent().getData().getQueryParameter(PARAM_IS_GAME_HOST);
        return Boolean.valueOf(isGameHost);
    }

    @Override
    public String getPlayerName() {
        return getAuthResult().name;
    }

    @Override
    public String getGameType() {
        return getIntent().getData().getQueryParameter(PARAM_GAME_TYPE);
    }

    protected WaitForJoinersFragment getWaitForJoiners() {
        return fragment;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the game URI from the context's server URI plus game id, host and P2P flags, attaches
     * the auth result and instance name, and returns it as the RESULT_OK intent before finishing;
     * this activity does not start GamePlayActivity itself.
     */
    @Override
    public void onGameStarted() {
        GameContext context = getGameContext();
        Uri uri = context.getServerUri();

        Uri gameUri = uri.buildUpon()
                .appendQueryParameter(PARAM_GAMEID, context.getGameId().toString())
                .appendQueryParameter(PARAM_IS_GAME_HOST, Boolean.toString(context.isGameHost()))
                .appendQueryParameter(PARAM_IS_P2P, Boolean.toString(context.isP2P()))
                .build();
        Intent intent = new Intent(this, GamePlayActivity.class);
        intent.setData(gameUri);
        intent.putExtra("com.prilarex.cards.authResult", context.getAuthResult())
                .putExtra("instanceName", getIntent().getStringExtra(EXTRA_FQ_INSTANCE_NAME));
        if (isResumingPausedGame()) {
            intent.putExtra(EXTRA_IS_RESUME, true);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called from both onAttached and onResume, so the work runs when the second of the two
     * conditions becomes true. A connect failure shows a dialog, but registration and the start
     * hook still follow. Each call registers on the event bus, matched by the unregister in
     * onPause.
     */
    private void maybeFetchData() {
        if (resumed && gameContext != null) {
            try {
                gameContext.connect(Callbacks.NOOP);
            } catch (ClientException e) {
                MessageDialogFragment.showExceptionDialog(getFragmentManager(), e);
            }
            gameContext.getClient().getEventBus().register(this);
            isRegistered = true;

            gameContext.doAfterStarted(new GameContext.StartStopAdapter() {
                @Override
                public void onFailure(Throwable t) {
                    new Toaster().toast(WaitForJoinersActivity.this, R.string.unable_to_contact_server);
                }

                @Override
                public void onStarted() {
                    log.log(Level.INFO, "onStarted() for activity {0}", WaitForJoinersActivity.this);
                    // Posts to the handler instead of calling handleSavedGameInfo directly, so the
                    // work runs on the main thread and is dropped if onDestroy clears the queue
                    // first.
                    requestHandler.sendMessage(requestHandler.obtainMessage(HANDLE_SAVED_GAME_INFO, WaitForJoinersActivity.this));
                }
            });
        }
    }

    @Override
    public void onAttached(GameContext gameContext) {
        log.log(Level.INFO, "GameContext {1}, attached to {0}!", new Object[]{this, gameContext});
        this.gameContext = gameContext;
        maybeFetchData();
    }

    /**
     * Only drops the reference; unregistering from the bus is left to onPause and
     * onGameContextDestroyed.
     */
    @Override
    public void onDetached(GameContext gameContext) {
        log.log(Level.INFO, "GameContext {1} detached from {0}!", new Object[]{this, gameContext});
        this.gameContext = null;
    }

    /**
     * Marks the activity resumed before maybeFetchData checks the flag. The Pinger is created once
     * and restarted on each resume.
     */
    @Override
    protected void onResume() {
        log.log(Level.FINE, "WaitForJoiners {0} onResume()", this);
        super.onResume();
        resumed = true;
        maybeFetchData();
        if (pinger == null) {
            pinger = new Pinger();
        }
        pinger.start();
        continuations.resume();
    }

    /**
     * Unregisters from the bus of the context being destroyed and clears the flag, so onPause does
     * not try again on a dead context.
     */
    @Subscribe
    public void onGameContextDestroyed(GameContext.DestroyEvent e) {
        if (isRegistered) {
            log.info("Unregistering from destroyed game context");
            e.context.getClient().getEventBus().unregister(this);
            isRegistered = false;
        }
    }

    /**
     * Stopping the pinger only clears its flag; the next ping message still arrives, but run()
     * then does nothing and does not reschedule, which ends the loop.
     */
    @Override
    protected void onPause() {
        log.log(Level.FINE, "WaitForJoiners {0} onPause()", this);
        resumed = false;
        pinger.stop();
        GameContext context = getGameContext();
        if (isRegistered) {
            context.getClient().getEventBus().unregister(this);
            isRegistered = false;
        }

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.joiners_menu, menu);
        // Kept so the ping loop can recolour this item later.
        wifiItem = menu.findItem(R.id.wifi_status_item);
        return true;
    }

    @Override
    protected void onStop() {
        log.log(Level.FINE, "WaitForJoiners {0} onStop()", this);
        CardsApplication.flushHttpCache();
        super.onStop();
    }

    @Override
    public CardsClient getCardsClient() {
        return getGameContext().getClient();
    }

    /**
     * Unlike getCardsClient, returns null when no game context is attached; setTableMode relies on
     * this check.
     */
    public GameClient getGameClient() {
        GameContext context = getGameContext();
        GameClient client = context != null ? context.getGameClient() : null;
        return client;
    }

    @Override
    public GameContext getGameContext() {
        return gameContext;
    }

    @Override
    public void onStartClicked() {
        getGameContext().start();

    }

    @Override
    public void onGameFinished() {
        // 1001 marks a finished game and 1000 in onKicked marks removal; both override the default
        // cancelled result.
        setResult(1001);
        finish();
    }

    @Override
    public void onKicked() {
        setResult(1000);
        finish();
    }

    @Override
    public void onGameJoined(boolean rejoin, Throwable failure) {
        log.warning("UNEXPECTED ONGAMEJOINED EVENT.");
    }

    /**
     * Submits without a callback, so the reply and any failure are ignored here.
     */
    public void onAddAIPlayerClicked(View view) {
        getGameContext().getGameClient().addAIPlayer().submit();
    }

    @Override
    public boolean isUpdatingPreferences() {
        return updatingPreferences;
    }

    @Override
    public boolean isResumingPausedGame() {
        return getIntent().getBooleanExtra(EXTRA_IS_RESUME, false);
    }

    @Override
    public void onAttached(PlayersFragment fragment) {
        playersFragment = fragment;
    }

    @Override
    public void onDetached(PlayersFragment fragment) {
        if (playersFragment == fragment) {
            playersFragment = null;
        }
    }

    /**
     * Writes every received setting except background and card_back into one editor and commits it
     * with a single apply(). Each setting is applied under the current game type.
     */
    @Override
    public void updatePreferences(List<GameSettingDTO> settings) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        updatingPreferences = true;
        try {
            SharedPreferences.Editor editor = prefs.edit();
            for (GameSettingDTO setting : settings) {
                if (!"background".equals(setting.getName()) &&
                        !"card_back".equals(setting.getName())) {
                    GameSettings.applySetting(editor, setting, getGameType());
                }
            }
            editor.apply();
        } finally {
            updatingPreferences = false;
        }
    }

    /**
     * Forwarded only when the settings fragment is attached; otherwise the list is dropped.
     */
    @Override
    public void requestSettingsRefresh(List<GameSettingDTO> settings) {
        if (settingsFragment != null) {
            settingsFragment.reloadSettingsFragment(settings);
        }
    }

    @Override
    public void onAttached(WaitForJoinersFragment frag) {
        this.fragment = frag;
    }

    @Override
    public void onDetached(WaitForJoinersFragment frag) {
        if (fragment == frag) {
            fragment = null;
        }
    }

    @Override
    public void setStartEnabled(boolean b) {
        if (fragment != null) {
            fragment.setStartEnabled(b);
        }
    }

    /**
     * Does nothing without a game client. Otherwise it updates table mode at once, before the
     * server replies, shows the explanatory blurb the first time it is turned on, and sends the
     * change.
     */
    @Override
    public void setTableMode(final boolean newValue) {

        final GameClient gameClient = getGameClient();
        if (gameClient != null) {
            tableMode = newValue;
            if (newValue) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (!prefs.getBoolean("table_mode_blurb_shown", false)) {
                    // The flag is stored before the dialog is shown, so the blurb appears at most
                    // once even if the dialog is dismissed at once.
                    prefs.edit().putBoolean("table_mode_blurb_shown", true).apply();
                    String msg = StringResources.getString("tableMode.blurb");
                    new AlertDialog.Builder(this).setMessage(msg)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }

            gameClient.setTableMode(newValue).submit(new SimpleMainThreadCallback<Response>(this) {
                @Override
                protected void completedImpl(Response response) {
                    // A completed response whose status falls outside the 2xx family, for example
                    // 403, undoes the change, but only when the players fragment is attached to be
                    // told.
                    if (Response.Status.Family.SUCCESSFUL != Response.Status.Family.familyOf(response.getStatus())) {
                        if (playersFragment != null) {
                            playersFragment.onTableModeChanged(!newValue);
                            WaitForJoinersActivity.this.tableMode = !newValue;
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean getTableMode() {
        return tableMode;
    }

    /**
     * Opens a share chooser with a plain-text and an HTML invite, both built from the player name,
     * game type and invite URI, then records the click in analytics.
     */
    @Override
    public void sendInvites() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        String subject = getResources().getString(R.string.invite_subject);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setType("text/plain");

        Uri inviteUri = Prefs.getInviteUri(PreferenceManager.getDefaultSharedPreferences(this), getGameContext().getGameId());
        String message = getResources().getString(R.string.invite_message, getPlayerName(), getGameType(), inviteUri.toString());
        intent.putExtra(Intent.EXTRA_TEXT, message);
        String htmlMessage = getResources().getString(R.string.invite_message_html, getPlayerName(), getGameType(), inviteUri.toString());
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlMessage);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.invite_chooser_title)));
        CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.SEND_INVITES, Action.CLICKED, 1).addDimension(Dimension.GAME_TYPE, getGameType()));
    }

    /**
     * Player counts are added as metrics only when the players fragment is attached; otherwise the
     * event carries only the game type.
     */
    @Override
    public void trackGameStart() {
        String gameType = getGameType();
        Analytics.Event event = new Analytics.Event(Category.START_GAME, Action.START_GAME, 1)
                .addDimension(Dimension.GAME_TYPE, gameType);
        if (playersFragment != null) {
            int nHumanPlayers = playersFragment.getNumHumanPlayers();
            int nTotalPlayers = playersFragment.getTotalPlayers();
            event = event.addMetric(Metric.TOTAL_PLAYERS, nTotalPlayers).addMetric(Metric.HUMAN_PLAYERS, nHumanPlayers);
        }
        CardsApplication.getAnalytics().sendEvent(event);
    }

    @Override
    public void onSettingsFragmentAttached(SettingsFragment frag) {
        this.settingsFragment = frag;
    }

    @Override
    public void onSettingsfragmentDetached(SettingsFragment frag) {
        if (settingsFragment == frag) {
            settingsFragment = null;
        }
    }

    /**
     * The bus may deliver changes for other games, so messages are acted on only when their game
     * id matches this context's.
     */
    @Subscribe
    public void onHostedGameChanged(HostedGameChangedMessage message) {
        GameContext context = getGameContext();
        if (message.getGameId().equals(context.getGameId())) {
            if (settingsFragment != null) {
                settingsFragment.onHostedGameChanged(message);
            }
            if (fragment != null) {
                fragment.setStartEnabled(message.isCanStart());
            }
        }
    }

    /**
     * The Wi-Fi item is handled here only while Wi-Fi is down: P2P joiners and non-P2P players
     * without mobile data see the join page, P2P hosts see the page about players joining, and
     * non-P2P players on mobile data see the data warning. With Wi-Fi up it falls through to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.wifi_status_item) {
            if (!networkState.wifiConnected) {
                if (isP2P()) {
                    if (!isGameHost()) {
                        showConnectivityMessage("file:///android_asset/static/wifiNeededToJoin.html");
                    } else {
                        showConnectivityMessage("file:///android_asset/static/wifiNeededForPlayersToJoin.html");
                    }
                } else {
                    if (networkState.mobileDataConnected) {
                        showConnectivityMessage("file:///android_asset/static/mobileDataWarning.html");
                    } else {
                        showConnectivityMessage("file:///android_asset/static/wifiNeededToJoin.html");
                    }
                }
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Shows a bundled HTML page in a WebView inside an OK dialog and logs the page URL as the
     * analytics label.
     */
    private void showConnectivityMessage(String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        WebView webView = new WebView(builder.getContext());
        WebViews.configureWebViewForDialog(webView);
        webView.loadUrl(url);

        builder.setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .setTitle(R.string.wifi_required_title)
                .show();

        CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.DIALOG, Action.SHOWN, 1).setLabel(url));
    }

    /**
     * Ping loop driven by HANDLE_PING_SEND messages that carry this Pinger, one every
     * PING_INTERVAL_MS. Each run checks the network, times a server status request while Wi-Fi is
     * up, and feeds round-trip times back through HANDLE_PING_RECEIVE.
     */
    private final class Pinger implements Runnable {
        /**
         * Holds at most the last three round-trip times in milliseconds; addPing averages them.
         */
        private final List<Integer> pingTimeMillis = Lists.newArrayList();
        private boolean running = true;
        private final NetworkChecker networkChecker = NetworkChecker.newInstance();

        Pinger() {
        }

        public void start() {
            running = true;
            // Drop a pending ping so that resuming does not start a second ping loop.
            requestHandler.removeMessages(HANDLE_PING_SEND, this);
            requestHandler.sendMessageDelayed(requestHandler.obtainMessage(HANDLE_PING_SEND, this), PING_INTERVAL_MS);
        }

        @Override
        public void run() {
            if (running) {
                // Stored on the activity so the menu handler and the icon refresh use the latest
                // result.
                networkState = networkChecker.checkNetwork();
                if (networkState.wifiConnected) {
                    final Date now = new Date();
                    getCardsClient().getStatus().submit(new SimpleMainThreadCallback<ServerStatusDTO>(WaitForJoinersActivity.this) {
                        @Override
                        protected void completedImpl(ServerStatusDTO statusDTO) {
                            Date received = new Date();
                            // Round-trip milliseconds from request to reply, passed to addPing in
                            // arg1.
                            int delay = (int) (received.getTime() - now.getTime());
                            requestHandler.sendMessage(requestHandler.obtainMessage(HANDLE_PING_RECEIVE, delay, 0, Pinger.this));
                        }

                        @Override
                        protected void failedImpl(Throwable throwable) {
                            // A failed request counts as 32767 ms, which alone pushes the average
                            // far above the 400 ms red threshold.
                            requestHandler.sendMessage(requestHandler.obtainMessage(HANDLE_PING_RECEIVE, 0x7FFF, 0, Pinger.this));
                        }
                    });
                } else {
                    refreshIsGOImage(wifiItem);
                }
                // Reschedules whether or not the request has returned, so requests slower than the
                // interval can overlap.
                requestHandler.sendMessageDelayed(requestHandler.obtainMessage(HANDLE_PING_SEND, this), PING_INTERVAL_MS);
            }
        }

        /**
         * Appends a sample, drops the oldest past three, and redraws with the integer average. For
         * example 100, 300 and 500 average 300 (yellow); a following failure gives (300 + 500 +
         * 32767) / 3 = 11189 (red).
         */
        void addPing(int delay) {
            pingTimeMillis.add(delay);
            if (pingTimeMillis.size() > 3) {
                pingTimeMillis.remove(0);
            }
            int sum = MoreIterables.reduce(pingTimeMillis, BiFunctions.sumInt, 0);
            int average = sum / pingTimeMillis.size();

            refreshIsGOImage(wifiItem, average);
        }

        /**
         * Only clears the flag; start() sets it again and removes the stale pending message.
         */
        public void stop() {
            running = false;
        }
    }

    private NetworkChecker.NetworkState networkState = new NetworkChecker.NetworkState();
    private Pinger pinger;

    /**
     * Last average ping in milliseconds; the one-argument refresh reuses it when no new sample
     * arrives.
     */
    private int delay = 0;
    private Drawable yellowWarningDrawable;
    private Handler requestHandler;

    /**
     * Stores the new average so later refreshes without a sample keep the same colour.
     */
    private void refreshIsGOImage(MenuItem goImage, int delay) {
        this.delay = delay;
        refreshIsGOImage(goImage);
    }

    /**
     * Without Wi-Fi, a P2P host gets the about icon, while P2P joiners and non-P2P players get the
     * yellow warning. With Wi-Fi, a fresh Wi-Fi drawable is loaded, tinted by the last average
     * ping, and its animation started.
     */
    private void refreshIsGOImage(MenuItem goImage) {
        if (goImage != null) {
            boolean isP2P = isP2P();
            boolean isOwner = isGameHost();
            if (!networkState.wifiConnected) {
                if (isP2P) {
                    if (!isOwner) {
                        goImage.setIcon(yellowWarningDrawable);
                    } else {
                        goImage.setIcon(R.drawable.ic_action_about);
                    }
                } else {
                    goImage.setIcon(yellowWarningDrawable);
                }
            } else {
                Resources.Theme theme = getTheme();
                Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.wifi, theme);
                assert d != null;
                int c = Color.WHITE;
                if (delay > 200) {
                    c = Color.YELLOW;
                }
                if (delay > 400) {
                    c = Color.RED;
                }
                // The filter multiplies by the chosen colour and adds nothing, so a white icon stays
                // white, turns yellow above 200 ms and red above 400 ms; for example a 250 ms
                // average shows yellow and a 450 ms average shows red.
                d.setColorFilter(new LightingColorFilter(c, 0));
                goImage.setIcon(d);
                ((Animatable) d).start();
            }
        }

    }

    @Override
    public void onFragmentAttached(GameSettingsFragment fragment) {
        // Unlike the other detach handlers, onFragmentDetached clears this reference without
        // checking which fragment detached.
        gameSettingsFragment = fragment;
    }

    @Override
    public void onFragmentDetached(GameSettingsFragment fragment) {
        gameSettingsFragment = null;
    }

    @Override
    public GameSettingsFragment getGameSettingsFragment() {
        return gameSettingsFragment;
    }

    @Override
    public Fragment.SavedState getPlayersFragmentState() {
        return playersFragmentState;
    }

    @Override
    public Fragment.SavedState getSettingsFragmentState() {
        return settingsFragmentState;
    }

    @Override
    public void setPlayersFragmentState(Fragment.SavedState savedState) {
        playersFragmentState = savedState;
    }

    /**
     * Static, so it holds no hidden reference to an activity; each message carries its target in
     * obj, and each case casts obj to the type its sender used for that code. Created in onCreate
     * with the no-argument constructor, it runs on that thread's looper, the main thread.
     */
    private static class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_HOSTED_GAME:
                    Pair<WaitForJoinersActivity, HostedGameDTO> pair = (Pair<WaitForJoinersActivity, HostedGameDTO>) msg.obj;
                    pair.first.handleHostedGame(pair.second);
                    break;
                case HANDLE_SAVED_GAME_INFO:
                    WaitForJoinersActivity activity = (WaitForJoinersActivity) msg.obj;
                    activity.handleSavedGameInfo();
                    break;
                case HANDLE_GAME_TYPE:
                    Pair<WaitForJoinersActivity, GameTypeDTO> pair2 = (Pair<WaitForJoinersActivity, GameTypeDTO>) msg.obj;
                    pair2.first.handleGameType(pair2.second);
                    break;
                case HANDLE_PING_SEND:
                    ((Pinger) msg.obj).run();
                    break;
                case HANDLE_PING_RECEIVE:
                    Pinger pinger = (Pinger) msg.obj;
                    pinger.addPing(msg.arg1);
                    break;
            }
        }
    }
}
