/*
 * Runs one player's session with a card game server as a retained fragment, keeping every piece of
 * session state (server, credentials, game id, host flag, last game state) in its arguments
 * bundle. On create it builds a CardsClient and, for a loopback server, binds a local Jetty
 * service; starting waits until that service reports started. Starting either reuses saved
 * credentials or authenticates with retries, may create a game, then joins and opens the game
 * websocket, after which queued StartStopListeners are told. Once connect() has registered it on
 * the client's event bus, hosted-game change messages update the stored state and drive the
 * activity's listener callbacks.
 */
package com.prilarex.cards.app.lobby;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.android.util.http.HttpURLConnectionFactory;
import com.prilarex.android.util.toast.Toaster;
import com.prilarex.android.websocket.container.JWSContainerProvider;
import com.prilarex.cards.R;
import com.prilarex.cards.app.ClientService;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.auth.AuthResult;
import com.prilarex.cards.app.gameplay.gamesettings.GameSettings;
import com.prilarex.cards.app.jettyandroid.JettyService;
import com.prilarex.cards.app.jettyandroid.JettyServiceAdapter;
import com.prilarex.cards.app.jettyandroid.JettyServiceBinder;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.client.ClientException;
import com.prilarex.cards.client.GameClient;
import com.prilarex.cards.client.filters.BasicAuthFilter;
import com.prilarex.cards.rest.api.AvatarSettingsDTO;
import com.prilarex.cards.rest.api.GameSettingDTO;
import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.rest.api.JoiningInfoDTO;
import com.prilarex.cards.rest.api.NonPlayerDTO;
import com.prilarex.cards.rest.api.PlayerColours;
import com.prilarex.cards.rest.api.PlayerDTO;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.cards.websocket.api.HostedGameChangedMessage;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;
import com.prilarex.xml.bind.api.XmlBindException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.Response;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Retained fragment whose arguments bundle doubles as mutable state: setters and handlers write
 * into it, and onSaveInstanceState copies it out so onCreate can merge it back after the process
 * is recreated.
 */
public class GameContext extends Fragment
{
    private static final Logger log = Logger.getLogger(GameContext.class.getName());
    /**
     * Keys into the arguments bundle; getters read these on every call, so nothing is cached in
     * fields.
     */
    private static final String ARG_SERVER_URI = "serverUri";
    private static final String ARG_AUTH_RESULT = "authResult";
    private static final String ARG_GAME_TYPE = "gameType";
    private static final String ARG_IS_P2P = "isP2P";
    private static final String ARG_GAME_ID = "gameId";
    /**
     * Holds the last HostedGameDTO.State seen, compared with incoming states to detect
     * transitions.
     */
    private static final String ARG_STATE = "state";
    /**
     * Set by quit so that maybeSaveGame no longer asks the service to save this game.
     */
    private static final String ARG_HAS_QUIT = "quit";
    private static final String ARG_IS_GAME_HOST = "isGameHost";
    private static final String ARG_TEMPLATE_OWNER = "templateOwner";
    /**
     * True once authentication has stored a player id, or from the start for connectToRunningGame;
     * doStart then takes the saved-credentials path instead of signing in.
     */
    private static final String ARG_JOINED = "joined";
    private CardsClient client;
    private GameClient gameClient;
    private GameContextListener gameContextListener;
    private JettyServiceConnection serviceConnection;
    private JettyServiceBinder binder;
    /**
     * Becomes true only when the game websocket connect completes; onStart and onStop reset it.
     */
    private boolean startComplete = false;
    private final Toaster toaster = new Toaster();
    /**
     * Listeners waiting for the current start attempt; emptied after success or failure, but only
     * notified, not emptied, by onStop.
     */
    private List<StartStopListener> onStartCallbacks = Lists.newArrayList();
    /**
     * Created in onStart on the main thread, so messages posted to it from network callbacks are
     * handled there; onStop swaps in a plain Handler.
     */
    private Handler clientConnectionHandler;
    private static final String STATE_ARGS = "args";
    private ClientConnectionState clientConnectionState = ClientConnectionState.DISCONNECTED;
    /**
     * Message codes for clientConnectionHandler; onStop clears every code from
     * HANDLE_CLIENT_CONNECT to HANDLE_CLIENT_MAX, so a new code must stay inside that range.
     */
    private static final int HANDLE_CLIENT_CONNECT = 1;
    private static final int HANDLE_CLIENT_HOSTED_GAME = 2;
    private static final int HANDLE_CLIENT_MAX = HANDLE_CLIENT_HOSTED_GAME;

    /**
     * Host flag set and no game id, so after authentication the sign-in handler creates a game of
     * gameType and then joins it.
     */
    public static GameContext createAndJoinGame(Uri serverUri,
                                                UUID templateOwner,
                                                String gameType,
                                                boolean p2p,
                                                AuthResult authResult)
    {
        return newGameContext(serverUri,
                templateOwner,
                gameType,
                null,
                true,
                p2p,
                authResult, false);
    }

