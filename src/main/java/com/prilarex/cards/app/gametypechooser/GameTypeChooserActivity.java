/*
 * Lets the user pick a game type and then starts a single-player, internet or peer-to-peer game.
 * Each start method writes its game parameters into the continuations' callback state, pushes a
 * chain of continuation steps built from the shared helpers, and resumes it. Between onStart and
 * onStop the activity stays bound to the Jetty service, starts it on a port taken from
 * preferences, and tells the chooser fragment when the server is up. Both fragments register
 * through the attach and detach callbacks, so the activity's references to them may be null at any
 * time. On layouts with a drawer container, details appear in a bottom sheet that begins hidden.
 */
package com.prilarex.cards.app.gametypechooser;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.view.Menu;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.R;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.analytics.Action;
import com.prilarex.cards.app.analytics.Category;
import com.prilarex.cards.app.analytics.Dimension;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.iap.IAPActivity;
import com.prilarex.cards.app.jettyandroid.JettyService;
import com.prilarex.cards.app.jettyandroid.JettyServiceAdapter;
import com.prilarex.cards.app.jettyandroid.JettyServiceBinder;
import com.prilarex.cards.app.lobby.AbstractLobbyActivity;
import com.prilarex.cards.app.lobby.ChooseAuthenticationMethod;
import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.cards.app.lobby.GetUserIdAndPasswordFromPrefs;
import com.prilarex.cards.app.lobby.GotPlayerName;
import com.prilarex.cards.app.lobby.GotUserId;
import com.prilarex.cards.app.lobby.WangerFragment;
import com.prilarex.util.android.connectivity.NetworkChecker;
import com.prilarex.util.android.continuations.Context;
import com.prilarex.util.android.continuations.Continuation;
import com.prilarex.util.android.continuations.SerializablePredicate;
import com.prilarex.utils.SerializableCallback;
import com.prilarex.utils.analytics.Analytics;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.google.common.base.Predicates.not;
import static com.prilarex.util.android.continuations.Continuations.doAndThen;
import static com.prilarex.util.android.continuations.Continuations.doAndThenFinally;
import static com.prilarex.util.android.continuations.Continuations.ifThen;
import static com.prilarex.util.android.continuations.Continuations.ifThenElse;
import static com.prilarex.util.android.continuations.Continuations.justDo;

