package com.prilarex.cards.app.lobby;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.common.base.Strings;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.android.util.fragments.DeferredFragmentOperations;
import com.prilarex.android.util.fragments.FragmentHost;
import com.prilarex.android.util.fragments.Fragments;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.auth.AuthResult;
import com.prilarex.cards.app.auth.ClientAuthProvider;
import com.prilarex.cards.app.joining.WaitForJoinersActivity;
import com.prilarex.cards.app.serverbrowser.IPScanServiceFinder;
import com.prilarex.cards.app.util.WebViews;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.util.android.MessageDialogFragment;
import com.prilarex.util.android.connectivity.NetworkChecker;
import com.prilarex.util.android.continuations.Context;
import com.prilarex.util.android.continuations.Continuation;
import com.prilarex.util.android.continuations.Continuations;
import com.prilarex.util.android.continuations.SerializablePredicate;
import com.prilarex.utils.SerializableCallback;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.prilarex.util.android.continuations.Continuations.justDo;

/**
 * Base of the lobby screens. It runs their continuation chains, which are kept across recreation
 * and resumed whenever the activity resumes, and takes the results of the sign-in, the name dialog
 * and the wifi message into the chain's state. When the GameContext that a chain added has joined
 * its game, the game is handed on to WaitForJoinersActivity, and the game it returns is launched.
 */