    /**
     * Not the host and the game id is known, so sign-in skips game creation and goes straight to
     * joining.
     */
    public static GameContext joinExistingGame(Uri serverUri,
                                               UUID gameId,
                                               boolean p2p,
                                               String gameType,
                                               AuthResult authResult)
    {
        return newGameContext(serverUri,
                null,
                gameType,
                gameId,
                false,
                p2p,
                authResult,
                false);
    }

    /**
     * Marks the context as already joined, so doStart skips authentication and reconnects with the
     * user id and password held in authResult; no game type is stored.
     */
    public static GameContext connectToRunningGame(Uri serverUri,
                                                   UUID gameId,
                                                   boolean isGameHost,
                                                   boolean p2p,
                                                   AuthResult authResult)
    {
        return newGameContext(serverUri,
                        null,
                        null,
                        gameId,
                        isGameHost,
                        p2p,
                        authResult,
                        true);
    }

    /**
     * The game id is stored as a string and only when present, so getGameId returns null for a new
     * game until newGame fills it in. Retaining the instance keeps fields and the bound service
     * across activity recreation instead of rerunning onCreate.
     */
    private static GameContext newGameContext(Uri serverUri,
                                              UUID templateOwner,
                                              String gameType,
                                              UUID gameId,
                                              boolean isGameHost, boolean p2p, AuthResult authResult, boolean joined)
    {
        Bundle args = new Bundle();
        args.putParcelable(ARG_SERVER_URI, serverUri);
        if (gameId != null) {
            args.putString(ARG_GAME_ID, gameId.toString());
        }
        args.putSerializable(ARG_AUTH_RESULT, authResult);
        args.putBoolean(ARG_IS_GAME_HOST, isGameHost);
        args.putString(ARG_GAME_TYPE, gameType);
        args.putBoolean(ARG_IS_P2P, p2p);
        args.putSerializable(ARG_TEMPLATE_OWNER, templateOwner);
        args.putBoolean(ARG_JOINED, joined);
        GameContext context = new GameContext();
        context.setArguments(args);
        context.setRetainInstance(true);
        return context;
    }

    /**
     * Listener callbacks only reach an activity that implements GameContextListener; with any
     * other activity they are skipped.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof GameContextListener) {
            gameContextListener = (GameContextListener) activity;
            gameContextListener.onAttached(this);
        }
    }

    @Override
    public void onDetach()
    {
        if (gameContextListener != null) {
            gameContextListener.onDetached(this);
            gameContextListener = null;
        }
        super.onDetach();
    }

    /**
     * The client is built from the constructor's server URI, then saved arguments overwrite the
     * constructor ones, so ids and credentials from before a process restart win. For a loopback
     * server the start is deferred to the service connection; if binding fails the field is nulled
     * and onStart starts at once.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        log.log(Level.FINE, "GAMECONTEXT {0} onCreate(), {1}", new Object[] {this, getActivity()});
        super.onCreate(savedState);
        client = createCardsClient(getActivity(), getServerUri());
        if (savedState != null) {
            Bundle stateArgs = savedState.getBundle(STATE_ARGS);
            if (stateArgs != null) {
                getArguments().putAll(stateArgs);
            }
        }
        if (isLocalConnection()) {
            log.fine("Attempting to bind to Jetty service");
            serviceConnection = new JettyServiceConnection(isP2P());
            Intent serviceIntent = new Intent(getActivity(), JettyService.class);
            if (!getActivity().getApplication().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                log.info("Failed to bind to Jetty service.");
                serviceConnection = null;
            }
        }
        // Balanced by the release in onDestroy; both read isP2P from the arguments, so that flag
        // must not change in between.
        if (isP2P()) {
            CardsApplication.get().acquireHighPerfLock();
        }
    }

    public boolean isP2P()
    {
        return getArguments().getBoolean(ARG_IS_P2P);
    }

    public boolean isLocalConnection()
    {
        return isLocalConnection(getServerUri());
    }

    public static boolean isLocalConnection(Uri uri)
    {
        return uri.getHost().startsWith("127.");
    }

    /**
     * Null-tolerant form for Guava filters: a null Uri gives false instead of reaching getHost.
     */
    public static final Predicate<Uri> isLocalConnection = new Predicate<Uri>() {
        @Override
        public boolean apply(Uri input) {
            return input != null && isLocalConnection(input);
        }
    };

