/*
 * Lists joinable games and game servers, and takes the user through joining a chosen game as a
 * chain of continuations. A join starts either from a click on a listed game or from a view intent
 * whose URI names a server and a gameId. Either way, launchJoinDialog writes the server, game id
 * and auth providers into the shared continuation callback state, then builds a chain of
 * authentication, player-name and join steps. The last step, joinGame, reads that same state back
 * to build a GameContext fragment. The P2P provider is created in onCreate and shared by both list
 * adapters. The adapters are built in onStart and follow the start and stop lifecycle.
 */
package com.prilarex.cards.app.gamechooser;

import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.common.collect.Lists;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.android.util.compat.ResourcesCompat;
import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.R;
import com.prilarex.cards.app.ClientService;
import com.prilarex.cards.app.analytics.Action;
import com.prilarex.cards.app.analytics.Category;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.auth.AuthResult;
import com.prilarex.cards.app.lobby.AbstractLobbyActivity;
import com.prilarex.cards.app.lobby.ChooseAuthenticationMethod;
import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.cards.app.lobby.GetUserIdAndPasswordFromPrefs;
import com.prilarex.cards.app.lobby.GotPlayerName;
import com.prilarex.cards.app.lobby.GotUserId;
import com.prilarex.cards.app.start.StartActivity;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.rest.api.ServerStatusDTO;
import com.prilarex.util.android.connectivity.NetworkChecker;
import com.prilarex.util.android.continuations.Context;
import com.prilarex.util.android.continuations.Continuation;
import com.prilarex.util.android.continuations.Continuations;
import com.prilarex.utils.SerializableCallback;
import com.prilarex.utils.SerializableFunction;
import com.prilarex.xml.bind.api.XmlBindException;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import static com.prilarex.util.android.continuations.Continuations.doAndThen;
import static com.prilarex.util.android.continuations.Continuations.doAndThenFinally;
import static com.prilarex.util.android.continuations.Continuations.end;
import static com.prilarex.util.android.continuations.Continuations.ifThen;
import static com.prilarex.util.android.continuations.Continuations.ifThenElse;
import static com.prilarex.util.android.continuations.Continuations.justDo;

public class GameChooserActivity extends AbstractLobbyActivity {
    /**
     * Created in onCreate and handed to both adapters, so discovered servers and games come from
     * one provider; released in onDestroy.
     */
    private P2PProvider p2pProvider;

    /**
     * True only until the first onStart has queued the Wi-Fi check and intent handling; it is
     * saved across recreation so those steps are not queued again after a rotation.
     */
    private boolean firstStart;

    /**
     * Bundle keys for saved instance state and for the continuation callback state that
     * launchJoinDialog fills and joinGame reads.
     */
    private static final String STATE_FIRST_START = "firstStart";
    private static final String ARG_SERVERURI = "serverUri";
    private static final String ARG_GAMEID = "gameId";
    private static final String ARG_GAME_TYPE = "gameType";
    private static final Logger log = Logger.getLogger(GameChooserActivity.class.getName());