public abstract class AbstractLobbyActivity extends AppCompatActivity implements GameContextListener, FragmentHost,
        ClientAuthProvider.AuthProviderListener, ChooseNameDialogFragment.ChooseNameDialogListener {
    private static final Logger log = Logger.getLogger(AbstractLobbyActivity.class.getName());
    static final String STATE_AUTH_RESULT = "authResult";
    private static final String STATE_CONTINUATIONS = "continuations";
    private static final String STATE_NAME_DIALOG_CLOSED = "nameDialogClosed";
    private static final String STATE_WIFI_MESSAGE_CLOSED = "wifiMessageClosed";
    private static final String STATE_WIFI_MESSAGE_URL = "wifiMessageUrl";
    private static final String STATE_CHECK_WIFI_MESSAGE_PREF = "checkWifiMessagePref";
    private static final String STATE_FQ_INSTANCE_NAME = "fqInstanceName";
    private static final String FRAGMENT_CHOOSE_NAME = "chooseNameDialog";
    private static final String FRAGMENT_WIFI_MESSAGE = "wifiMessageDialog";
    private static final String FRAGMENT_GAME_CONTEXT = "gameContext";
    private static final String BACK_STACK_GAME_CONTEXT = "gameContextTx";
    private static final int REQUEST_CODE_WAIT_FOR_JOINERS = 3001;
    /**
     * Messages of the day already shown in this process, so each is shown once.
     */
    private static final Set<String> shownMessagesOfTheDay = new HashSet<>();

    private Continuations continuations;
    private GameContext gameContext;
    private final DeferredFragmentOperations fragmentOperations = new DeferredFragmentOperations(this);

    /**
     * Fills in the player name when it is missing: from the name saved in the preferences, or else
     * from the name dialog, whose answer the chain waits for.
     */
    protected static final SerializableCallback<Context> getPlayerName = new GetPlayerName();

    /**
     * True when other devices can reach this one: it is on a wifi network or is a wifi hotspot,
     * or the check is turned off in the debug preferences.
     */
    protected static final SerializablePredicate<Context> checkWifiIsEnabled = new CheckWifiIsEnabled();

    /**
     * Shows the page at "wifiMessageUrl" and goes on with the chain once it is closed.
     */
    protected static final Continuation showWifiMessageAndContinue = justDo(new ShowWifiMessage(true));

    /**
     * Shows the page at "wifiMessageUrl" without waiting for it, so the chain ends here.
     */
    protected static final Continuation showWifiMessageAndEnd = justDo(new ShowWifiMessage(false));

    /**
     * The sign-in result kept in a chain's state, or an empty one when there is none yet.
     */
    public static AuthResult getAuthResult(Bundle state) {
        AuthResult authResult = (AuthResult) state.getSerializable(STATE_AUTH_RESULT);
        return authResult == null ? new AuthResult() : authResult;
    }

    /**
     * True for the game server running on this device.
     */
    public static boolean isSinglePlayer(Uri serverUri) {
        return GameContext.isLocalConnection(serverUri);
    }

    /**
     * True for every server but the internet server: the one on this device and those of other
     * devices on the local network.
     */
    public static boolean isP2pOrSinglePlayer(Uri serverUri, android.content.Context context) {
        URL remoteServerUrl = IPScanServiceFinder.remoteServerURL(context);
        return remoteServerUrl == null || !remoteServerUrl.getHost().equalsIgnoreCase(serverUri.getHost());
    }

    protected boolean isP2pOrSinglePlayer(Uri serverUri) {
        return isP2pOrSinglePlayer(serverUri, this);
    }

    public Continuations getContinuations() {
        return continuations;
    }

    public GameContext getGameContext() {
        return gameContext;
    }

    /**
     * The list of the layout with the id android.R.id.list.
     */
    protected ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        continuations = new Continuations(this);
        if (savedInstanceState != null) {
            continuations.restoreState(savedInstanceState.getBundle(STATE_CONTINUATIONS));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragmentOperations.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        continuations.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fragmentOperations.onSaveInstanceState();
        Bundle continuationsState = new Bundle();
        continuations.saveState(continuationsState);
        outState.putBundle(STATE_CONTINUATIONS, continuationsState);
    }

    @Override
    public void commitTransactionEventually(FragmentTransaction transaction) {
        fragmentOperations.commitTransactionEventually(transaction);
    }

    @Override
    public void popBackStackEventually(String name, int flags) {
        fragmentOperations.popBackStackEventually(name, flags);
    }

    @Override
    public void onAuthResult(AuthResult result) {
        continuations.getCallbackState().putSerializable(STATE_AUTH_RESULT, result == null ? new AuthResult() : result);
        continuations.resume();
    }

    @Override
    public void onOk(Bundle data) {
        continuations.getCallbackState().putSerializable(STATE_AUTH_RESULT, data.getSerializable(STATE_AUTH_RESULT));
    }

    /**
     * Called after onOk, or alone when the dialog was cancelled. A dialog closed only to be made
     * again for the new configuration is still open.
     */
    @Override
    public void onDismiss() {
        onDialogClosed(STATE_NAME_DIALOG_CLOSED);
    }

    void onWifiMessageClosed() {
        onDialogClosed(STATE_WIFI_MESSAGE_CLOSED);
    }

    /** Sets the dialog's flag and lets the waiting continuation go on. */
    private void onDialogClosed(String flag) {
        if (!isChangingConfigurations()) {
            continuations.getCallbackState().putBoolean(flag, true);
            continuations.resume();
        }
    }

    /**
     * Shows the server's message of the day, if it has one that this process has not shown yet.
     */
    public void showMessageOfTheDay(CardsClient client) {
        client.getMessageOfTheDay().submit(new SimpleMainThreadCallback<String>(this) {
            @Override
            protected void completedImpl(String message) {
                if (!Strings.isNullOrEmpty(message) && !fragmentOperations.isStateSaved() && !isFinishing()
                        && shownMessagesOfTheDay.add(message)) {
                    MessageDialogFragment.showHtmlMessageDialog(getFragmentManager(), message);
                }
            }

            @Override
            protected void failedImpl(Throwable throwable) {
                // A server without a message of the day answers with an error.
                log.log(Level.FINE, "No message of the day", throwable);
            }
        });
    }

    @Override
    public void onAttached(GameContext context) {
        gameContext = context;
        context.doAfterStarted(new GameContext.StartStopAdapter() {
            @Override
            public void onFailure(Throwable t) {
                removeGameContext();
            }
        });
    }

    @Override
    public void onDetached(GameContext context) {
        if (gameContext == context) {
            gameContext = null;
        }
        Fragment wanger = getFragmentManager().findFragmentByTag(WangerFragment.FRAGMENT_TAG);
        if (wanger != null) {
            commitTransactionEventually(getFragmentManager().beginTransaction().remove(wanger));
        }
    }

    /**
     * The game has been joined: it is handed on to WaitForJoinersActivity, which opens its own
     * connection to it, so the one here is closed.
     */
    @Override
    public void onGameJoined(boolean rejoin, Throwable error) {
        GameContext context = gameContext;
        if (error == null && context != null && context.getGameId() != null) {
            Uri.Builder gameUri = context.getServerUri().buildUpon()
                    .appendQueryParameter(WaitForJoinersActivity.PARAM_GAMEID, context.getGameId().toString())
                    .appendQueryParameter(WaitForJoinersActivity.PARAM_IS_GAME_HOST, Boolean.toString(context.isGameHost()))
                    .appendQueryParameter(WaitForJoinersActivity.PARAM_IS_P2P, Boolean.toString(context.isP2P()));
            if (context.getGameType() != null) {
                gameUri.appendQueryParameter(WaitForJoinersActivity.PARAM_GAME_TYPE, context.getGameType());
            }
            Intent intent = new Intent(this, WaitForJoinersActivity.class)
                    .setData(gameUri.build())
                    .putExtra(WaitForJoinersActivity.EXTRA_AUTH_RESULT, context.getAuthResult())
                    .putExtra(WaitForJoinersActivity.EXTRA_FQ_INSTANCE_NAME,
                            continuations.getCallbackState().getString(STATE_FQ_INSTANCE_NAME));
            startActivityForResult(intent, REQUEST_CODE_WAIT_FOR_JOINERS);
        }
        removeGameContext();
    }

    @Override
    public void onGameStarted() {
    }

    @Override
    public void onGameFinished() {
    }

    @Override
    public void onKicked() {
    }

    /**
     * WaitForJoinersActivity answers with the intent of the started game.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WAIT_FOR_JOINERS) {
            if (resultCode == RESULT_OK && data != null) {
                startActivity(data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A GameContext added on the back stack, as GameChooserActivity adds it, is popped off it.
     */
    private void removeGameContext() {
        if (Fragments.isInBackStack(getFragmentManager(), BACK_STACK_GAME_CONTEXT)) {
            popBackStackEventually(BACK_STACK_GAME_CONTEXT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            Fragment context = getFragmentManager().findFragmentByTag(FRAGMENT_GAME_CONTEXT);
            if (context != null) {
                commitTransactionEventually(getFragmentManager().beginTransaction().remove(context));
            }
        }
    }

    private static class GetPlayerName implements SerializableCallback<Context> {
        private static final long serialVersionUID = 1L;

        @Override
        public void call(Context context) {
            AuthResult authResult = getAuthResult(context.state);
            if (Strings.isNullOrEmpty(authResult.name)) {
                String savedName = Prefs.getPlayerName(PreferenceManager.getDefaultSharedPreferences(context.environment));
                if (!Strings.isNullOrEmpty(savedName)) {
                    authResult.name = savedName;
                    context.state.putSerializable(STATE_AUTH_RESULT, authResult);
                } else {
                    context.state.remove(STATE_NAME_DIALOG_CLOSED);
                    Bundle args = new Bundle();
                    args.putSerializable(STATE_AUTH_RESULT, authResult);
                    FragmentTransaction transaction = context.environment.getFragmentManager().beginTransaction()
                            .add(ChooseNameDialogFragment.newInstance(args), FRAGMENT_CHOOSE_NAME);
                    ((FragmentHost) context.environment).commitTransactionEventually(transaction);
                    context.continuations.suspendAndThenResumeIf(new StateFlagSet(STATE_NAME_DIALOG_CLOSED));
                }
            }
        }
    }

    private static class CheckWifiIsEnabled implements SerializablePredicate<Context> {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean apply(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.environment);
            if (prefs.getBoolean(Prefs.PREF_DEBUG_DISABLE_WIFI_CHECK, false)) {
                return true;
            }
            NetworkChecker.NetworkState networkState = NetworkChecker.newInstance().checkNetwork();
            return networkState.wifiConnected || networkState.isWifiHotspot;
        }
    }

    /**
     * With "checkWifiMessagePref" set in the state, the page is shown only until the player has
     * seen this version of it.
     */
    private static class ShowWifiMessage implements SerializableCallback<Context> {
        private static final long serialVersionUID = 1L;
        private final boolean waitUntilClosed;

        ShowWifiMessage(boolean waitUntilClosed) {
            this.waitUntilClosed = waitUntilClosed;
        }

        @Override
        public void call(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.environment);
            if (context.state.getBoolean(STATE_CHECK_WIFI_MESSAGE_PREF, false)) {
                if (!Prefs.shouldShowWifiMessageVersion(prefs)) {
                    return;
                }
                Prefs.didShowWifiMessage(prefs);
            }
            context.state.remove(STATE_WIFI_MESSAGE_CLOSED);
            FragmentTransaction transaction = context.environment.getFragmentManager().beginTransaction()
                    .add(WifiMessageDialogFragment.newInstance(context.state.getString(STATE_WIFI_MESSAGE_URL), waitUntilClosed),
                            FRAGMENT_WIFI_MESSAGE);
            ((FragmentHost) context.environment).commitTransactionEventually(transaction);
            if (waitUntilClosed) {
                context.continuations.suspendAndThenResumeIf(new StateFlagSet(STATE_WIFI_MESSAGE_CLOSED));
            }
        }
    }

    private static class StateFlagSet implements SerializablePredicate<Context> {
        private static final long serialVersionUID = 1L;
        private final String key;

        StateFlagSet(String key) {
            this.key = key;
        }

        @Override
        public boolean apply(Context context) {
            return context.state.getBoolean(key, false);
        }
    }

    /**
     * Shows a page of the app's assets, and tells the lobby when it is closed if the lobby waits
     * for that.
     */
    public static class WifiMessageDialogFragment extends DialogFragment {
        private static final String ARG_URL = "url";
        private static final String ARG_NOTIFY_CLOSED = "notifyClosed";

        static WifiMessageDialogFragment newInstance(String url, boolean notifyClosed) {
            WifiMessageDialogFragment fragment = new WifiMessageDialogFragment();
            Bundle args = new Bundle();
            args.putString(ARG_URL, url);
            args.putBoolean(ARG_NOTIFY_CLOSED, notifyClosed);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            WebView webView = new WebView(builder.getContext());
            WebViews.configureWebViewForDialog(webView);
            String url = getArguments().getString(ARG_URL);
            if (url != null) {
                webView.loadUrl(url);
            }
            return builder.setView(webView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (getArguments().getBoolean(ARG_NOTIFY_CLOSED) && getActivity() instanceof AbstractLobbyActivity) {
                ((AbstractLobbyActivity) getActivity()).onWifiMessageClosed();
            }
        }
    }
}
