package com.prilarex.cards.app.start;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.android.util.fragments.DeferredFragmentOperations;
import com.prilarex.android.util.fragments.FragmentHost;
import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.R;
import com.prilarex.cards.api.SkuFeature;
import com.prilarex.cards.app.ClientService;
import com.prilarex.cards.app.PermissionsDelegator;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.about.AboutFragment;
import com.prilarex.cards.app.achievementsui.AchievementsFragment;
import com.prilarex.cards.app.activation.ActivationService;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.auth.AuthResult;
import com.prilarex.cards.app.auth.ClientAuthenticationFragment;
import com.prilarex.cards.app.gamechooser.GameChooserActivity;
import com.prilarex.cards.app.gameplay.GamePlayActivity;
import com.prilarex.cards.app.gametypechooser.GameTypeChooserActivity;
import com.prilarex.cards.app.iap.IAPActivity;
import com.prilarex.cards.app.iap.IAPBrowserActivity;
import com.prilarex.cards.app.jettyandroid.JettyService;
import com.prilarex.cards.app.jettyandroid.JettyServiceAdapter;
import com.prilarex.cards.app.jettyandroid.JettyServiceBinder;
import com.prilarex.cards.app.mods.ModsActivity;
import com.prilarex.cards.app.privacy.PrivacyActivity;
import com.prilarex.cards.app.serverbrowser.IPScanServiceFinder;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.server.SavedGameInfo;
import com.prilarex.cards.server.iap.ServerIAPService;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * The launcher. It leads to the game type chooser, to start a game, and to the game chooser, to
 * join one, and shows the settings, the achievements and the about page beside its nav drawer,
 * which also lists the recent games to go back to. On start it has the licence checked, shows what
 * is new in this version and asks once about anonymous usage statistics.
 */