    /**
     * The DestroyEvent goes out on the client's bus before the service is released. Removing the
     * binder listener first stops the service from calling onStarted on a destroyed fragment.
     */
    @Override
    public void onDestroy()
    {
        log.info("GameContext onDestroy");
        if (isP2P()) {
            CardsApplication.get().releaseHighPerfLock();
        }
        client.getEventBus().post(new DestroyEvent(this));
        if (serviceConnection != null) {
            if (binder != null) {
                binder.removeListener(serviceConnection);
            }
            getActivity().getApplication().unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
        log.info("GameContext onDestroy complete");
    }

    /**
     * Starts at once unless a service connection exists that has not yet reported started; in that
     * case JettyServiceConnection.onStarted calls doStart later.
     */
    @Override
    public void onStart()
    {
        log.log(Level.FINE, "GameContext {0} onStart()", this);
        super.onStart();
        clientConnectionHandler = new ClientConnectionHandler();
        startComplete = false;
        if (serviceConnection == null || serviceConnection.started) {
            doStart(deferredOnStartCallback);
        }
    }

    /**
     * Errors are always toasted; progress messages only for remote servers, so a local or
     * single-device game stays quiet.
     */
    private void notify(int id, boolean isError)
    {
        if (isError || !isLocalConnection()) {
            toaster.toast(getActivity(), id);
        }
    }

    /**
     * Saved credentials are used when already joined, when there is no player name, or when
     * neither user id nor realm id is known; otherwise it signs in. For example
     * connectToRunningGame sets joined, so it reconnects directly, while createAndJoinGame with a
     * name and user id signs in. The saved path needs both a game id and a player id and otherwise
     * only logs.
     */
    private void doStart(StartStopListener callback)
    {
        boolean joined = getArguments().getBoolean(ARG_JOINED);
        AuthResult authResult = getAuthResult();
        if (joined || Strings.isNullOrEmpty(getPlayerName()) ||
                (Strings.isNullOrEmpty(authResult.userId) && Strings.isNullOrEmpty(authResult.authRealmId))) {
            if (getGameId() != null && getPlayerId() != null) {
                log.info("Using saved credentials");
                String password = authResult.password;
                // An empty password leaves the filter's credentials as they are.
                if (!Strings.isNullOrEmpty(password)) {
                    BasicAuthFilter.get().setCredentials(getPlayerId().toString(), password);
                }
                createGameClientAndJoinIfNeeded(callback, false);
            } else {
                log.log(Level.SEVERE, "Unexpected condition gameId is {0} but playerId is {1}", new Object[] {getGameId(), getPlayerId()});
            }
        } else {
            signInAndCreateGameIfNeeded(callback);
        }
    }

    /**
     * Used for every automatic start; it fans out to whatever callers queued through
     * doAfterStarted.
     */
    private final StartStopListener deferredOnStartCallback = new StartStopListener()
    {
        @Override
        public void onStarted()
        {
            try {
                for (StartStopListener l: onStartCallbacks) {
                    l.onStarted();
                }
            } finally {
                // Clearing in finally empties the queue even if one listener throws, so a later
                // start does not replay stale callbacks.
                onStartCallbacks.clear();
            }
        }

        @Override
        public void onStopping() {

        }

        @Override
        public void onFailure(Throwable t) {
            onStartFailed(t);
        }
    };

    /**
     * Also reached from the service connection when the local server fails to start.
     */
    private void onStartFailed(Throwable t) {
        try {
            for (StartStopListener l : onStartCallbacks) {
                l.onFailure(t);
            }
        } finally {
            onStartCallbacks.clear();
        }
    }

    /**
     * When start already completed the callback runs now and is still queued, so it also receives
     * the next start, stop or failure notification.
     */
    public void doAfterStarted(StartStopListener callback)
    {
        if (startComplete) callback.onStarted();
        onStartCallbacks.add(callback);
    }

    /**
     * Order: tell listeners, close the game client when there is a player, close the cards client,
     * leave the event bus if connect joined it, then drop pending handler messages. Replacing the
     * handler with a plain Handler means connect callbacks arriving after stop go to a handler
     * that ignores them.
     */
    @Override
    public void onStop()
    {
        log.log(Level.INFO, "GameContext {0} onStop()", this);
        startComplete = false;
        for (StartStopListener l: onStartCallbacks) {
            l.onStopping();
        }
        if (getPlayerId() != null && gameClient != null) {
            try {
                gameClient.close();
            } catch(ClientException ex) {
                log.log(Level.SEVERE, "Unable to close game client", ex);
            }
        }
        client.close();
        if (clientConnectionState != ClientConnectionState.DISCONNECTED) {
            getClient().getEventBus().unregister(this);
            clientConnectionState = ClientConnectionState.DISCONNECTED;
        }
        for (int i = HANDLE_CLIENT_CONNECT; i <= HANDLE_CLIENT_MAX; ++i) {
            clientConnectionHandler.removeMessages(i);
        }
        clientConnectionHandler = new Handler();
        super.onStop();
        log.log(Level.INFO, "GameContext {0} onStop() complete", this);
    }

    /**
     * Only acts from DISCONNECTED; a call while connecting or connected does nothing and its
     * onConnected is never called. Registering on the bus lets onHostedGameChangedMessage receive
     * updates, and the connect result is passed through clientConnectionHandler as a Pair of this
     * context and the callback.
     */
    public void connect(final com.prilarex.utils.Callback<Void> onConnected) throws ClientException
    {
        log.log(Level.FINE, "GameContext {0} connect()", this);
        if (clientConnectionState == ClientConnectionState.DISCONNECTED) {
            log.log(Level.FINE, "GameContext {0} connect() registering with EventBus", this);
            clientConnectionState = ClientConnectionState.CONNECTING;
            getClient().getEventBus().register(this);
            getClient().connect(new com.prilarex.utils.Callback<Void>() {
                @Override
                public void call(Void aVoid) {
                    log.log(Level.FINE, "GameContext {0} connect() received", this);
                    clientConnectionHandler.sendMessage(clientConnectionHandler.obtainMessage(
                            HANDLE_CLIENT_CONNECT, Pair.of(GameContext.this, onConnected)));
                }
            });
        }
    }

    public CardsClient getClient()
    {
        return client;
    }

    public GameClient getGameClient()
    {
        return gameClient;
    }

    /**
     * Returns at once when a game client exists, otherwise after the next successful start; on
     * start failure the callback is not called, only a warning is logged.
     */
    public void getGameClient(final com.prilarex.utils.Callback<GameClient> callback)
    {
        if (callback != null) {
            if (gameClient != null) {
                callback.call(gameClient);
            } else {
                doAfterStarted(new StartStopAdapter() {
                    @Override
                    public void onStarted() {
                        callback.call(gameClient);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        log.log(Level.WARNING, "Ignored failure to join game", t);
                    }
                });
            }
        }
    }

    /**
     * Null before a game is created or joined and again after the player leaves or the game
     * finishes.
     */
    public UUID getGameId()
    {
        String id = getArguments().getString(ARG_GAME_ID);
        return id == null ? null : UUID.fromString(id);
    }
    /**
     * UUID.fromString throws IllegalArgumentException if the stored user id is not in UUID form.
     */
    public UUID getPlayerId()
    {
        String userId = getAuthResult().userId;
        return userId == null ? null : UUID.fromString(userId);
    }
    /**
     * A missing entry yields a fresh empty AuthResult that is not stored, so edits to it are lost
     * unless written back, as the sign-in handler does.
     */
    public AuthResult getAuthResult()
    {
        AuthResult authResult = (AuthResult) getArguments().getSerializable(ARG_AUTH_RESULT);
        return authResult == null ? new AuthResult() : authResult;
    }
    public String getUserId()
    {
        return getAuthResult().userId;
    }
    public String getAuthType()
    {
        return getAuthResult().authType;
    }
    public String getToken()
    {
        return getAuthResult().authorizationToken;
    }
    public String getPassword()
    {
        return getAuthResult().password;
    }
    public boolean isGameHost()
    {
        return getArguments().getBoolean(ARG_IS_GAME_HOST);
    }
    public void setGameHost(boolean b)
    {
        getArguments().putBoolean(ARG_IS_GAME_HOST, b);
    }

    public Uri getServerUri()
    {
        return getArguments().getParcelable(ARG_SERVER_URI);
    }

    /**
     * The websocket container's SSL factory is set up before the client is built; an SSL setup
     * failure is only logged and creation still proceeds, whereas a parser or binding failure is
     * rethrown unchecked.
     */
    public static CardsClient createCardsClient(Activity activity, Uri uri)
    {
        HttpURLConnectionFactory.init(activity);
        try {
            JWSContainerProvider.initialize(HttpURLConnectionFactory.get().createSSLSocketFactory());
        } catch(KeyManagementException | NoSuchAlgorithmException e) {
            Logger.getLogger(GameContext.class.getName()).log(Level.SEVERE, null, e);
        }
        try {
            return ClientService.get().createCardsClient(activity, uri);
        } catch(ParserConfigurationException | XmlBindException e) {
            log.log(Level.SEVERE, "Unable to create cards client.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * client.newGame returns the id directly, so the call runs on the caller's thread. On success
     * the id, host flag and type are stored; on ProcessingException this fragment removes itself
     * from the activity, and other exceptions propagate.
     */
    public void newGame(UUID templateOwner, String gameType)
    {
        log.log(Level.FINE, "Creating game {0}", gameType);
        notify(R.string.creating_game, false);
        try {
            UUID gameId = client.newGame(templateOwner, gameType);
            getArguments().putString(ARG_GAME_ID, gameId.toString());
            setGameHost(true);
            getArguments().putString(ARG_GAME_TYPE, gameType);
            // fire off Intent to jetty service
            Intent intent = new Intent(CardsApplication.getContext(), JettyService.class);
            intent.setAction("com.prilarex.cards.jettyservice.createdGame");
            // The UUID goes in as a Serializable extra.
            intent.putExtra("gameId", gameId);
            CardsApplication.getContext().startService(intent);
        } catch(ProcessingException e) {
            log.log(Level.WARNING, "Unable to start game", e);
            getActivity().getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * The tracking id prefers the realm id: realm "r1" with user "u1" sends "r1", an empty realm
     * sends "u1". The invocation is handed to the handler so retries resubmit the same request.
     */
    private void signInAndCreateGameIfNeeded(final StartStopListener callback) {
        notify(R.string.signing_in, false);
        log.log(Level.FINE, "Joining server as {0}", getPlayerName());
        JoiningInfoDTO joiningInfo = new JoiningInfoDTO();
        joiningInfo.setName(getPlayerName());
        AuthResult authResult = getAuthResult();
        joiningInfo.setToken(authResult.authorizationToken);
        joiningInfo.setPassword(authResult.password);
        joiningInfo.setAuthType(authResult.authType);
        if (!Strings.isNullOrEmpty(authResult.authRealmId)) {
            joiningInfo.setTrackingId(authResult.authRealmId);
        } else {
            joiningInfo.setTrackingId(authResult.userId);
        }
        Invocation invocation = client.authenticate(joiningInfo);
        invocation.submit(new AuthenticateResponseHandler(getActivity(), joiningInfo, callback, invocation));
    }

    /**
     * Allows MAX_JOIN_RETRIES resubmissions spaced RETRY_DELAY ms apart, so up to four attempts in
     * total. A 403 stops at once with a banned toast and does not notify the callback.
     */
    private class AuthenticateResponseHandler extends SimpleMainThreadCallback<String> {

        int triesRemaining = MAX_JOIN_RETRIES;
        private final JoiningInfoDTO joiningInfo;
        private final StartStopListener callback;
        private final Invocation invocation;

        public AuthenticateResponseHandler(Activity activity, JoiningInfoDTO joiningInfo, StartStopListener callback, Invocation invocation) {
            super(activity);
            this.joiningInfo = joiningInfo;
            this.callback = callback;
            this.invocation = invocation;
        }

        /**
         * Credentials and the returned player id are stored and joined is set, so a later restart
         * reconnects without signing in again. A game is created only when no id exists yet and a
         * type is known, and it must exist before the game client is built.
         */
        @Override
        protected void completedImpl(String playerId) {
            log.log(Level.INFO, "Player id is {0}", playerId);
            BasicAuthFilter.get().setCredentials(playerId, joiningInfo.getPassword());
            AuthResult authResult = getAuthResult();
            authResult.userId = playerId;
            getArguments().putSerializable(ARG_AUTH_RESULT, authResult);
            getArguments().putBoolean(ARG_JOINED, true);
            if (getGameId() == null && !Strings.isNullOrEmpty(getGameType())) {
                newGame(getTemplateOwner(), getGameType());
            }
            createGameClientAndJoinIfNeeded(callback, true);
        }

        @Override
        protected void failedImpl(Throwable throwable) {
            log.log(Level.INFO, "Joining attempt failed", throwable);
            if (throwable instanceof WebApplicationException) {
                WebApplicationException wae = (WebApplicationException)throwable;
                if (wae.getResponse().getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
                    GameContext.this.notify(R.string.cannot_join_banned, true);
                    return;
                }
            }
            // With 3 tries left, three failures each schedule a retry and bring the count to 0;
            // the fourth failure reports cannot_join and fails the callback.
            if (triesRemaining > 0) {
                --triesRemaining;
                new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invocation.submit(AuthenticateResponseHandler.this);
                    }
                }, RETRY_DELAY);
            } else {
                GameContext.this.notify(R.string.cannot_join, true);
                if (callback != null) callback.onFailure(throwable);
            }
        }
    }

    /**
     * The game client is bound to whatever game id is stored now, which is why newGame runs first.
     * Without join the player is already in the game: the websocket opens directly, and a
     * hosted-game lookup reports onGameJoined(true) if the player is listed. With join the avatar
     * is sent, the host pushes settings, then the activity is told and the websocket opens.
     */
    public void createGameClientAndJoinIfNeeded(final StartStopListener callback, boolean join) {
        gameClient = client.createGameClient(getGameId());
        notify(R.string.joining_game, false);
        // The only place startComplete becomes true, and it then reports to the caller's listener.
        final com.prilarex.utils.Callback<Void> connectCallback = new SimpleMainThreadCallback<Void>(getActivity()) {
            @Override
            public void completedImpl(Void v) {
                startComplete = true;
                callback.onStarted();
            }

            @Override
            protected void failedImpl(Throwable throwable) {
                super.failedImpl(throwable);
                callback.onFailure(throwable);
            }
        };
        if (!join) {
            log.info("Opening websocket connection");
            final UUID playerId = getPlayerId();
            if (playerId != null && getActivity() instanceof GameContextListener) {
                final GameContextListener listener = (GameContextListener) getActivity();
                client.getHostedGame(getGameId()).submit(new SimpleMainThreadCallback<HostedGameDTO>(getActivity()) {
                    @Override
                    protected void completedImpl(HostedGameDTO response) {
                        // Players and non-players are both checked; when the player is in neither
                        // list nothing is reported.
                        if (Iterables.tryFind(response.getPlayers(), Uuids.withId(playerId)).isPresent() ||
                                Iterables.tryFind(response.getNonPlayers(), Uuids.withId(playerId)).isPresent()) {
                            listener.onGameJoined(true, null);
                        }
                    }

                    @Override
                    protected void failedImpl(Throwable throwable) {
                        listener.onGameJoined(true, throwable);
                    }
                });
            }
            connectGameClientWebsocket(connectCallback);
        } else {
            final com.prilarex.utils.Callback<Void> joiningCompleted = new com.prilarex.utils.Callback<Void>()
            {
                @Override
                public void call(Void aVoid) {
                    // The websocket only opens while the attached activity implements
                    // GameContextListener.
                    if (getActivity() instanceof GameContextListener) {
                        ((GameContextListener) getActivity()).onGameJoined(false, null);
                        log.info("Opening websocket connection");
                        connectGameClientWebsocket(connectCallback);
                    }
                }
            };
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            AvatarSettingsDTO oldSettings = Prefs.getAvatarSettings(prefs);
            boolean isDefaultAvatar = PlayerColours.isDefaultColour(oldSettings.getColourARGB());
            // A default colour is sent as 0; whatever avatar the server returns is saved back to
            // preferences.
            if (isDefaultAvatar) {
                oldSettings.setColourARGB(0);
            }
            gameClient.join(oldSettings).submit(new SimpleMainThreadCallback<PlayerDTO>(getActivity()) {
                @Override
                protected void completedImpl(PlayerDTO player) {
                    Prefs.putAvatarSettings(prefs, player.getAvatarSettings());
                    // Only the host pushes its local settings; applySettings continues joining
                    // even when fetching them fails.
                    if (isGameHost()) {
                        applySettings(joiningCompleted);
                    } else {
                        joiningCompleted.call(null);
                    }
                }

                @Override
                protected void failedImpl(Throwable throwable) {
                    super.failedImpl(throwable);
                    // Only web errors get a toast, 403 as banned and others as cannot join; every
                    // failure still reaches the callback.
                    if (throwable instanceof WebApplicationException) {
                        WebApplicationException ex = (WebApplicationException) throwable;
                        if (ex.getResponse().getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
                            toaster.toast(getActivity(), R.string.cannot_join_banned);
                        } else {
                            toaster.toast(getActivity(), R.string.cannot_join);
                        }
                    }
                    callback.onFailure(throwable);
                }
            });
        }
    }

    /**
     * Needs a stored player id. A ClientException reaches the callback only when it also
     * implements InvocationCallback; otherwise it is just logged.
     */
    private void connectGameClientWebsocket(com.prilarex.utils.Callback<Void> callback) {
        try {
            gameClient.connect(getPlayerId().toString(), callback);
        } catch (ClientException ex) {
            log.log(Level.SEVERE, "Unable to connect websocket.", ex);
            if (callback instanceof InvocationCallback) {
                ((InvocationCallback<?>) callback).failed(ex);
            }
        }
    }

    public String getGameType()
    {
        return getArguments().getString(ARG_GAME_TYPE);
    }
    public void setGameType(String type)
    {
        getArguments().putString(ARG_GAME_TYPE, type);
    }
    public String getPlayerName()
    {
        return getAuthResult().name;
    }

    /**
     * Skipped after quit, when no service is bound, or when there is no game id.
     */
    public void maybeSaveGame()
    {
        if (!getArguments().getBoolean(ARG_HAS_QUIT, false) && binder != null) {
            UUID currentGameId = getGameId();
            if (currentGameId != null) {
                binder.onSaveState(getGameId());
            }
        }
    }
    public UUID getTemplateOwner() {
        return (UUID) getArguments().getSerializable(ARG_TEMPLATE_OWNER);
    }

    /**
     * Both the Android binding and a listener on the Jetty service; started lets onStart know
     * whether it must wait for the service.
     */
    private class JettyServiceConnection extends JettyServiceAdapter implements ServiceConnection {

        boolean started = false;
        final boolean isP2p;

        public JettyServiceConnection(boolean isP2p)
        {
            this.isP2p = isP2p;
        }

        /**
         * The listener is added before start is requested so the service's start report reaches
         * it. The port comes from the server URI, so the local server listens where the client
         * will connect.
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            binder = (JettyServiceBinder) iBinder;
            log.log(Level.FINE, "Connected to service {0}.", componentName.getClassName());
            Bundle bundle = new Bundle();
            bundle.putBoolean("isP2pOrSinglePlayer", isP2p);
            bundle.putInt("port", getServerUri().getPort());
            binder.addListener(this);
            binder.start(bundle);
        }

        @Override
        public void onStarted() {
            log.fine("Jetty service started.");
            // The service tells every listener whenever anyone asks it to start, so only the first
            // report starts the game client; a second one would replace it.
            if (!started) {
                started = true;
                doStart(deferredOnStartCallback);
            }
        }

        /**
         * Fails every start listener queued at that point.
         */
        @Override
        public void onStartFailed(Throwable t) {
            GameContext.this.onStartFailed(t);
        }


        /**
         * Resetting started makes the next onStart wait for a fresh start report.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            started = false;
            log.log(Level.INFO, "Disconnected from service {0}.", componentName.getClassName());
        }

    }
    /**
     * The whole arguments bundle is saved, so everything written into it since construction
     * survives.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        log.log(Level.INFO, "GAMECONTEXT.ONSAVEINSTANCESTATE {0}", getActivity());
        if (getArguments() != null) {
            outState.putBundle(STATE_ARGS, getArguments());
        }
        super.onSaveInstanceState(outState);
    }
    /**
     * Asks the service to drop its saved game state; nothing happens without a bound service.
     */
    public void onGameFinished() {
        if (binder != null) binder.onClearSaveState();
    }

    /**
     * onStarted follows the game websocket connecting, onStopping comes from onStop, and onFailure
     * from sign-in, join or local server start failures.
     */
    public static interface StartStopListener
    {
        void onStarted();
        void onStopping();
        void onFailure(Throwable t);
    }

    /**
     * Leaves onFailure abstract so each user must decide how to handle a failed start.
     */
    public static abstract class StartStopAdapter implements StartStopListener
    {
        @Override
        public void onStarted() {

        }

        @Override
        public void onStopping() {

        }
    }

    /**
     * Runs on the caller's thread; a ProcessingException is logged and swallowed.
     */
    public void start() {
        try {
            client.start(getGameId());
        } catch (ProcessingException e) {
            log.log(Level.WARNING, "Got exception {0}", e.getMessage());
        }
    }

    /**
     * ARG_HAS_QUIT is set first so nothing saves the game during or after quitting. Without a game
     * client one is made for the stored game id; with no game id the callback gets true at once.
     * Saved state is cleared whatever the result.
     */
    public void quit(final com.prilarex.utils.Callback<Boolean> callback) {
        getArguments().putBoolean(ARG_HAS_QUIT, true);
        GameClient aGameClient = gameClient;
        if (aGameClient == null) {
            if (getGameId() != null) {
                aGameClient = client.createGameClient(getGameId());
            } else {
                if (callback != null) callback.call(true);
                return;
            }
        }
        aGameClient.quit().submit(new SimpleMainThreadCallback<Response>(getActivity()) {
            @Override
            protected void completedImpl(Response response) {
                // Any non-2xx status, for example a 403 in the client-error family, goes to
                // failedImpl with no throwable, so the callback gets false.
                if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                    failedImpl(null);
                } else {
                    onGameFinished();
                    if (callback != null) {
                        callback.call(true);
                    }
                }
            }

            @Override
            protected void failedImpl(Throwable throwable) {
                onGameFinished();
                if (callback != null) {
                    callback.call(false);
                }
            }
        });
    }

    /**
     * Receives event bus messages once connect has registered this context; messages for other
     * games are ignored. The old state is read before setState overwrites it so transitions can be
     * detected.
     */
    @Subscribe
    public void onHostedGameChangedMessage(HostedGameChangedMessage message)
    {
        UUID gameId = getGameId();
        if (gameId != null && gameId.equals(message.getGameId())) {
            HostedGameDTO.State oldState = (HostedGameDTO.State) getArguments().getSerializable(ARG_STATE);
            HostedGameDTO.State newState = message.getState();
            setState(newState);
            if (getPlayerId() != null) {
                Optional<PlayerDTO> player = Iterables.tryFind(message.getPlayers(), Uuids.withId(getPlayerId()));
                // Non-players are searched only when the id is not among the players.
                Optional<NonPlayerDTO> nonPlayer = player.isPresent() ? Optional.<NonPlayerDTO>absent() :
                        Iterables.tryFind(message.getNonPlayers(), Uuids.withId(getPlayerId()));
                boolean found = player.isPresent() || nonPlayer.isPresent();
                // Losing the entry forgets the game id and state, so later messages for that game
                // are ignored.
                if (!found) {
                    log.info("We have left the game.");
                    getArguments().remove(ARG_GAME_ID);
                    getArguments().remove(ARG_STATE);
                }
                // FINISHED takes precedence; the PAUSED check only kicks when the player's own
                // entry shows LOGGED_OUT.
                if (oldState != newState && newState == HostedGameDTO.State.FINISHED) {
                    log.info("The game has finished or been abandoned.");
                    getArguments().remove(ARG_GAME_ID);
                    getArguments().remove(ARG_STATE);
                    if (getActivity() instanceof GameContextListener) {
                        ((GameContextListener) getActivity()).onGameFinished();
                    }
                } else if (oldState != newState && newState == HostedGameDTO.State.PAUSED &&
                        ((player.isPresent() && player.get().getState() == PlayerState.LOGGED_OUT) ||
                                (nonPlayer.isPresent() && nonPlayer.get().getState() == PlayerState.LOGGED_OUT))) {
                    if (getActivity() instanceof GameContextListener) {
                        ((GameContextListener)getActivity()).onKicked();
                    }
                }
                // Example: the lobby is WAITING and the player is no longer in either list, so the
                // activity is told the player was kicked.
                if (!found && newState == HostedGameDTO.State.WAITING && getActivity() instanceof GameContextListener) {
                    ((GameContextListener) getActivity()).onKicked();
                }
            }
        }
    }

    /**
     * onGameStarted fires only on a transition into STARTED, so repeated STARTED messages notify
     * once.
     */
    private void setState(HostedGameDTO.State state)
    {
        HostedGameDTO.State oldState = (HostedGameDTO.State)getArguments().getSerializable(ARG_STATE);
        if (state != oldState) {
            if (state == HostedGameDTO.State.STARTED && getActivity() instanceof GameContextListener) {
                ((GameContextListener)getActivity()).onGameStarted();
            }
            getArguments().putSerializable(ARG_STATE, state);
        }
    }
    /**
     * Each setting is pushed without waiting for a reply, and the callback runs once all are
     * submitted, or at once when fetching fails, so joining never stalls here.
     */
    private void applySettings(final com.prilarex.utils.Callback<Void> callback)
    {
        gameClient.getSettings().submit(new SimpleMainThreadCallback<List<GameSettingDTO>>(getActivity()) {
            @Override
            protected void completedImpl(List<GameSettingDTO> settings) {
                for (GameSettingDTO setting : settings) {
                    // settings flagged 0x1000 are not pushed to the server
                    if ((setting.getFlags() & 0x1000) == 0) {
                        // The low four bits choose how the local value is read: 1 as boolean, 3 as
                        // integer, 4 as string; any other value pushes nothing.
                        switch (setting.getFlags() & 0xf) {
                            case 1: {
                                boolean value = getSetting(setting.getName(), Boolean.class);
                                gameClient.putSetting(setting.getName(), String.valueOf(value)).submit();
                                break;
                            }
                            case 3: {
                                int value = getSetting(setting.getName(), Integer.class);
                                gameClient.putSetting(setting.getName(), String.valueOf(value)).submit();
                                break;
                            }
                            case 4: {
                                String value = getSetting(setting.getName(), String.class);
                                gameClient.putSetting(setting.getName(), value).submit();
                                break;
                            }
                        }
                    }
                }
                callback.call(null);
            }

            @Override
            protected void failedImpl(Throwable throwable) {
                super.failedImpl(throwable);
                callback.call(null);
            }
        });

    }
    /**
     * Preferences are keyed by game type and setting name, with defaults false, "" and 0. Integers
     * are stored as strings, so a non-numeric value makes Integer.valueOf throw
     * NumberFormatException; other classes are rejected.
     */
    public <T> T getSetting(String settingName, Class<T> clazz)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String key = GameSettings.preferenceKey(getGameType(), settingName);
        Object value;
        if (Boolean.class.equals(clazz)) {
            value = prefs.getBoolean(key, false);
        } else if (String.class.equals(clazz)) {
            value = prefs.getString(key, "");
        } else if (Integer.class.equals(clazz)) {
            value = Integer.valueOf(prefs.getString(key, "0"));
        } else {
            throw new IllegalArgumentException("Unsupported setting type");
        }
        return clazz.cast(value);
    }

    /**
     * The key is the full preference key and the server setting name is derived from it. Type 1 is
     * sent as "true"/"false", type 4 as a string defaulting to "", and any other type as a string
     * defaulting to "0". A null callback submits without waiting for a response.
     */
    public static void pushSetting(GameClient gameClient, SharedPreferences prefs, final GameSettingDTO setting, String key,
                            InvocationCallback<Response> callback) {
        String value;
        switch (setting.getFlags() & 0xf) {
            case 1:
                value = Boolean.toString(prefs.getBoolean(key, false));
                break;
            case 4:
                value = prefs.getString(key, "");
                break;
            default:
                value = prefs.getString(key, "0");
                break;
        }
        if (callback == null) {
            gameClient.putSetting(GameSettings.settingName(key), value).submit();
        } else {
            gameClient.putSetting(GameSettings.settingName(key), value).submit(callback);
        }
    }

    public static void pushSetting(GameClient gameClient, SharedPreferences prefs, final GameSettingDTO setting, String key) {
        pushSetting(gameClient, prefs, setting, key, null);
    }

    private enum ClientConnectionState
    {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Posted on the client's event bus from onDestroy so subscribers can drop references to this
     * context.
     */
    public static class DestroyEvent
    {
        public final GameContext context;

        public DestroyEvent(GameContext context) {
            this.context = context;
        }
    }

    /**
     * Runs on the handler's thread. The hosted-game request seeds ARG_STATE through a second
     * handler message, and onConnected is called right after submitting it, not after the reply,
     * and only when a game id exists.
     */
    private void handleClientConnect(com.prilarex.utils.Callback<Void> onConnected) {
        log.log(Level.FINE, "GameContext {0} connect() received", this);
        clientConnectionState = ClientConnectionState.CONNECTED;
        if (getGameId() != null) {
            log.log(Level.FINE, "GameContext {0} getting HostedGameDTO", this);
            getClient().getHostedGame(getGameId()).submit(new InvocationCallback<HostedGameDTO>()
            {
                @Override
                public void completed(HostedGameDTO response) {
                    log.log(Level.FINE, "GameContext {0} received HostedGameDTO", this);
                    clientConnectionHandler.sendMessage(clientConnectionHandler.obtainMessage(
                            HANDLE_CLIENT_HOSTED_GAME, Pair.of(GameContext.this, response)));
                }

                @Override
                public void failed(Throwable throwable) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            });
            if (onConnected != null) onConnected.call(null);
        }
    }

    private void handleHostedGame(HostedGameDTO response) {
        setState(response.getState());
    }

    /**
     * Static and without fields; each message carries its GameContext in a Pair, so the handler
     * itself holds no reference to a fragment.
     */
    private static class ClientConnectionHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case HANDLE_CLIENT_CONNECT: {
                    // Unchecked cast: the sender must post exactly this Pair shape for each
                    // message code.
                    Pair<GameContext, com.prilarex.utils.Callback<Void>> p = (Pair<GameContext, com.prilarex.utils.Callback<Void>>) msg.obj;
                    p.first.handleClientConnect(p.second);
                    break;
                }
                case HANDLE_CLIENT_HOSTED_GAME: {
                    Pair<GameContext, HostedGameDTO> p = (Pair<GameContext, HostedGameDTO>)msg.obj;
                    p.first.handleHostedGame(p.second);
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
    /**
     * Delay in milliseconds before resubmitting a failed authentication.
     */
    private static final int RETRY_DELAY = 2000;
    private static final int MAX_JOIN_RETRIES = 3;
}
