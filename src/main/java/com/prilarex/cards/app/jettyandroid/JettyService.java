/*
 * Hosts the embedded Jetty card-game server as an Android service, moving it through
 * JettyServiceState objects and keeping the service alive by holding the start IDs that
 * onStartCommand receives. start() posts to the handler, and startServer then does one of three
 * things: enters a StartingState, stops and restarts with a new configuration, or reports an
 * immediate start. Jetty lifecycle callbacks are reposted to an event bus that runs through a
 * main-thread executor. Clients register JettyServiceListener objects through handler messages.
 * Card-server game events re-check mDNS advertising and release the start IDs of games that are
 * gone, and a periodic reaper stops the server once no listener and no hosted game remains.
 */
package com.prilarex.cards.app.jettyandroid;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.collect.Maps;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.server.CardServer;
import com.prilarex.cards.server.HostedGame;
import com.prilarex.cards.server.SavedGameInfo;
import com.prilarex.cards.server.decks.DeckProvider;
import com.prilarex.cards.websocket.api.GameListChangedMessage;
import com.prilarex.cards.websocket.api.HostedGameChangedMessage;
import com.prilarex.util.android.Bundles;
import com.prilarex.util.android.MainThreadExecutor;
import com.prilarex.util.android.p2p.ServiceHandle;
import com.prilarex.util.android.p2p.mdns.MDNSPeerManagerServiceBinder;
import com.prilarex.util.android.p2p.mdns.MDNSPeerService;
import com.prilarex.utils.Callback;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.component.LifeCycle;

/**
 * Implements LifeCycle.Listener so the Jetty Server can report starting, started, failure,
 * stopping and stopped to this service.
 */
public class JettyService extends Service implements LifeCycle.Listener {
    /**
     * Intents with these two actions must carry the game's UUID under EXTRA_GAME_ID;
     * onStartCommand maps that UUID to the intent's start ID until checkPeerManager sees the game
     * is no longer hosted.
     */
    public static final String ACTION_CREATED_GAME = "com.prilarex.cards.jettyservice.createdGame";
    public static final String ACTION_RESTORED_GAME = "com.prilarex.cards.jettyservice.restoredGame";
    static final String ACTION_SERVER_RUNNING = "com.prilarex.cards.jettyservice.serverRunning";
    static final String ACTION_SERVER_STOPPING = "com.prilarex.cards.jettyservice.serverStopping";
    public static final String APP_NAME = "_dorvolia";
    public static final String PROTOCOL = "_tcp";
    /**
     * Joined with a dot, this is the service type passed to the mDNS peer manager when the server
     * is advertised.
     */
    public static final String SERVICE_TYPE = APP_NAME + "." + PROTOCOL;
    /**
     * Key of the single text record published with the mDNS registration, whose value is the port
     * as a decimal string.
     */
    public static final String RECORD_KEY_PORT = "port";
    public final static String EXTRA_GAME_ID = "gameId";

    /**
     * Result of isP2p(Bundle). DONT_CARE means the configuration bundle said nothing about
     * peer-to-peer.
     */
    enum P2PRequest {
        LOOPBACK_ONLY,
        P2P,
        DONT_CARE
    }

    /**
     * Boolean entry in a start configuration bundle, read by isP2p(Bundle).
     */
    public final static String BUNDLE_KEY_P2P = "isP2pOrSinglePlayer";

    public final static String BUNDLE_KEY_PORT = "port";
    public static final int DEFAULT_PORT = 8080;
    public static final String INTENT_EXTRA_BUNDLE = "bundle";

    private enum ServerState {
        NOT_STARTED,
        STARTING,
        RUNNING,
        STOPPING,
        STOPPED
    }

    public final static Logger log = Logger.getLogger(JettyService.class.getName());

    private boolean isP2p=false;
    /**
     * Handle of the current mDNS registration, or null when the server is not advertised. The null
     * checks before registering and unregistering rely on it to avoid doing either twice.
     */
    private ServiceHandle mdnsHandle;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it stays null until the
     * bind started by bindPeerManager completes.
     */
    private MDNSPeerManagerServiceBinder mdnsManager;