    /**
     * Reads the activity's current intent and turns a search or a join link into work. For a join
     * link it suspends the continuation chain until the server status request answers.
     */
    private static final SerializableFunction<Context, Continuation> handleIntent = new SerializableFunction<Context, Continuation>() {
        private static final long serialVersionUID = 1L;

        @Override
        public Continuation apply(final Context context) {
            final GameChooserActivity env = (GameChooserActivity)context.environment;
            Continuation next = null;
            final Intent intent = env.getIntent();
            if (intent != null) {
                // A search intent only filters the game list; nothing is pushed onto the chain.
                if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                    String queryString = intent.getStringExtra(SearchManager.QUERY);
                    env.gameChooserAdapter.executeSearch(queryString);
                } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    final Uri intentUri = intent.getData();
                    if (intentUri != null) {
                        log.log(Level.INFO, "Launched with URI {0}", intentUri.toString());
                        // check the URI and invoke join game after we find out what authentication options exist.
                        String scheme;
                        // The scheme is chosen from the port alone: 8443 gives https and every
                        // other port gives http.
                        if (intentUri.getPort() == 8443) {
                            scheme = "https";
                        } else {
                            scheme = "http";
                        }
                        // A trailing slash is added so the rebuilt server URI always ends in a
                        // directory path.
                        String path = intentUri.getPath();
                        if (!path.endsWith("/"))
                            path += "/";
                        final Uri serverUri = new Uri.Builder().scheme(scheme)
                                .encodedAuthority(intentUri.getHost() + ":" + intentUri.getPort())
                                .path(path)
                                .build();
                        log.log(Level.INFO, "Navigating to {0}", serverUri.toString());

                        final UUID gameId;
                        try {
                            // A missing gameId gives a null, and UUID.fromString throws on that or
                            // on a malformed value; both cases toast, complete the chain and stop.
                            gameId = UUID.fromString(intentUri.getQueryParameter("gameId"));
                        } catch (IllegalArgumentException | NullPointerException e) {
                            new Toaster().toast(context.environment, "Unable to parse URL");
                            context.continuations.complete();
                            return null;
                        }
                        // Clearing the data means a later run of handleIntent on this same intent
                        // sees no URI and does not join twice.
                        intent.setData(null);
                        CardsApplication.getAnalytics().sendEvent(Category.RECEIVE_INVITES, Action.RECEIVE_INVITE, 1);
                        try {
                            CardsClient cardsClient = ClientService.get().createCardsClient(context.environment, serverUri);
                            // The server's status is fetched first because its auth providers
                            // decide which login options the join chain offers.
                            cardsClient.getStatus().submit(new SimpleMainThreadCallback<ServerStatusDTO>(context.environment) {
                                @Override
                                protected void completedImpl(ServerStatusDTO serverStatus) {
                                    // On success the join chain is pushed and the suspended chain
                                    // is resumed on the main thread.
                                    context.continuations.push(env.launchJoinDialog(serverUri, null, gameId, serverStatus.getAuthProviders()));
                                    context.continuations.resume();
                                }

                                @Override
                                protected void failedImpl(Throwable throwable) {
                                    // On failure nothing is pushed and the chain simply resumes,
                                    // so no join happens.
                                    super.failedImpl(throwable);
                                    context.continuations.resume();
                                }
                            });
                        } catch (ParserConfigurationException |
                                 XmlBindException e) {
                            Logger.getLogger(GameChooserActivity.class.getName()).log(Level.WARNING, "Unable to configure client", e);
                        }
                        // Suspends the chain until one of the status callbacks above resumes it.
                        context.continuations.suspend();
                    }
                }
            } else {
                // With no intent at all, any earlier search filter is removed.
                env.gameChooserAdapter.clearSearch();
            }
            return next;
        }
    };

    /**
     * The final step of every join chain; it expects the server URI, game id, game type and auth
     * result to already be in the callback state.
     */
    private static final SerializableCallback<Context> joinGame = new SerializableCallback<Context>() {
        private static final long serialVersionUID = 1L;

        @Override
        public void call(Context ctx) {
            // ok set up the game context with server and gameId.
            Bundle args = ctx.state;
            log.log(Level.INFO, "onOk, joining with {0}, {1}", new Object[]{getAuthResult(args), args.getString(ARG_GAMEID)});
            Uri destinationServer = args.getParcelable(ARG_SERVERURI);
            String gameType = args.getString(ARG_GAME_TYPE);
            final GameChooserActivity activity = (GameChooserActivity)ctx.environment;
            // The flag passed to GameContext is true only for a P2P server that is not single
            // player.
            GameContext
                    gameContext = GameContext.joinExistingGame(destinationServer, UUID.fromString(args.getString(ARG_GAMEID)),
                    isP2pOrSinglePlayer(destinationServer, activity) && !isSinglePlayer(destinationServer), gameType, getAuthResult(args));
            // The GameContext fragment is added under the tag gameContext and put on the back
            // stack, so pressing back removes it.
            FragmentTransaction transaction = ctx.environment.getFragmentManager().beginTransaction()
                    .add(gameContext, "gameContext")
                    .addToBackStack("gameContextTx");
            if (ctx.environment instanceof GameChooserActivity) {
                    ((GameChooserActivity) ctx.environment).commitTransactionEventually(transaction);
            }
        }
    };

    /**
     * Runs in the finally part of a server join chain and clears the stored game id, whether the
     * chain succeeded or not.
     */
    private static final SerializableCallback<Context> reenableJoining = new SerializableCallback<Context>() {
        private static final long serialVersionUID = 362651592426050785L;

        @Override
        public void call(Context ctx) {
            ctx.state.putString(ARG_GAMEID, null);
        }
    };

    private ServerChooserAdapter serverChooserAdapter;
    private GameChooserAdapter gameChooserAdapter;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.game_chooser, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(android.content.Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_game_chooser_search);
        SearchView searchView =
                (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        // When the search view leaves the window, the filter is cleared so the full game list
        // shows again.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                gameChooserAdapter.clearSearch();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Switches the game list into report-user mode; clicks are then handled by the adapter in that
     * mode.
     */
    public void onReportUserClicked(MenuItem item) {
        gameChooserAdapter.setReportUserMode(true);
    }

    /**
     * The server adapter is nulled after it is destroyed, so a later onStart builds a new one.
     */
    public void onDestroy() {
        p2pProvider.onDestroy();
        serverChooserAdapter.onDestroy();
        serverChooserAdapter = null;
        super.onDestroy();
    }

    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saves firstStart so a recreated activity does not repeat the first-start steps.
        state.putBoolean(STATE_FIRST_START, firstStart);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.info("onCreate");
        super.onCreate(savedInstanceState);
        // Screens narrower than the tablet threshold are locked to portrait.
        if(getResources().getConfiguration().smallestScreenWidthDp < getResources().getInteger(R.integer.tablet_shortest_width_dp)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        p2pProvider = new MDNSP2P(this);
        p2pProvider.onCreate();
        setContentView(R.layout.activity_game_chooser);
        setTitle("Games");
        getListView().setOnItemClickListener(onItemClickListener);

        // With no saved state, or no saved key, this counts as a first start.
        firstStart = savedInstanceState != null ? savedInstanceState.getBoolean(STATE_FIRST_START, true) : true;
    }

    @Override
    protected void onStart() {
        log.info("onStart");
        super.onStart();
        ListView lv = getListView();
        // Both adapters are created only once and reused across stop and start cycles.
        if (gameChooserAdapter == null) {
            gameChooserAdapter = new GameChooserAdapter(p2pProvider, lv, this, R.layout.game_chooser_list_item);
            lv.setAdapter(gameChooserAdapter);
        }

        if (serverChooserAdapter == null) {
            ListView serverChooserListView = (ListView) findViewById(R.id.server_chooser);
            serverChooserAdapter = new ServerChooserAdapter(p2pProvider, this, serverChooserListView);
            serverChooserListView.setAdapter(serverChooserAdapter);
            serverChooserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Tapping a server asks the P2P provider to connect to it.
                    ServerInfo serverInfo = serverChooserAdapter.getItem(i);
                    p2pProvider.connectToService(serverInfo);
                }
            });

        }
        if (firstStart) {
            firstStart = false;
            {
                final NetworkChecker.NetworkState networkState = NetworkChecker.newInstance().checkNetwork();
                Continuations continuations = getContinuations();
                // A warning page about mobile data is shown when mobile data is connected;
                // otherwise a page saying Wi-Fi is needed is shown. This is used when the Wi-Fi
                // check fails.
                continuations.getCallbackState().putString("wifiMessageUrl",
                        networkState.mobileDataConnected ? "file:///android_asset/static/mobileDataWarning.html" :
                                "file:///android_asset/static/wifiNeededToJoin.html");
                // If the Wi-Fi check passes, nothing more happens; otherwise the message is shown
                // and the chain ends. The intent handler is pushed after it.
                continuations.push(ifThenElse(checkWifiIsEnabled,
                        null, showWifiMessageAndEnd));
                continuations.push(justDo(handleIntent));
            }
        }
        gameChooserAdapter.onStart();
        serverChooserAdapter.onStart();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // When this activity is the task root, any menu selection goes back to StartActivity and
        // closes this screen, because there is no parent task to return to.
        if (isTaskRoot()) {
            Intent returnIntent = new Intent(this, StartActivity.class);
            startActivity(returnIntent);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        log.info("onNewIntent");
        // setIntent is needed because handleIntent reads getIntent(), which would otherwise still
        // return the old intent.
        setIntent(intent);
        getContinuations().push(justDo(handleIntent));
    }

    @Override
    protected void onStop() {
        log.info("onStop");
        serverChooserAdapter.onStop();
        gameChooserAdapter.onStop();
        // The HTTP cache is flushed each time the activity stops.
        CardsApplication.flushHttpCache();
        super.onStop();
    }

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = parent.getItemAtPosition(position);
            if (item instanceof HostedGameInfo) {
                final HostedGameInfo hostedGame = (HostedGameInfo) item;
                // Don't respond to a click if there is a join already in progress.
                if (getGameContext() == null || getGameContext().getGameId() == null) {
                    Continuation continuation = launchJoinDialog(hostedGame.serverUri, hostedGame.fqInstanceName,  hostedGame.hostedGame.getId(),
                            hostedGame.serverStatus.getAuthProviders());
                    // The game type is stored after launchJoinDialog has filled the state, and
                    // before resume, so joinGame can read it.
                    getContinuations().getCallbackState().putString(ARG_GAME_TYPE, hostedGame.hostedGame.getGameType());
                    getContinuations().push(continuation);
                    getContinuations().resume();
                }
            }
        }
    };

    /**
     * Writes the join target into the shared callback state and builds the chain for the kind of
     * server. Single player uses saved credentials. P2P asks for an auth method and a name. A
     * remote server adds checks that a user id and a name were obtained, and always runs
     * reenableJoining at the end.
     */
    private Continuation launchJoinDialog(Uri serverUri, String fqInstanceName, UUID gameId, List<String> authProviders) {
        Continuation continuation;
        Bundle state = getContinuations().getCallbackState();
        state.putParcelable(ARG_SERVERURI, serverUri);
        state.putString(ARG_GAMEID, gameId.toString());
        // The auth providers are copied into an ArrayList because a Bundle stores only that list
        // type.
        state.putStringArrayList("authProviders", Lists.newArrayList(authProviders));
        state.putString("fqInstanceName", fqInstanceName);

        // needAvatarPic is set for both the P2P and the single-player paths.
        if (isP2pOrSinglePlayer(serverUri)) {
            state.putBoolean("needAvatarPic", true);
            if (isSinglePlayer(serverUri)) {
                // The single-player path fixes the name to "P2P Player" and skips the auth and
                // name steps.
                AuthResult authResult = getAuthResult(state);
                authResult.name = "P2P Player";
                state.putSerializable("authResult", authResult);
                continuation = doAndThen(new GetUserIdAndPasswordFromPrefs(), justDo(joinGame));
            } else {
                continuation = doAndThen(new ChooseAuthenticationMethod(), doAndThen(getPlayerName, justDo(joinGame)));
            }
        } else {
            // Each ifThen stops the chain when its check fails, so joinGame runs only when a user
            // id and then a player name were obtained.
            Continuation badRequestRecoveryContinuation = doAndThen(new ChooseAuthenticationMethod(),
                    ifThen(new GotUserId(),
                            doAndThen(getPlayerName,
                                    ifThen(new GotPlayerName(),
                                            doAndThen(joinGame, end())))));
            // doAndThenFinally makes reenableJoining run after the recovery chain however that
            // chain exits.
            continuation = justDo(doAndThenFinally(badRequestRecoveryContinuation, justDo(reenableJoining)));
        }
        return continuation;
    }

    void updateGroupOwnerIcon(boolean isGO) {
        ImageView goImageView = (ImageView)findViewById(R.id.game_chooser_group_owner_icon);
        // The wifitx icon is shown when this device is group owner, and the wifi icon otherwise.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), isGO ? R.drawable.wifitx : R.drawable.wifi, getTheme());
        // A LightingColorFilter with white for both multiply and add leaves each channel at c
        // times 1 plus 255, which clamps to 255, so every visible pixel turns white.
        drawable.setColorFilter(new LightingColorFilter(Color.WHITE, Color.WHITE));
        goImageView.setImageDrawable(drawable);
        ((Animatable)drawable).start();
    }
}