public class GameTypeChooserActivity extends AbstractLobbyActivity implements
        GameTypeChooserFragment.GameTypeChooserFragmentController,
        GameTypeDetailsFragment.GameTypeDetailsFragmentController
{

    private static final String STATE_P2P_MODE = "p2pMode";
    /**
     * Keys in the continuation callback state under which the start methods store the chosen
     * server, game type, template owner and P2P flag.
     */
    static final String ARG_SERVER_URI = "serverUri";
    static final String ARG_GAME_TYPE = "gameType";
    static final String ARG_TEMPLATE_OWNER = "templateOwner";
    static final String ARG_IS_P2P = "isP2P";

    private GameTypeChooserFragment gameTypeChooserFragment;
    private GameTypeDetailsFragment gameTypeDetailsFragment;
    private Intent serverIntent;
    private JettyServiceConnection serviceConnection;

    /**
     * Returns the first URI, in iteration order, that GameContext reports as a local connection.
     * Returns null when the iterable is empty or none is local.
     */
    public static Uri localServer(Iterable<Uri> serverUrls) {
        for (Uri serverUrl : serverUrls) {
            if (GameContext.isLocalConnection(serverUrl))
                return serverUrl;
        }
        return null;
    }

    /**
     * Mirror of localServer: returns the first URI that is not a local connection, or null when
     * there is none. The fragment uses it to find the server that reports auth providers.
     */
    static Uri remoteServer(Iterable<Uri> serverUrls) {
        for (Uri serverUrl : serverUrls) {
            if (!GameContext.isLocalConnection(serverUrl))
                return serverUrl;
        }
        return null;
    }

    /**
     * One shared instance that serves as the game-creating step in all three start chains below.
     */
    private static final SerializableCallback<Context> createGameAndWaitForJoiners = new CreateGameAndWaitForJoiners();

    /**
     * Placed after the create-game step in the internet and P2P chains.
     */
    private static final Continuation suspend = justDo(new Suspend());

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.game_type_chooser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Absent unless the layout has both the drawer container and the drawer layout; see onCreate.
     */
    private Optional<BottomSheetBehavior<ViewGroup>> bottomSheetBehaviour;
    private Optional<ViewGroup> drawerContainer;
    /**
     * Ensures the sheet is forced hidden only on the first resume, so later resumes keep whatever
     * state the user left it in.
     */
    private boolean completedFirstResume;

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // App only supports portrait orientation on smaller screens
        if (getResources().getConfiguration().smallestScreenWidthDp < getResources().getInteger(R.integer.tablet_shortest_width_dp)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_game_type_chooser);
        // Built once and reused by bindService on every onStart.
        serverIntent = new Intent(this, JettyService.class);
        drawerContainer = Optional.fromNullable((ViewGroup) findViewById(R.id.game_type_chooser_drawer_container));
        // The bottom sheet is made hideable so that onResume can start it hidden. Its peek height
        // comes from a dimension resource and is truncated to whole pixels.
        if (drawerContainer.isPresent() && findViewById(R.id.game_type_chooser_drawer_layout) != null) {
            bottomSheetBehaviour = Optional.of(BottomSheetBehavior.from(drawerContainer.get()));
            bottomSheetBehaviour.get().setHideable(true);
            bottomSheetBehaviour.get().setPeekHeight((int) getResources().getDimension(R.dimen.bottom_sheet_peek));
        } else {
            bottomSheetBehaviour = Optional.absent();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!completedFirstResume && bottomSheetBehaviour.isPresent()) {
            completedFirstResume = true;
            bottomSheetBehaviour.get().setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    private static final Logger log = Logger.getLogger(GameTypeChooserActivity.class.getName());

    @Override
    protected void onStart() {
        super.onStart();

        // connect on the jetty server
        serviceConnection = new JettyServiceConnection();
        bindService(serverIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        serviceConnection.unbind();
        unbindService(serviceConnection);
        super.onStop();
    }

    /**
     * Serves both as the Android service connection and as the Jetty start listener. The connected
     * flag makes server callbacks that arrive after a disconnect do nothing.
     */
    private class JettyServiceConnection extends JettyServiceAdapter implements ServiceConnection {
        public JettyServiceConnection() {
        }

        private JettyServiceBinder jettyBinder;
        private boolean connected = false;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            connected = true;
            jettyBinder = (JettyServiceBinder) binder;

            Bundle bundle = new Bundle();
            // The port comes from the "server_port" preference, with 8080 passed as the default,
            // and is handed to the service in a bundle under "port".
            int port = Prefs.getIntPref(PreferenceManager.getDefaultSharedPreferences(GameTypeChooserActivity.this), "server_port", 8080);
            bundle.putInt("port", port);

            // The listener is registered before start, so a start result reported during or after
            // the call reaches this object.
            jettyBinder.addListener(this);
            jettyBinder.start(bundle);
        }

        @Override
        public void onStarted() {
            if (connected) {
                // Hands control to the chooser fragment so it can begin scanning for servers once
                // the local server runs.
                gameTypeChooserFragment.onServerStart();
            }
        }

        @Override
        public void onStartFailed(Throwable t) {
            if (connected) {
                Toaster toaster = new Toaster();
                toaster.toast(GameTypeChooserActivity.this, R.string.game_type_chooser_unable_to_start_game_server);
                // A second toast shows the throwable's own message after the generic one.
                toaster.toast(GameTypeChooserActivity.this, t.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connected = false;
        }

        /**
         * Only detaches the listener. jettyBinder is still null if onStop runs before the service
         * ever connected, hence the check.
         */
        public void unbind() {
            if (jettyBinder != null) {
                jettyBinder.removeListener(this);
            }
        }
    }

    /**
     * Attach and detach callbacks keep the fragment fields valid only while each fragment is
     * attached.
     */
    public void onFragmentAttached(GameTypeChooserFragment fragment) {
        gameTypeChooserFragment = fragment;
    }

    public void onFragmentDetached(GameTypeChooserFragment fragment) {
        gameTypeChooserFragment = null;
    }

    public void onFragmentAttached(GameTypeDetailsFragment fragment) {
        gameTypeDetailsFragment = fragment;
    }

    public void onFragmentDetached(GameTypeDetailsFragment fragment) {
        gameTypeDetailsFragment = null;
    }

    /**
     * Start a single player game of the specified type on the specified server.
     */
    @Override
    public void startSinglePlayerGame(String gameType, UUID templateOwnerId, int maxPlayers, Uri serverUri) {
        log.fine("ENTER startSinglePlayerGame");
        // Parameters go into the continuations' shared callback state, where the chained steps can
        // read them. serverUri must be non-null, because toString is called on it.
        Bundle args = getContinuations().getCallbackState();
        args.putString(ARG_GAME_TYPE, gameType);
        args.putSerializable(ARG_TEMPLATE_OWNER, templateOwnerId);
        args.putInt("maxPlayers", maxPlayers);
        args.putString(ARG_SERVER_URI, serverUri.toString());

        // Unlike the network flows, this chain has no authentication choice and no Wi-Fi check: it
        // gets the player name, then the user id and password from preferences, then creates the
        // game.
        getContinuations().push(doAndThen(getPlayerName,
                doAndThen(new GetUserIdAndPasswordFromPrefs(),
                justDo(createGameAndWaitForJoiners))));
        getContinuations().resume();

        CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.GAME_NET_TYPE, Action.NET_TYPE_SINGLE_PLAYER, 1).setLabel(gameType));
    }

    @Override
    public void createAndJoinInternetGame(Uri serverUri, String gameType, UUID templateOwnerId, int maxPlayers, List<String> acceptedAuthProviders, Continuation finallyDo) {
        // Buttons are disabled before the flow starts. Nothing in this method enables them again.
        setButtonsEnabled(false);
        getContinuations().getCallbackState().putSerializable(ARG_TEMPLATE_OWNER, templateOwnerId);
        getContinuations().getCallbackState().putInt("maxPlayers", maxPlayers);
        getContinuations().getCallbackState().putString(ARG_GAME_TYPE, gameType);
        getContinuations().getCallbackState().putString(ARG_SERVER_URI, serverUri.toString());
        getContinuations().getCallbackState().putStringArrayList("authProviders", Lists.newArrayList(acceptedAuthProviders));
        // Each ifThen stops the chain when its predicate fails. With no user id after choosing
        // authentication, neither the name step nor game creation runs. With a user id but no
        // player name, the game is not created.
        Continuation authenticateCreateAndJoin = doAndThen(new ChooseAuthenticationMethod(),
                ifThen(gotUserId,
                doAndThen(getPlayerName,
                ifThen(new GotPlayerName(),
                doAndThen(createGameAndWaitForJoiners,
                suspend)))));

        NetworkChecker networkChecker = NetworkChecker.newInstance();
        NetworkChecker.NetworkState networkState = networkChecker.checkNetwork();
        // With mobile data connected, a missing Wi-Fi connection only shows the data warning page,
        // and the flow then goes on to authenticate. Otherwise it shows the Wi-Fi message and
        // ends. In both branches doAndThenFinally runs finallyDo afterwards.
        if (networkState.mobileDataConnected) {
            getContinuations().getCallbackState().putString("wifiMessageUrl", "file:///android_asset/static/mobileDataWarning.html");
            getContinuations().push(
                    doAndThenFinally(
                        ifThenElse(checkWifiIsEnabled,
                            authenticateCreateAndJoin,
                            doAndThenFinally(showWifiMessageAndContinue,
                                    authenticateCreateAndJoin)),
                    finallyDo));
        } else {
            getContinuations().push(
                    doAndThenFinally(
                        ifThenElse(checkWifiIsEnabled,
                            authenticateCreateAndJoin,
                            showWifiMessageAndEnd),
                    finallyDo)
            );
        }
        CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.GAME_NET_TYPE, Action.NET_TYPE_INTERENET, 1).setLabel(gameType));
        // Nothing in the pushed chain runs until resume is called.
        getContinuations().resume();
    }

    void setButtonsEnabled(boolean enabled) {
        // Both fragments are null-checked because either may be detached, or may never have been
        // added on this layout.
        if (gameTypeChooserFragment != null) {
            gameTypeChooserFragment.setButtonsEnabled(enabled);
        }
        if (gameTypeDetailsFragment != null) {
            gameTypeDetailsFragment.setButtonsEnabled(enabled);
        }
    }

    @Override
    public void createAndJoinP2PGame(Uri serverUri, String gameType, UUID templateOwnerId, int maxPlayers, List<String> acceptedAuthProviders, Continuation finallyDo) {
        CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.GAME_NET_TYPE, Action.NET_TYPE_P2P, 1).setLabel(gameType));
        setButtonsEnabled(false);
        Bundle callbackState = getContinuations().getCallbackState();
        getContinuations().getCallbackState().putSerializable(ARG_TEMPLATE_OWNER, templateOwnerId);
        getContinuations().getCallbackState().putInt("maxPlayers", maxPlayers);
        callbackState.putString(ARG_GAME_TYPE, gameType);
        callbackState.putString(ARG_SERVER_URI, serverUri.toString());
        // The P2P flow also sets needAvatarPic and checkWifiMessagePref. It always continues to
        // authentication after the Wi-Fi message, whether or not mobile data is on.
        callbackState.putBoolean(ARG_IS_P2P, true);
        callbackState.putStringArrayList("authProviders", Lists.newArrayList(acceptedAuthProviders));
        callbackState.putBoolean("needAvatarPic", true);
        callbackState.putString("wifiMessageUrl", "file:///android_asset/static/wifiNeededForPlayersToJoin.html");
        callbackState.putBoolean("checkWifiMessagePref", true);
        // getPlayerName is skipped when a name already exists after authentication. For example,
        // if authentication supplies a name, the first ifThen does nothing, the second passes, and
        // the game is created. If no name is obtained, the chain stops before game creation.
        Continuation authenticateAndLaunchGame = doAndThen(new ChooseAuthenticationMethod(),
                doAndThenFinally(ifThen(not(new GotPlayerName()),
                justDo(getPlayerName)),
                ifThen(new GotPlayerName(),
                doAndThen(createGameAndWaitForJoiners,
                suspend))));

        getContinuations().push(
                doAndThenFinally(
                    ifThenElse(checkWifiIsEnabled,
                        authenticateAndLaunchGame,
                        doAndThenFinally(showWifiMessageAndContinue,
                                authenticateAndLaunchGame)),
                finallyDo));
        // Resuming starts the chain just pushed.
        getContinuations().resume();
    }

    GameTypeChooserFragment getGameTypeChooserFragment() {
        return gameTypeChooserFragment;
    }

    @Override
    public void showItemDetail(String gameType, String gameTypeTitle, int minPlayers, int maxPlayers, boolean locked,
                               Iterable<Uri> serverUris, String skuId, List<String> authProviders,
                               UUID templateOwnerId, Uri descriptionUri)
    {
        // The details fragment is swapped in only on layouts that have the drawer container. On
        // others only the controller calls matter.
        if (drawerContainer.isPresent()) {
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                    .replace(R.id.game_type_chooser_drawer_container,
                            GameTypeDetailsFragment.newInstance(gameType, gameTypeTitle, minPlayers,
                                    maxPlayers, locked, serverUris, skuId, authProviders, templateOwnerId,
                                    descriptionUri))
                    .commit();
        }

        if (bottomSheetBehaviour.isPresent()) {
            BottomSheetBehavior<ViewGroup> viewGroupBottomSheetBehavior = bottomSheetBehaviour.get();
            // Only a hidden sheet is moved to collapsed, so a sheet the user has expanded stays
            // expanded when another item is picked.
            if (viewGroupBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                viewGroupBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    }

    static final int REQUEST_CODE_PURCHASE_SKU = 1;

    @Override
    public void showUnlockDialog(String gameType, String skuId, Uri serverUri) {
        // Sends an analytics event tagged with the game type, then opens the purchase dialog for
        // the SKU and server.
        CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.GAME_UNLOCK_BUTTON, Action.CLICKED, 1).addDimension(Dimension.GAME_TYPE, gameType));
        IAPActivity.showDialog(this, skuId, serverUri);
    }

    @Override
    public void updateDetails(String gameType, Iterable<Uri> serverUris, boolean locked) {
        if (gameTypeDetailsFragment != null) {
            // An update is applied only when the details fragment shows the same game type.
            // Updates for other types are dropped.
            if (gameType.equals(gameTypeDetailsFragment.getGameType())) {
                gameTypeDetailsFragment.updateState(serverUris, locked);
            }
        }
    }

    @Override
    public void updateDescriptionUri(Uri descriptionUri) {
        if (gameTypeDetailsFragment != null) {
            gameTypeDetailsFragment.updateDescriptionUri(descriptionUri);
        }
    }

    /**
     * Both outcomes resume the continuations, so the chain moves on after a failure too. The "" +
     * concatenation turns a null message into the text "null" instead of passing null to the
     * toaster.
     */
    final GameContext.StartStopListener onGameContextStarted = new GameContext.StartStopAdapter() {
        @Override
        public void onFailure(Throwable t) {
            log.log(Level.SEVERE, "Unable to contact server", t);
            Toaster toaster = new Toaster();
            toaster.toast(GameTypeChooserActivity.this, R.string.game_type_chooser_unable_to_start_game_server);
            toaster.toast(GameTypeChooserActivity.this, "" + t.getMessage());
            getContinuations().resume();
        }

        @Override
        public void onStarted() {
            GameTypeChooserActivity.this.getContinuations().resume();
        }
    };

    /**
     * Uses add, not replace, so each call places another fragment in the container, tagged
     * "wangerFragment".
     */
    void showWanger() {
        getFragmentManager().beginTransaction()
                            .add(R.id.wanger_container, new WangerFragment(), "wangerFragment")
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit();
    }

    /**
     * Used in the internet chain to go on only after a user id has been obtained.
     */
    private static final SerializablePredicate<Context> gotUserId = new GotUserId();
}