    /**
     * Message codes that JettyHandler switches on; each must be distinct.
     */
    private final static int MSG_ADD_LISTENER = 1;
    private final static int MSG_REMOVE_LISTENER = 2;
    private final static int MSG_ON_JETTY_STARTED = 3;
    private static final int MSG_ON_START_FAILED = 4;
    private static final int MSG_ON_SAVE_GAME_LOADED = 5;
    private static final int MSG_POLL_SERVICE_REAP = 6;
    private static final int MSG_ON_JETTY_STOPPED = 7;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private EventBus eventBus;
    private Server theServer;
    // stores the start ID of each created game, used for keeping the service alive. See startService documentation.
    private final Map<UUID, Integer> gameToStartIds = Maps.newLinkedHashMap();
    /**
     * Start IDs received but not yet completed, in arrival order; completeStartId compares against
     * the last entry.
     */
    private List<Integer> startIds = new ArrayList<>();
    private final static int NOTIFICATION_ID_SAVE_IN_PROGRESS = 1;
    /**
     * One minute between reaper polls.
     */
    private static final int SERVICE_REAP_INTERVAL_MS = 60000;
    /**
     * The most recently received start id
     */
    private int mostRecentStartId;
    /**
     * Start IDs already completed whose stopSelf was held back because an earlier ID was still
     * open.
     */
    private final List<Integer> finishedStartIds = new ArrayList<>();
    /**
     * Start IDs of the ACTION_SERVER_RUNNING and ACTION_SERVER_STOPPING intents; stop and
     * stopAllOutstandingServiceRequests set them to -1 once released.
     */
    private int runningStartId, stoppingStartId;

    /**
     * Volatile because restoreSavedGames writes it on a Jetty pool thread while other threads may
     * read it.
     */
    private volatile SavedGameInfo savedGame;

    private static final String SAVE_GAME_FILENAME = "savedGames";

    /**
     * Copy-on-write so a state listener can add or remove listeners, itself included, while
     * setState is notifying.
     */
    private final List<JettyServiceStateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Current server state; null until the first setState, which startServer treats like
     * StoppedState.
     */
    private JettyServiceState state;

    /**
     * A missing or unreadable file, or an IOException from the count, is logged and yields false.
     * The stream is closed in the finally block even when counting throws.
     */
    public static boolean isSavedGamePresent(File cacheDir) {
        File saveGameFile = new File(cacheDir, SAVE_GAME_FILENAME);
        try {
            FileInputStream fis = new FileInputStream(saveGameFile);
            try {
                return CardServer.getSaveGameCount(fis) > 0;
            } finally {
                fis.close();
            }
        } catch (IOException e) {
            log.log(Level.INFO, "IOException checking saved game {0}", e.getMessage());
        }
        return false;
    }

    /**
     * Example: a null bundle or one without the key gives DONT_CARE, the key set to true gives
     * P2P, and the key set to false gives LOOPBACK_ONLY.
     */
    static P2PRequest isP2p(Bundle bundle) {
        return bundle != null && bundle.containsKey(JettyService.BUNDLE_KEY_P2P) ? (bundle.getBoolean(JettyService.BUNDLE_KEY_P2P, false) ? P2PRequest.P2P : P2PRequest.LOOPBACK_ONLY) : P2PRequest.DONT_CARE;
    }