public class StartActivity extends AppCompatActivity implements StartDrawerAdapter.Controller,
        WhatsNewDialogFragment.WhatsNewFragmentController, AchievementsFragment.FragmentController,
        PermissionsDelegator, FragmentHost {
    private static final Logger log = Logger.getLogger(StartActivity.class.getName());
    private static final String FRAGMENT_DRAWER = "startDrawer";
    private static final String FRAGMENT_SECTION = "startSection";
    private static final String FRAGMENT_WHATS_NEW = "whatsNew";
    private static final String BACK_STACK_SECTION = "startSection";
    /**
     * The about item follows settings and achievements, when the drawer has it.
     */
    private static final int SELECTION_ABOUT = StartDrawerAdapter.SELECTION_ACHIEVEMENTS + 1;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View homeView;
    private View sectionContainer;
    private StartDrawerAdapter drawerAdapter;
    private int selection = StartDrawerAdapter.SELECTION_NONE;
    private AchievementsFragment achievementsFragment;
    private AlertDialog privacyDialog;
    private SavedGameConnection savedGameConnection;
    private final DeferredFragmentOperations fragmentOperations = new DeferredFragmentOperations(this);
    private final Set<PermissionsDelegate> permissionsDelegates = new HashSet<>();
    private final Toaster toaster = new Toaster();

    /**
     * Takes the sign-in result for a recent game, which travels with the game's intent.
     */
    private final BroadcastReceiver authResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AuthResult authResult = (AuthResult) intent.getSerializableExtra(ClientAuthenticationFragment.EXTRA_AUTH_RESULT);
            Intent gameIntent = intent.getParcelableExtra(ClientAuthenticationFragment.EXTRA_USER_DATA);
            if (gameIntent != null) {
                // The game can only be taken up again by the account that played it.
                if (authResult != null && authResult.isSuccessful()
                        && Objects.equal(authResult.authRealmId, GamePlayActivity.authRealmId(gameIntent))) {
                    launchGame(gameIntent, authResult);
                } else {
                    toaster.toast(StartActivity.this, R.string.start_recent_game_sign_in_failed);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As the other screens, phones are kept in portrait.
        if (getResources().getConfiguration().smallestScreenWidthDp < getResources().getInteger(R.integer.tablet_shortest_width_dp)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_start);
        drawerLayout = (DrawerLayout) findViewById(R.id.start_drawer_layout);
        homeView = findViewById(R.id.start_home);
        sectionContainer = findViewById(R.id.start_section_container);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.start_drawer_open, R.string.start_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        if (achievementsFragment != null) {
            drawerLayout.addDrawerListener(achievementsFragment);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        findViewById(R.id.start_new_game_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartActivity.this, GameTypeChooserActivity.class));
            }
        });
        findViewById(R.id.start_join_game_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartActivity.this, GameChooserActivity.class));
            }
        });

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.findFragmentByTag(FRAGMENT_DRAWER) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.start_drawer_container, new StartDrawerFragment(), FRAGMENT_DRAWER)
                    .commit();
        }
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateSection();
            }
        });
        updateSection();

        LocalBroadcastManager.getInstance(this).registerReceiver(authResultReceiver,
                new IntentFilter(ClientAuthenticationFragment.BROADCAST_ACTION_AUTH_RESULT));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CardsApplication.getAnalytics().setStatsEnabled(Prefs.getSendAnonymousUsageStats(prefs));
        if (savedInstanceState == null) {
            startService(new Intent(this, ActivationService.class).setAction(ActivationService.ACTION_ACTIVATE));
            maybeShowWhatsNew(prefs);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragmentOperations.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fragmentOperations.onSaveInstanceState();
    }

    @Override
    protected void onStop() {
        if (savedGameConnection != null) {
            savedGameConnection.unbind();
            savedGameConnection = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authResultReceiver);
        if (privacyDialog != null) {
            privacyDialog.dismiss();
            privacyDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.start_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Where the drawer has no about item, the menu has it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_start_about).setVisible(!getResources().getBoolean(R.bool.nav_drawer_about_menu_item));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_start_about) {
            showAbout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    // Sections: settings, achievements and about are shown in place of the home view, one at a
    // time, and back returns to the home view.

    @Override
    public void showSettings() {
        showSection(new SettingsFragment());
    }

    @Override
    public void showAchievements() {
        showSection(new AchievementsFragment());
    }

    @Override
    public void showAbout() {
        showSection(new AboutFragment());
    }

    private void showSection(Fragment fragment) {
        drawerLayout.closeDrawer(GravityCompat.START);
        FragmentManager fragmentManager = getFragmentManager();
        popBackStackEventually(BACK_STACK_SECTION, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        commitTransactionEventually(fragmentManager.beginTransaction()
                .replace(R.id.start_section_container, fragment, FRAGMENT_SECTION)
                .addToBackStack(BACK_STACK_SECTION));
    }

    /**
     * Shows the home view or the section, with the section's title and drawer item selected.
     */
    private void updateSection() {
        Fragment section = getFragmentManager().findFragmentByTag(FRAGMENT_SECTION);
        int titleId;
        if (section instanceof SettingsFragment) {
            selection = StartDrawerAdapter.SELECTION_SETTINGS;
            titleId = R.string.action_settings;
        } else if (section instanceof AchievementsFragment) {
            selection = StartDrawerAdapter.SELECTION_ACHIEVEMENTS;
            titleId = R.string.action_trophycabinet;
        } else if (section instanceof AboutFragment) {
            selection = getResources().getBoolean(R.bool.nav_drawer_about_menu_item) ? SELECTION_ABOUT : StartDrawerAdapter.SELECTION_NONE;
            titleId = R.string.action_about;
        } else {
            selection = StartDrawerAdapter.SELECTION_NONE;
            titleId = R.string.app_name;
        }
        setTitle(titleId);
        homeView.setVisibility(section == null ? View.VISIBLE : View.GONE);
        sectionContainer.setVisibility(section == null ? View.GONE : View.VISIBLE);
        if (drawerAdapter != null) {
            drawerAdapter.setSelection(selection);
        }
    }

    @Override
    public void showMods() {
        drawerLayout.closeDrawer(GravityCompat.START);
        startActivity(new Intent(this, ModsActivity.class));
    }

    /** Offers the SKU that enables mods, from the internet server. */
    @Override
    public void showPurchaseModsDialog() {
        IAPActivity.showDialog(this, ServerIAPService.SKU_PREMIUM,
                Uri.parse(Prefs.getDefaultRemoteServerAppRootURI(PreferenceManager.getDefaultSharedPreferences(this)).toString()));
    }

    @Override
    public void showPurchases() {
        startActivity(new Intent(this, IAPBrowserActivity.class));
    }

    @Override
    public void onAttach(StartDrawerAdapter adapter) {
        drawerAdapter = adapter;
        adapter.setSelection(selection);
        new ModsLockCheck(adapter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keeps the mods entry locked unless a purchase that the in-app purchase service knows of
     * enables mods. The service blocks, so it is asked off the main thread.
     */
    private static class ModsLockCheck extends AsyncTask<Void, Void, Boolean> {
        private final StartDrawerAdapter adapter;

        ModsLockCheck(StartDrawerAdapter adapter) {
            this.adapter = adapter;
            adapter.setModsLocked(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ServerIAPService iapService = ServiceRegistry.get().getService(ServerIAPService.class);
            for (String skuId : iapService.getPurchasedSkuIds(null)) {
                if (iapService.getEnabledFeatures(skuId).contains(SkuFeature.MODS)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean locked) {
            adapter.setModsLocked(locked);
        }
    }

    @Override
    public void onDetach(StartDrawerAdapter adapter) {
        if (drawerAdapter == adapter) {
            drawerAdapter = null;
        }
    }

    // Recent games

    /**
     * Asks the server of each recent game played elsewhere whether the game is still there, and
     * drops those that have finished or are gone. Games of this device are left, as its server
     * may not be running.
     */
    @Override
    public void refreshRecentGames(List<RecentGameListItem> recentGames) {
        for (RecentGameListItem item : ImmutableList.copyOf(recentGames)) {
            if (item.intent != null && !item.locallyHosted) {
                checkRecentGame(item.intent);
            }
        }
    }

    private void checkRecentGame(Intent gameIntent) {
        final UUID gameId = GamePlayActivity.gameId(gameIntent);
        Uri serverUri = gameIntent.getData().buildUpon().clearQuery().build();
        final CardsClient client;
        try {
            client = ClientService.get().createCardsClient(this, serverUri);
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to create a client for " + serverUri, e);
            return;
        }
        client.getHostedGame(gameId).submit(new SimpleMainThreadCallback<HostedGameDTO>(this) {
            @Override
            protected void completedImpl(HostedGameDTO hostedGame) {
                client.close();
                if (hostedGame.getState() == HostedGameDTO.State.FINISHED) {
                    expireRecentGame(gameId);
                }
            }

            @Override
            protected void failedImpl(Throwable throwable) {
                client.close();
                if (throwable instanceof WebApplicationException
                        && ((WebApplicationException) throwable).getResponse().getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                    expireRecentGame(gameId);
                } else {
                    log.log(Level.INFO, "Unable to check recent game " + gameId, throwable);
                }
            }
        });
    }

    @Override
    public void deleteRecentGame(RecentGameListItem item) {
        expireRecentGame(item.getId());
    }

    /**
     * Forgets the game, as a recent game and as the recovery save, and tells the drawer.
     */
    private void expireRecentGame(UUID gameId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Prefs.removeRecentGame(prefs, gameId);
        String recoveryIntent = prefs.getString(Prefs.PREF_RECOVERY_INTENT, "");
        if (!Strings.isNullOrEmpty(recoveryIntent)) {
            try {
                if (gameId.equals(GamePlayActivity.gameId(Intent.parseUri(recoveryIntent, 0)))) {
                    prefs.edit().remove(Prefs.PREF_RECOVERY_INTENT).apply();
                }
            } catch (URISyntaxException e) {
                log.log(Level.WARNING, "Unable to parse recovery URI", e);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(StartDrawerAdapter.BROADCAST_SAVE_EXPIRED).putExtra(StartDrawerAdapter.EXTRA_GAME_ID, gameId));
    }

    /**
     * Takes a recent game up again. The saved single player game, which has no intent, is loaded
     * by the game server of this device. Other games are saved without their sign-in: a game
     * played with the player's own id and password is launched with them at once, and one played
     * with another account asks that account to sign in first.
     */
    @Override
    public void launchRecentGame(Intent intent) {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (intent == null) {
            if (savedGameConnection == null) {
                savedGameConnection = new SavedGameConnection();
                bindService(new Intent(this, JettyService.class), savedGameConnection, BIND_AUTO_CREATE);
            }
            return;
        }
        String authType = GamePlayActivity.authType(intent);
        if (authType == null || "anonymous".equals(authType)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            AuthResult authResult = new AuthResult();
            authResult.authType = authType;
            authResult.authRealmId = GamePlayActivity.authRealmId(intent);
            authResult.name = Prefs.getPlayerName(prefs);
            authResult.password = Prefs.getPlayerPassword(prefs);
            authResult.authorizationToken = authResult.password;
            launchGame(intent, authResult);
        } else {
            commitTransactionEventually(getFragmentManager().beginTransaction()
                    .add(ClientAuthenticationFragment.chooseAuthenticationWithBroadcastResult(false,
                            ImmutableList.of(authType), intent, true), ClientAuthenticationFragment.FRAG_TX_NAME)
                    .addToBackStack(ClientAuthenticationFragment.FRAG_TX_NAME));
        }
    }

    private void launchGame(Intent gameIntent, AuthResult authResult) {
        UUID playerId = GamePlayActivity.playerId(gameIntent);
        if (playerId != null) {
            authResult.userId = playerId.toString();
        }
        Intent intent = new Intent(gameIntent)
                .putExtra(GamePlayActivity.ARG_AUTH_RESULT, authResult)
                .putExtra(GamePlayActivity.ARG_IS_RESUME, true);
        startActivity(intent);
    }

    /**
     * Starts the game server of this device, has it load the saved game and then launches the
     * game, hosted by this device for this player alone.
     */
    private class SavedGameConnection extends JettyServiceAdapter implements ServiceConnection {
        private JettyServiceBinder binder;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (JettyServiceBinder) service;
            binder.addListener(this);
            Bundle configuration = new Bundle();
            configuration.putInt(JettyService.BUNDLE_KEY_PORT,
                    Prefs.getIntPref(PreferenceManager.getDefaultSharedPreferences(StartActivity.this), Prefs.PREF_SERVER_PORT, Prefs.DEFAULT_SERVER_PORT));
            binder.start(configuration);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }

        @Override
        public void onStarted() {
            if (binder != null) {
                binder.loadSavedGame();
            }
        }

        @Override
        public void onStartFailed(Throwable t) {
            toaster.toast(StartActivity.this, R.string.start_unable_to_start_game_server);
        }

        @Override
        public void onSavedGameLoaded(SavedGameInfo savedGame) {
            if (binder != null) {
                binder.removeListener(this);
            }
            if (savedGame == null) {
                toaster.toast(StartActivity.this, R.string.start_no_saved_game);
                return;
            }
            Uri gameUri = IPScanServiceFinder.getLocalServerUri().buildUpon()
                    .appendQueryParameter(GamePlayActivity.ARG_GAME_ID, savedGame.gameId.toString())
                    .appendQueryParameter(GamePlayActivity.ARG_IS_GAME_HOST, Boolean.toString(true))
                    .appendQueryParameter(GamePlayActivity.ARG_IS_P2P, Boolean.toString(false))
                    .build();
            AuthResult authResult = new AuthResult();
            authResult.userId = savedGame.playerId.toString();
            authResult.password = savedGame.password;
            authResult.authorizationToken = savedGame.password;
            authResult.name = Prefs.getPlayerName(PreferenceManager.getDefaultSharedPreferences(StartActivity.this));
            startActivity(new Intent(StartActivity.this, GamePlayActivity.class)
                    .setData(gameUri)
                    .putExtra(GamePlayActivity.ARG_AUTH_RESULT, authResult)
                    .putExtra(GamePlayActivity.ARG_IS_RESUME, true));
        }

        /**
         * Unbinds only once the game has been launched and bound the server itself.
         */
        void unbind() {
            if (binder != null) {
                binder.removeListener(this);
            }
            unbindService(this);
        }
    }

    // What's new and privacy, shown when the app starts

    /**
     * Shows the notes of the versions that the player has not seen yet, all of them on the first
     * start. The privacy question follows when they are closed.
     */
    private void maybeShowWhatsNew(SharedPreferences prefs) {
        if (Prefs.shouldShowWhatsNewMessage(prefs) != Prefs.MessageDisplayedStatus.ALREADY_DISPLAYED) {
            String message = null;
            try {
                message = Prefs.getWhatsNewMessage(prefs, this);
            } catch (IOException e) {
                log.log(Level.WARNING, "Unable to read the what's new notes", e);
            }
            if (!Strings.isNullOrEmpty(message) && !message.trim().isEmpty()) {
                WhatsNewDialogFragment dialog = new WhatsNewDialogFragment();
                Bundle args = new Bundle();
                args.putString(WhatsNewDialogFragment.ARG_MESSAGE, message);
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), FRAGMENT_WHATS_NEW);
                return;
            }
            Prefs.didShowWhatsNewMessage(prefs);
        }
        maybeShowPrivacyMessage(prefs);
    }

    /**
     * Called by the what's new dialog once it is closed; not when it is only made again for a new
     * configuration.
     */
    void onWhatsNewDialogDismissed() {
        if (!isChangingConfigurations()) {
            maybeShowPrivacyMessage(PreferenceManager.getDefaultSharedPreferences(this));
        }
    }

    @Override
    public void onAttached(WhatsNewDialogFragment whatsNewDialogFragment) {
    }

    @Override
    public void onDetached(WhatsNewDialogFragment whatsNewDialogFragment) {
    }

    /**
     * On the first start, and after the privacy terms have changed, asks whether anonymous usage
     * statistics may be sent. The answer is kept and can be changed in the settings.
     */
    private void maybeShowPrivacyMessage(final SharedPreferences prefs) {
        if (Prefs.shouldShowPrivacyMessage(prefs) == Prefs.MessageDisplayedStatus.ALREADY_DISPLAYED || isFinishing()) {
            return;
        }
        DialogInterface.OnClickListener onAnswer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean sendStats = which == DialogInterface.BUTTON_POSITIVE;
                Prefs.setSendAnonymousUsageStats(prefs, sendStats);
                CardsApplication.getAnalytics().setStatsEnabled(sendStats);
                Prefs.didShowPrivacyMessage(prefs);
            }
        };
        privacyDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.about_privacy)
                .setMessage(R.string.start_privacy_message)
                .setPositiveButton(R.string.start_privacy_allow, onAnswer)
                .setNegativeButton(R.string.start_privacy_deny, onAnswer)
                .setNeutralButton(R.string.about_privacy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(StartActivity.this, PrivacyActivity.class));
                    }
                })
                .create();
        privacyDialog.show();
    }

    // Achievements refresh their list when the drawer opens

    @Override
    public void onFragmentAttached(AchievementsFragment fragment) {
        achievementsFragment = fragment;
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(fragment);
        }
    }

    @Override
    public void onFragmentDetached(AchievementsFragment fragment) {
        if (drawerLayout != null) {
            drawerLayout.removeDrawerListener(fragment);
        }
        if (achievementsFragment == fragment) {
            achievementsFragment = null;
        }
    }

    // Permission results, for the profile picture editor

    @Override
    public void addPermissionsCallback(PermissionsDelegate delegate) {
        permissionsDelegates.add(delegate);
    }

    @Override
    public void removePermissionsCallback(PermissionsDelegate delegate) {
        permissionsDelegates.remove(delegate);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (PermissionsDelegate delegate : ImmutableList.copyOf(permissionsDelegates)) {
            delegate.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    public void commitTransactionEventually(FragmentTransaction transaction) {
        fragmentOperations.commitTransactionEventually(transaction);
    }

    @Override
    public void popBackStackEventually(String name, int flags) {
        fragmentOperations.popBackStackEventually(name, flags);
    }

    /**
     * The app's settings. Whether anonymous usage statistics are sent, and the log levels, take
     * effect at once.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_settings_dlc);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (Prefs.PREF_SEND_ANONYMOUS_USAGE_STATS.equals(key)) {
                CardsApplication.getAnalytics().setStatsEnabled(Prefs.getSendAnonymousUsageStats(prefs));
            } else if (key != null && key.endsWith("log_level")) {
                CardsApplication.get().configureLogging();
            }
        }
    }
}