    /**
     * Turns the three DLC broadcasts into a DecksChangedEvent on the card server's event bus.
     * Nothing happens when no CardServer is registered in ServiceRegistry or it has no bus, and
     * other actions are ignored.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.prilarex.cards.app.dlc.dlcAdded":
                case "com.prilarex.cards.app.dlc.dlcRemoved":
                case "com.prilarex.cards.app.dlc.dlcChanged":
                    CardServer cardServer = ServiceRegistry.get().getService(CardServer.class);
                    if (cardServer != null) {
                        EventBus eventBus = cardServer.getEventBus();
                        if (eventBus != null) {
                            eventBus.post(new DeckProvider.DecksChangedEvent());
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.prilarex.cards.app.dlc.dlcAdded");
        intentFilter.addAction("com.prilarex.cards.app.dlc.dlcRemoved");
        intentFilter.addAction("com.prilarex.cards.app.dlc.dlcChanged");
        // Registered through LocalBroadcastManager, so only broadcasts sent within this process
        // reach the receiver; onDestroy unregisters it.
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        // The handler binds to the looper of the thread running onCreate, and every later handler
        // post and message runs there.
        handler = new JettyHandler();
        log.fine("JettyService onCreate");
        super.onCreate();
        // Subscribers of this bus are invoked through MainThreadExecutor, so lifecycle events
        // posted from Jetty threads are delivered off those threads.
        eventBus = new AsyncEventBus(new MainThreadExecutor(this));
        // One-shot listener: the first time RunningState is entered it removes itself and
        // schedules the first reaper poll one interval later. handlePollServiceReap schedules each
        // later poll.
        addListener(new JettyServiceStateListener() {
            @Override
            public void onStateEntered(JettyServiceState newState) {
                if (newState instanceof RunningState) {
                    removeListener(this);

                    handler.sendMessageDelayed(handler.obtainMessage(MSG_POLL_SERVICE_REAP, JettyService.this), SERVICE_REAP_INTERVAL_MS);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        log.info("onDestroy()");
        broadcastManager.unregisterReceiver(broadcastReceiver);
        unbindPeerManager();
        // Drops every pending message and runnable, reaper polls included. The replacement Handler
        // keeps later post and sendMessage calls from failing, but its handleMessage does nothing,
        // so JettyServiceListeners are no longer called.
        this.handler.removeCallbacksAndMessages(null);
        this.handler = new Handler();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start ID is recorded so completeStartId can order its stopSelf calls.
        startIds.add(startId);
        // TODO work out what this start ID is all about.
        log.log(Level.INFO, "Start Intent received with action {0} start ID {1}", new Object[] {intent.getAction(), startId});
        switch (intent.getAction()) {
            case ACTION_RESTORED_GAME:
            case ACTION_CREATED_GAME:
                // Locked because checkPeerManager copies and edits this map from event-bus
                // callbacks.
                synchronized (gameToStartIds) {
                    this.gameToStartIds.put((UUID) intent.getSerializableExtra(EXTRA_GAME_ID), startId);
                }
                break;
            case ACTION_SERVER_RUNNING:
                this.runningStartId = startId;
                break;
            case ACTION_SERVER_STOPPING:
                this.stoppingStartId = startId;
                break;
            default:
                break;
        }
        // The system will not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        log.info("JettyService.onBind called");
        // Each bind returns a new binder wrapping this service.
        return new JettyServiceBinder(this);
    }

    @Override
    public void onRebind(Intent intent) {
        log.info("JettyService.onRebind called");
        super.onRebind(intent);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        log.info("JettyService.onUnbind called");
        super.onUnbind(intent);
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * stopSelf(int) stops the service only when its ID is the newest start ID, so completion is
     * ordered. Example with startIds [3,5]: completing 5 leaves [3] and defers 5; completing 3
     * empties the list and calls stopSelf(5) and then stopSelf(3). Completing 3 first calls
     * stopSelf(3) right away, and the service stays alive because 5 is newer. startIds must not be
     * empty, or get(size-1) throws.
     */
    private void completeStartId(int startId) {
        log.log(Level.INFO, "Completing command with start id {0}", startId);
        boolean expectToCompleteStartId = startId == startIds.get(startIds.size()-1);
        startIds.remove(Integer.valueOf(startId));
        if (!expectToCompleteStartId) {
            stopSelf(startId);
        } else if (startIds.isEmpty()) {
            for (Integer startId2: finishedStartIds) {
                stopSelf(startId2);
            }
            finishedStartIds.clear();
            stopSelf(startId);
        } else {
            finishedStartIds.add(startId);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        log.log(Level.INFO, "JettyService.onTrimMemory {0}", level);
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        log.info("JettyService.onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void lifeCycleStarting(LifeCycle lc) {
        // Each Jetty lifecycle event is reposted with the LifeCycle itself as the event object.
        getEventBus().post(lc);
    }

    @Override
    public void lifeCycleStarted(LifeCycle lc) {
        getEventBus().post(lc);
   }

    @Override
    public void lifeCycleFailure(LifeCycle lc, Throwable thrwbl) {
        // FailedState is entered before the event is posted, so a waiting StartNotifier can report
        // the throwable through MSG_ON_START_FAILED.
        setState(new FailedState(this, thrwbl));
        getEventBus().post(lc);
    }

    @Override
    public void lifeCycleStopping(LifeCycle lc) {
        getEventBus().post(lc);
        // On the handler thread, this unregisters from the card server's bus, swallowing the
        // IllegalArgumentException Guava throws when the object is not registered. It then
        // withdraws any mDNS registration.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    CardServer.get(
                            getClassLoader())
                            .getEventBus().unregister(JettyService.this);
                } catch (IllegalArgumentException ignored) {
                }
                if (mdnsManager != null && mdnsHandle != null) {
                    mdnsManager.unregisterService(mdnsHandle);
                    mdnsHandle = null;
                }
            }
        });
    }

    @Override
    public void lifeCycleStopped(LifeCycle lc) {
        getEventBus().post(lc);
        // StoppedState is entered on the handler thread, and startServer's restart listener waits
        // for it before starting again.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setState(new StoppedState(JettyService.this));
           }
        });
    }

    /**
     * Both card-server events funnel into checkPeerManager. lifeCycleStopping removes this service
     * from that bus.
     */
    @Subscribe
    public void onGameListChanged(GameListChangedMessage message) {
        checkPeerManager();
    }

    @Subscribe
    public void onHostedGameChanged(HostedGameChangedMessage message) {
        checkPeerManager();
    }

    /**
     * The old state is exited only when a different object replaces it, so setting the same
     * instance again calls enter without exit. Listeners run after enter, over an array snapshot,
     * so a listener added during the loop is not called for this state.
     */
    void setState(JettyServiceState newState) {
        JettyServiceState oldState = this.state;
        if (oldState != null && newState != oldState) {
            this.state.exit();
        }
        this.state = newState;
        log.log(Level.INFO, "Entering server state {0}", this.state.getClass().getSimpleName());
        newState.enter();
        for (JettyServiceStateListener l: listeners.toArray(new JettyServiceStateListener[listeners.size()])) {
            l.onStateEntered(newState);
        }
    }

    /**
     * Null listeners are ignored. This overload is for state listeners and changes the list
     * directly on the calling thread.
     */
    void addListener(JettyServiceStateListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    void removeListener(JettyServiceStateListener l) {
        listeners.remove(l);
    }

    /**
     * BIND_AUTO_CREATE creates MDNSPeerService if it is not running; mdnsManager is set only when
     * the connection callback arrives later.
     */
    void bindPeerManager() {
        bindService(new Intent(this, MDNSPeerService.class), mdnsServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only after the connection has delivered a manager.
     */
    void unbindPeerManager() {
        if (mdnsManager != null) {
            unbindService(mdnsServiceConnection);
        }
    }

    EventBus getEventBus() {
        return eventBus;
    }

    Server getServer() {
       return theServer;
    }

    void setServer(Server server) {
        this.theServer = server;
    }

    void setIsP2P(boolean b) {
        this.isP2p = b;
    }

    /**
     * Goes through the handler so JettyHandler's list is changed only on the handler thread, after
     * any messages already queued.
     */
    void addListener(JettyServiceListener listener) {
        handler.sendMessage(handler.obtainMessage(MSG_ADD_LISTENER, listener));
    }

    void removeListener(JettyServiceListener listener) {
        handler.sendMessage(handler.obtainMessage(MSG_REMOVE_LISTENER, listener));
    }

    /**
     * Returns early unless the game exists, can be saved and is STARTED. Otherwise the service
     * runs in the foreground with a notification while CardServer writes the save file, and the
     * completion callback logs any IOException and leaves the foreground either way.
     */
    void onSaveState(UUID gameId) {
        log.info("onSaveState called.");
        HostedGame hostedGame = CardServer.get(
                getClassLoader())
                .getHostedGame(gameId);
        if (hostedGame == null || !hostedGame.getGame().canSave() || hostedGame.getState() != HostedGameDTO.State.STARTED) {
            log.fine("onSaveState finished.");
            return;
        }

        File dataDir = CardsApplication.get().getSaveGameDir();
        final File saveFile = new File(dataDir, SAVE_GAME_FILENAME);
        final Notification savingNotification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setContentTitle(getResources().getString(R.string.jetty_service_save_notification_title))
                .setContentText(getResources().getString(R.string.jetty_service_save_notification_text))
                .build();

        // Foreground status keeps the process at a high priority for the length of the save.
        startForeground(
                NOTIFICATION_ID_SAVE_IN_PROGRESS,
                savingNotification);
        Callback<IOException> onComplete = new Callback<IOException>() {
            @Override
            public void call(IOException e) {
                if (e != null) {
                    try {
                        throw e;
                    } catch (IOException ignored) {
                        log.log(Level.SEVERE, "Unable to save output filestream.");
                    }
                }
                stopForeground(true);
            }
        };
        CardServer.get(
                getClassLoader())
                .saveActiveGame(saveFile, gameId, onComplete);
        log.fine("onSaveState finished.");
    }

    /**
     * Deletes the save file under getCacheDir. A failed delete, including a missing file, is only
     * logged, and savedGame is cleared regardless.
     */
    void onClearSaveState() {
        File saveFile = new File(getCacheDir(), SAVE_GAME_FILENAME);
        boolean delete = saveFile.delete();
        if (!delete) {
            log.log(Level.WARNING, "Unable to delete saved game.");
        }
        this.savedGame = null;
    }

    /**
     * Posting to the handler runs startServer on the same thread as state changes from the
     * handler, so start requests are handled in order.
     */
    void start(final Bundle configuration) {
        log.log(Level.INFO, "Starting server with configuration={0}", Bundles.dump(configuration));

        handler.post(new Runnable() {
            @Override
            public void run() {
                startServer(configuration);
                log.log(Level.FINE, "starting");
            }
        });
    }
    /**
     * Releases runningStartId once and marks it -1, so repeated calls do nothing.
     */
    void stop() {
        // TODO which start ID?
        if (runningStartId != -1) {
            completeStartId(runningStartId);
            runningStartId = -1;
        }
    }

    /**
     * Example: with no state or a StoppedState, a StartingState is entered with its flag true.
     * With a state whose config does not satisfy the new arguments, the server is stopped and then
     * started with the flag false. With a config that satisfies them, listeners get onStarted
     * straight away.
     */
    private void startServer(final Bundle args) {
        if (state == null || state instanceof StoppedState) {
            addListener(new StartNotifier());
            setState(new StartingState(this, args, true));
        } else if (!new ServerConfiguration(args).satisfiedBy(state.getConfig())) {
            log.log(Level.INFO, "restarting to set p2p = {0}", isP2p(args));
            // stop server, restart with new preferences
            addListener(
                    new JettyServiceStateListener() {
                        @Override
                        public void onStateEntered(JettyServiceState newState) {
                            if (newState instanceof RunningState) {
                                setState(new StoppingState(JettyService.this, state.getConfig()));
                            } else if (newState instanceof StoppedState) {
                                removeListener(this);
                                addListener(new StartNotifier());
                                setState(new StartingState(JettyService.this, args, false));
                            }
                        }
                    });
            // Only a running server is stopped now; any other state waits for the listener above.
            if (state instanceof RunningState) {
                setState(new StoppingState(this, state.getConfig()));
            }
        } else {
            this.handler.sendMessage(handler.obtainMessage(MSG_ON_JETTY_STARTED));
        }
    }

    /**
     * One-shot listener that turns the first RunningState or FailedState into a handler message,
     * carrying the error of a FailedState as msg.obj, and removes itself.
     */
    private class StartNotifier implements JettyServiceStateListener {
        @Override
        public void onStateEntered(JettyServiceState newState) {
            if (newState instanceof RunningState) {
                removeListener(this);
                handler.sendMessage(handler.obtainMessage(MSG_ON_JETTY_STARTED));
            } else if (newState instanceof FailedState) {
                removeListener(this);
                handler.sendMessage(handler.obtainMessage(MSG_ON_START_FAILED, ((FailedState)newState).error));
            }
        }
    }

    /**
     * True once the peer manager is bound, whether or not a registration exists.
     */
    boolean isRegisteredForMDNS() {
        return mdnsManager != null;
    }

    /**
     * Requires mdnsManager to be non-null. The instance name comes from the default shared
     * preferences.
     */
    void registerForMDNS(int port) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(JettyService.this);
        String instanceName = com.prilarex.cards.app.Prefs.getServiceInstanceName(prefs);
        mdnsHandle = mdnsManager.registerService(instanceName, JettyService.SERVICE_TYPE, textRecords(port), port);
    }

    /**
     * Example: port 8080 gives a single entry, port mapped to "8080".
     */
    private Map<String, String> textRecords(int port) {
        HashMap<String, String> records = Maps.newHashMap();
        records.put(RECORD_KEY_PORT, String.valueOf(port));
        return records;
    }

    /**
     * Requires theServer to be set. The file is read on Jetty's thread pool, and the result,
     * possibly null, reaches listeners through MSG_ON_SAVE_GAME_LOADED on the handler thread.
     */
    void loadSavedGame() {
        theServer.getThreadPool().dispatch(
                new Runnable() {
                    @Override
                    public void run() {
                        SavedGameInfo save = restoreSavedGames();
                        handler.sendMessage(handler.obtainMessage(MSG_ON_SAVE_GAME_LOADED, save));
                    }
                });
    }

    /**
     * Returns the restored game and also stores it in savedGame. A missing file returns null. Any
     * other IOException deletes the file, so an unreadable save is not tried again, and returns
     * null.
     */
    SavedGameInfo restoreSavedGames() {
        log.info("Restoring saved games");
        File saveGameFile = new File(CardsApplication.get().getSaveGameDir(), SAVE_GAME_FILENAME);
        try {
            InputStream fis = new FileInputStream(saveGameFile);
            try {
                BufferedInputStream bis = new BufferedInputStream(fis);
                try {
                    this.savedGame = CardServer.get(
                            getClassLoader())
                            .restoreActiveGame(fis);
                    return savedGame;
                } finally {
                    try {
                        bis.close();
                        fis.close();
                    } catch (IOException e) {
                        log.warning("Unable to close file input stream while restoring save game");
                    }
                }
            } catch (FileNotFoundException e) {
                log.log(Level.INFO, "No saved game found.");
            } catch (IOException e) {
                log.log(Level.SEVERE, "Unable to restore saved games file", e);
                boolean delete = saveGameFile.delete();
                if (!delete) {
                    log.log(Level.WARNING, "Unable to delete unloadable saved game file");
                }
            }
        } catch (FileNotFoundException e) {
            log.log(Level.INFO, "No saved game found.");
        }
        log.fine("Restoring saved games completed.");
        this.savedGame = null;
        return savedGame;
    }

    /**
     * Finds games that hold a start ID but are no longer hosted, and checks whether any hosted
     * game is WAITING or PAUSED. Example: map {A:4, B:6} with only B hosted and waiting leaves
     * {B:6}, releases start ID 4 and keeps the server advertised.
     */
    private void checkPeerManager() {
        boolean hasWaitingGame = false;
        List<Integer> startIdsToStop;
        Map<UUID, Integer> gamesToStop;
        // Copies under the lock so the card server can be queried without holding it.
        synchronized (gameToStartIds) {
            gamesToStop = Maps.newLinkedHashMap(gameToStartIds);
        }
        for (HostedGame game: CardServer.get(
                getClassLoader())
                .getAllHostedGames()) {
            if (game.getState() == HostedGameDTO.State.WAITING || game.getState() == HostedGameDTO.State.PAUSED) {
                hasWaitingGame = true;
            }
            gamesToStop.remove(game.getId());
        }
        startIdsToStop = new ArrayList<>();
        synchronized (gameToStartIds) {
            // Removing by key set leaves any game added to the map since the copy in place.
            gameToStartIds.keySet().removeAll(gamesToStop.keySet());
            startIdsToStop.addAll(gamesToStop.values());
        }
        // Final copy so the runnable can capture it.
        final boolean hasWaitingGame2 = hasWaitingGame;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (hasWaitingGame2) {
                    // The port comes from the current state's configuration; a null config skips
                    // registration.
                    ServerConfiguration config = state.getConfig();
                    if (config != null) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(JettyService.this);
                        String name = com.prilarex.cards.app.Prefs.getServiceInstanceName(prefs);
                        if (mdnsManager != null && mdnsHandle == null) {
                            mdnsHandle = mdnsManager.registerService(name, SERVICE_TYPE, textRecords(config.port), config.port);
                        }
                    }

                } else if (mdnsManager != null && mdnsHandle != null) {
                    mdnsManager.unregisterService(mdnsHandle);
                    mdnsHandle = null;
                }
                // Release the start IDs of games that are no longer hosted.
                for (int id: startIdsToStop) {
                    completeStartId(id);
                }
                log.log(Level.INFO, "Stopped {0} ids, {1} pending, {2} remaining", new Object[]{startIdsToStop.size(), finishedStartIds.size(), gameToStartIds.size()});
            }
        });
    }

    /**
     * Warns when games or the running command are still open, but releases stoppingStartId
     * regardless.
     */
    void stopAllOutstandingServiceRequests() {
        synchronized (gameToStartIds) {
            if (!gameToStartIds.isEmpty()) {
                log.log(Level.WARNING, "WARNING - stopping before all games have finished.");
            }
            if (runningStartId != -1) {
                log.log(Level.WARNING, "WARNING - stopping while running command still active.");
            }
            completeStartId(stoppingStartId);
            stoppingStartId = -1;
        }
    }

    /**
     * hasListeners reflects JettyHandler's list. Any listener means poll again in a minute. No
     * listener and no hosted game notifies onStopped and, when a server exists, enters
     * StoppingState, and no further poll is scheduled. Hosted games without listeners also poll
     * again.
     */
    private void handlePollServiceReap(boolean hasListeners) {
        if (hasListeners) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_POLL_SERVICE_REAP, this), SERVICE_REAP_INTERVAL_MS);
        } else if (!CardServer.get(getClassLoader()).getAllHostedGames().iterator().hasNext()) {
            log.fine("Reaper shutting down service");
            this.handler.sendMessage(this.handler.obtainMessage(
                    MSG_ON_JETTY_STOPPED));
            if (theServer!= null) {
                setState(new StoppingState(this, state.getConfig()));
            }
        } else {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_POLL_SERVICE_REAP, this), SERVICE_REAP_INTERVAL_MS);
        }
    }

    /**
     * Posting the binder on the event bus lets subscribers learn that the peer manager is
     * connected.
     */
    private final ServiceConnection mdnsServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder ibinder) {
            JettyService.log.fine("Jetty connected to MDNS Service.");
            mdnsManager = (MDNSPeerManagerServiceBinder) ibinder;
            getEventBus().post(ibinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            log.fine("Jetty disconnected from MDNS Service");
            mdnsManager = null;
        }
    };

    /**
     * Static, so it holds no reference to the service; the service arrives in msg.obj for reap
     * polls. Its listener list is touched only on the handler thread, so a plain ArrayList is
     * used. A listener that calls removeListener from a callback only queues a message, so the
     * list is not changed during these loops.
     */
    private static class JettyHandler extends Handler {
        private final List<JettyServiceListener> serviceListeners = new ArrayList<>();
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ADD_LISTENER:
                    // Null listeners are dropped.
                    if (msg.obj != null) {
                        serviceListeners.add((JettyServiceListener) msg.obj);
                    }
                    break;
                case MSG_REMOVE_LISTENER:
                    serviceListeners.remove((JettyServiceListener) msg.obj);
                    break;
                case MSG_ON_JETTY_STARTED:
                    for (JettyServiceListener listener: serviceListeners) {
                        listener.onStarted();
                    }
                    break;
                case MSG_ON_START_FAILED:
                    for (JettyServiceListener listener: serviceListeners) {
                        listener.onStartFailed((Throwable) msg.obj);
                    }
                    break;
                case MSG_ON_SAVE_GAME_LOADED:
                    for (JettyServiceListener listener: serviceListeners) {
                        listener.onSavedGameLoaded((SavedGameInfo) msg.obj);
                    }
                    break;
                case MSG_POLL_SERVICE_REAP:
                    ((JettyService) msg.obj).handlePollServiceReap(!serviceListeners.isEmpty());
                    break;
                case MSG_ON_JETTY_STOPPED:
                    for (JettyServiceListener listener: serviceListeners) {
                        listener.onStopped();
                    }
                    break;
            }
        }
    }
}
