/*
 * Downloads, updates and deletes downloadable decks and card backs from the app server, one queued
 * intent at a time. Each started intent becomes a Transaction whose steps are Messages handled by
 * ServiceHandler. A step may post further steps before it closes, and the transaction ends when
 * its set of open step ids is empty. A full sync fetches the deck list, then each deck, then
 * handles deck removals, then builds the card back list and fetches each card back. Each asset is
 * fetched only if it differs from its stored entity tag, and is unzipped on a background task
 * under its asset type's write lock. Completion returns to the service as a local broadcast, which
 * ends the started intent and updates the installing state sent to listeners.
 */
package com.prilarex.cards.app.dlc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.android.util.asyncintentservice.AsyncIntentService;
import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.R;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Deck;
import com.prilarex.cards.app.ClientService;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.client.CacheableRequest;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.rest.api.CardBackAssetDTO;
import com.prilarex.cards.rest.api.DeckDTO;
import com.prilarex.cards.rest.api.StringListDTO;
import com.prilarex.cards.server.DLCAssetProvider;
import com.prilarex.cards.server.DLCAssetProviderFactory;
import com.prilarex.cards.server.HasEntityTag;
import com.prilarex.cards.server.decks.AbstractDeckProvider;
import com.prilarex.cards.server.decks.DeckProvider;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.serviceregistry.ServiceRegistry;
import com.prilarex.xml.bind.api.XmlBindException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.Response;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Work arrives through the base class's onHandleIntent and intentCompleted hooks. An intent counts
 * as handled only when its completion broadcast arrives, not when onHandleIntent returns.
 */
public class DLCSyncService extends AsyncIntentService {
    /**
     * Smallest usable space the DLC folder must have before a download is written, in bytes as
     * File.getUsableSpace reports it: 20,000,000 bytes.
     */
    private static final long MIN_FREE_SPACE = 20000000L;
    /**
     * Last installing state broadcast to listeners; setInstalling only sends
     * BROADCAST_ACTION_DLC_INSTALLING when this value changes.
     */
    private boolean installing;
    private final IBinder boundService = new DLCSyncServiceBinder();

    /**
     * Tells receivers of added, changed and removed broadcasts what kind of asset the named one
     * is; the value is ASSET_TYPE_DECK or ASSET_TYPE_CARD_BACK.
     */
    public static final String EXTRA_ASSET_TYPE = "assetType";
    public static final int ASSET_TYPE_DECK = 0;
    public static final int ASSET_TYPE_CARD_BACK = 1;

    public static final String EXTRA_ASSET_NAME = "assetName";
    public static final String EXTRA_SESSION_ID = "sessionId";
    public static final String EXTRA_SESSION_TOKEN = "sessionToken";
    /**
     * The public actions start work from outside. The private sync and card back actions are built
     * here as later steps of a chain, and installDeck also uses ACTION_SYNC_DECK.
     */
    public static final String ACTION_SYNC_DLC = "com.prilarex.cards.app.dlc.syncDLC";
    private static final String ACTION_SYNC_DECK = "com.prilarex.cards.app.dlc.syncDeck";
    public static final String ACTION_REMOVE_DECK = "com.prilarex.cards.app.dlc.removeDeck";
    private static final String ACTION_SYNC_CARDBACKS = "com.prilarex.cards.app.dlc.syncCardBacks";
    private static final String ACTION_SYNC_CARDBACK = "com.prilarex.cards.app.dlc.syncCardBack";
    private static final String ACTION_REMOVE_CARDBACK = "com.prilarex.cards.app.dlc.removeCardBack";
    public static final String ACTION_INSTALL_DECK = "com.prilarex.cards.app.dlc.installDeck";
    public static final String BROADCAST_ACTION_DLC_REMOVED = "com.prilarex.cards.app.dlc.dlcRemoved";
    public static final String BROADCAST_ACTION_DLC_INSTALLING = "com.prilarex.cards.app.dlc.dlcInstalling";
    public static final String BROADCAST_ACTION_DLC_CHANGED = "com.prilarex.cards.app.dlc.dlcChanged";
    public static final String BROADCAST_ACTION_DLC_ADDED = "com.prilarex.cards.app.dlc.dlcAdded";
    /**
     * Sent by ServiceHandler when a transaction's last step closes; opCompletedListener turns it
     * into intentCompleted for the stored start id.
     */
    private static final String BROADCAST_ACTION_INTENT_COMPLETE = "com.prilarex.cards.app.dlc.intentComplete";
    public static final String EXTRA_IS_INSTALLING = "isInstalling";
    private static final String EXTRA_TOTAL_ASSETS = "totalAssets";
    /**
     * Names still to delete. They come from installed decks missing from the server list or from
     * assets the server answered with 403, and steps drop the head as they go.
     */
    private static final String EXTRA_ASSETS_TO_REMOVE = "assetsToRemove";

    /**
     * Created in onCreate, where Handler takes the looper of the calling thread; all transaction
     * state lives inside it.
     */
    protected ServiceHandler mainLoopHandler;

    /**
     * Run after a deck is unzipped or deleted, while the deck write lock is still held, so
     * DLCDeckProviderImpl is told that decks changed.
     */
    private static final Runnable deckNotifier = new Runnable() {
        @Override
        public void run() {
            DLCDeckProviderImpl.notifyChange();
        }
    };

    private static final Runnable cardBackNotifier = new Runnable() {
        @Override
        public void run() {
            // currently we don't force a reload of card backs automatically
        }
    };
    /**
     * Holds which broadcast, added or changed, downloadData sends once an asset is written.
     * syncDeck and syncCardBack set it from whether the asset is already installed.
     */
    private static final String EXTRA_DLC_BROADCAST_ACTION = "broadcastAction";
    /**
     * Lets syncDeck fetch a deck that has no local metadata. Without it such decks are skipped, so
     * a plain sync only refreshes decks that are already installed.
     */
    private static final String EXTRA_FORCE_INSTALL = "forceInstall";
    /**
     * Queue of asset names: the head is the one the current step works on, and postNextMessage
     * drops it before posting the next step.
     */
    private static final String EXTRA_ASSET_NAMES = "assetNames";
    private static final String EXTRA_SKU_FEATURES = "skuFeatures";
    private static final String EXTRA_START_ID = "startId";

    public DLCSyncService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler must exist before the receiver is registered, because the receiver is
        // reached through the handler's broadcastManager.
        mainLoopHandler = new ServiceHandler();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION_INTENT_COMPLETE);
        mainLoopHandler.broadcastManager.registerReceiver(opCompletedListener, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Unregisters through the same manager used in onCreate, before the handler closes its
        // cached clients.
        mainLoopHandler.broadcastManager.unregisterReceiver(opCompletedListener);
        mainLoopHandler.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return boundService;
    }

    /**
     * Broadcasts only on a real change, so the repeated true set by onHandleIntent while work is
     * running produces a single broadcast.
     */
    private void setInstalling(boolean newValue) {
        if (newValue != installing) {
            installing = newValue;
            Intent intent = new Intent(BROADCAST_ACTION_DLC_INSTALLING)
                    .putExtra(EXTRA_IS_INSTALLING, newValue);
            Logger.getLogger(DLCSyncService.class.getName()).log(Level.FINE,
                    "Broadcasting intent {0} with is_installing = {1}",
                    new Object[] {intent.getAction(), newValue});
            mainLoopHandler.broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent, int startId) {
        Logger.getLogger(DLCSyncService.class.getName()).log(Level.FINE, "Starting transaction intent {0} with Id {1}",
                new Object[] {intent.getAction(), startId});
        // nextOp must run before addTransaction: it sets firstMessage, and addTransaction drops
        // any transaction whose firstMessage is null. The new transaction starts at once if none
        // is running; otherwise it waits in the queue.
        Transaction tx = new Transaction(startId);
        tx.nextOp(mainLoopHandler, intent);
        mainLoopHandler.addTransaction(tx);
        setInstalling(true);
    }

    @Override
    protected void intentCompleted(int startId) {
        Logger.getLogger(DLCSyncService.class.getName()).log(Level.FINE, "Completed intent {0}", startId);
        // By the time this broadcast arrives, opCompleted has already moved currentTransaction to
        // the next queued one. Installing therefore stays true while work remains and turns false
        // once the queue is empty.
        setInstalling(mainLoopHandler.currentTransaction != null);
        super.intentCompleted(startId);
    }

    /**
     * Lets bound clients ask whether the service is busy. It answers from the base class's
     * isHandlingIntent, not from the installing field.
     */
    private class DLCSyncServiceBinder extends Binder implements IDLCSyncService {
        @Override
        public boolean isInstalling() {
            return isHandlingIntent();
        }
    }

    /**
     * Runs every step on its looper. It holds the one active transaction, the waiting ones, and
     * server clients cached per session. Being static, it reaches the service only through the
     * completion broadcast.
     */
    private static class ServiceHandler extends Handler {

        private final Queue<Transaction> pendingTransactions = new LinkedList<>();
        private Transaction currentTransaction;
        private final Map<String, CardsClient> clients = new HashMap<>();
        private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(CardsApplication.getContext());
        private final DLCAssetProvider<? extends CardBackAssetDTO> cardBackAssetProvider;
        private final DeckProvider deckProvider;

        /**
         * Takes the card back provider registered under "/cardbacks" and the first DeckProvider
         * that ServiceLoader finds; the iterator throws NoSuchElementException when none is found.
         */
        public ServiceHandler() {
            cardBackAssetProvider = ServiceRegistry.get().getService(DLCAssetProviderFactory.class).getProvider("/cardbacks");
            ServiceLoader<DeckProvider> loader = ServiceLoader.load(DeckProvider.class, CardsApplication.get().getClassLoader());
            deckProvider = loader.iterator().next();
        }

        private Resources getResources() {
            return CardsApplication.get().getResources();
        }

        private Context getContext() {
            return CardsApplication.get();
        }

        /**
         * Closing is posted rather than done now, so it runs after messages already queued on this
         * handler. The cache is cleared, so getClient would build new clients.
         */
        void destroy() {
            post(new Runnable() {
                @Override
                public void run() {
                    for (CardsClient client : clients.values()) {
                        client.close();
                    }
                    clients.clear();
                }
            });
        }

        /**
         * Only one transaction runs at a time. A later one waits in FIFO order until opCompleted
         * empties the current one's step set.
         */
        void addTransaction(Transaction tx) {
            if (tx.firstMessage != null) {
                if (currentTransaction == null) {
                    currentTransaction = tx;
                    sendMessage(tx.firstMessage);
                } else {
                    pendingTransactions.add(tx);
                }
            }
        }

        /**
         * Called once per step, from the step's own handler, callback or background task. A step
         * that posts follow-ups must call nextOp before this, or the set would empty and end the
         * transaction early. When the set does empty, the next waiting transaction starts and the
         * finished one's start id is broadcast.
         */
        private void opCompleted(int opId) {
            currentTransaction.opCompleted(broadcastManager, opId);
            if (currentTransaction.currentOps.isEmpty()) {
                // transaction has completed
                Transaction completedTx = currentTransaction;
                currentTransaction = pendingTransactions.poll();
                broadcastManager.sendBroadcast(new Intent(BROADCAST_ACTION_INTENT_COMPLETE)
                                .putExtra(EXTRA_START_ID, completedTx.startId));
                if (currentTransaction != null) {
                    sendMessage(currentTransaction.firstMessage);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Message.what is the start id and arg1 the step id, as set by Transaction.nextOp;
            // messages whose obj is not an Intent are ignored.
            if (msg.obj instanceof  Intent) {
                Intent intent = (Intent) msg.obj;
                int opId = msg.arg1;
                Logger.getLogger(DLCSyncService.class.getName()).log(Level.INFO,
                        "Handling message for startId = {0}, opId = {1}, action = {2}",
                        new Object[] {msg.what, opId, intent.getAction()});
                try {
                    // Each branch must end in exactly one opCompleted for opId, either directly or
                    // through a callback or background task.
                    switch(intent.getAction()) {
                        case ACTION_SYNC_DLC:
                            syncDLCHandler(opId, intent.getData());
                            break;
                        case ACTION_SYNC_DECK:
                            syncDeck(opId, intent);
                            break;
                        case ACTION_SYNC_CARDBACKS:
                            syncCardBacks(opId, intent);
                            break;
                        case ACTION_SYNC_CARDBACK:
                            syncCardBack(opId, intent);
                            break;
                        case ACTION_REMOVE_CARDBACK:
                            removeCardBack(opId, intent);
                            break;
                        case ACTION_REMOVE_DECK:
                            removeDeck(opId, intent);
                            break;
                        case ACTION_INSTALL_DECK:
                            installDeck(opId, intent);
                            break;
                    }
                } catch(ParserConfigurationException
                        |XmlBindException e) {
                    toastMessage("Unable to sync DLC:" + e.getMessage());
                    opCompleted(msg.arg1);
                }
            }
        }

        /**
         * Advances a sync chain. With names left, it drops the head and posts the same action
         * again. For decks, once names run out it works through the removal list the same way,
         * then moves on to the card back list. Example: names [A, B] with removals [C] give steps
         * for A, then B, then the removal of C, then SYNC_CARDBACKS. For card backs nothing
         * follows the removal list, which ends the chain.
         */
        private void postNextMessage(int opId, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_SYNC_DECK: {
                    ArrayList<String> deckNames = intent.getStringArrayListExtra(EXTRA_ASSET_NAMES);
                    ArrayList<String> decksToRemove = intent.getStringArrayListExtra(EXTRA_ASSETS_TO_REMOVE);
                    if (!deckNames.isEmpty()) {
                        // Drops the head just handled; a copy of the intent carries the shortened
                        // list into the next step.
                        deckNames.remove(0);
                        Message newMessage = currentTransaction.nextOp(this, new Intent(intent)
                                .putStringArrayListExtra(EXTRA_ASSET_NAMES, deckNames));
                        sendMessage(newMessage);
                    } else if (decksToRemove != null && !decksToRemove.isEmpty()) {
                        decksToRemove.remove(0);
                        Message newMessage = currentTransaction.nextOp(this, new Intent(intent)
                        .putStringArrayListExtra(EXTRA_ASSETS_TO_REMOVE, decksToRemove));
                        sendMessage(newMessage);
                    } else {
                        // Deck phase done: the same session and server root carry on to building
                        // the card back list.
                        Message newMessage = currentTransaction.nextOp(this, new Intent(intent)
                        .setAction(ACTION_SYNC_CARDBACKS));
                        sendMessage(newMessage);
                    }
                    break;
                }
                case ACTION_SYNC_CARDBACK: {
                    ArrayList<String> assetNames = intent.getStringArrayListExtra(EXTRA_ASSET_NAMES);
                    ArrayList<String> assetNamesToRemove = intent.getStringArrayListExtra(EXTRA_ASSETS_TO_REMOVE);
                    if (!assetNames.isEmpty()) {
                        assetNames.remove(0);
                        sendMessage(currentTransaction.nextOp(this, new Intent(intent)
                                .putStringArrayListExtra(EXTRA_ASSET_NAMES, assetNames)));
                    } else if (assetNamesToRemove != null && !assetNamesToRemove.isEmpty()) {
                        assetNamesToRemove.remove(0);
                        sendMessage(currentTransaction.nextOp(this, new Intent(intent)
                                .putStringArrayListExtra(EXTRA_ASSETS_TO_REMOVE, assetNamesToRemove)));
                    }
                }
            }
            // Closed last, after any follow-up step has been added to the open set.
            opCompleted(opId);
        }

        /**
         * Decides which card backs to fetch: every one already installed, plus each server card
         * back whose SKU feature matches a feature held by an installed deck, minus built-in ones.
         * Example: installed back X, an installed deck with feature f, and server backs Y (f) and
         * Z (g) give [X, Y].
         */
        private void syncCardBacks(final int opId, final Intent intent) throws ParserConfigurationException, XmlBindException {
            CardsClient client = getClient(intent.getStringExtra(EXTRA_SESSION_ID),
                    intent.getStringExtra(EXTRA_SESSION_TOKEN),
                    intent.getData());
            client.getCardBacks().submit(new SimpleMainThreadCallback<List<CardBackAssetDTO>>(getContext()) {
                @Override
                protected void completedImpl(List<CardBackAssetDTO> assets) {
                    Set<String> installedFeatures = new HashSet<>();
                    for (Deck<Card> deck : deckProvider.getAvailableDecks(AbstractDeckProvider.VERSION_CURRENT)) {
                        DeckProvider.DeckMetadata metadata = deckProvider.getMetadata(deck.getName());
                        // Decks without a SKU feature grant no card backs.
                        if (!Strings.isNullOrEmpty(metadata.skuFeature)) {
                            installedFeatures.add(metadata.skuFeature);
                        }
                    }
                    // include any card backs that are already installed
                    ImmutableSet.Builder<String> installedAndAvailableBacks =
                            ImmutableSet.<String>builder().addAll(Iterables.transform(cardBackAssetProvider.getAssets(), Names.getName));
                    for (CardBackAssetDTO asset : assets) {
                        String skuFeature = asset.getSkuFeature();
                        if (skuFeature != null && installedFeatures.contains(skuFeature)) {
                            installedAndAvailableBacks.add(asset.getName());
                        }
                    }
                    // filter out builtin card backs
                    ArrayList<String> assetNamesToSync = Lists.newArrayList(Iterables.filter(installedAndAvailableBacks.build(), Predicates.not(Predicates.in(CardBackAssetDTO.BUILTIN_CARD_BACKS))));
                    Intent newIntent = new Intent(intent)
                            .setAction(ACTION_SYNC_CARDBACK)
                            .putStringArrayListExtra(EXTRA_ASSET_NAMES, assetNamesToSync)
                            .putExtra(EXTRA_TOTAL_ASSETS, assetNamesToSync.size());
                    // The SYNC_CARDBACK step is registered before this step closes, so the
                    // transaction stays open.
                    sendMessage(currentTransaction.nextOp(ServiceHandler.this, newIntent));
                    opCompleted(opId);
                }

                // A failed list request just ends this step, so the transaction finishes with no
                // card back updates.
                @Override
                protected void failedImpl(Throwable throwable) {
                    // swallow error
                    opCompleted(opId);
                }
            });
        }

        /**
         * Works on the head of the deck name list. When that list is empty, it handles one pending
         * removal instead.
         */
        private void syncDeck(final int opId, final Intent intent) throws ParserConfigurationException, XmlBindException {
            final Uri appServerRoot = intent.getData();
            String sessionId = intent.getStringExtra(EXTRA_SESSION_ID);
            String sessionToken = intent.getStringExtra(EXTRA_SESSION_TOKEN);
            final boolean forceInstall = intent.getBooleanExtra(EXTRA_FORCE_INSTALL, false);
            List<String> deckNames = intent.getStringArrayListExtra(EXTRA_ASSET_NAMES);
            final CardsClient client = getClient(sessionId, sessionToken, appServerRoot);
            if (deckNames.isEmpty()) {
                // remove any decks that are no longer available
                List<String> decksToRemove = intent.getStringArrayListExtra(EXTRA_ASSETS_TO_REMOVE);
                if (decksToRemove != null && !decksToRemove.isEmpty()) {
                    // The removal runs as its own step in this transaction; postNextMessage then
                    // drops that name and posts the next deck step.
                    sendMessage(
                            currentTransaction.nextOp(this, new Intent(getContext(), DLCSyncService.class)
                                    .setAction(ACTION_REMOVE_DECK)
                                    .putExtra(EXTRA_ASSET_NAME, decksToRemove.get(0))));
                }
                postNextMessage(opId, intent);
            } else {
                final String deckName = deckNames.get(0);
                CacheableRequest req = client.getDeck(deckName).getDeckDlc();
                DeckProvider.DeckMetadata metadata = deckProvider.getMetadata(deckName);
                // Installed deck: the server returns data only if its copy differs from the stored
                // entity tag, and the result is reported as a change.
                if (metadata != null) {
                    req.ifNoneMatch(String.valueOf(metadata.entityTag));
                    intent.putExtra(EXTRA_DLC_BROADCAST_ACTION, BROADCAST_ACTION_DLC_CHANGED)
                            .putExtra(EXTRA_ASSET_TYPE, ASSET_TYPE_DECK);
                } else if (forceInstall) {
                    intent.putExtra(EXTRA_DLC_BROADCAST_ACTION, BROADCAST_ACTION_DLC_ADDED)
                        .putExtra(EXTRA_ASSET_TYPE, ASSET_TYPE_DECK);
                } else {
                    // Not installed and not forced: the deck is skipped, so a sync never adds
                    // decks by itself.
                    postNextMessage(opId, intent);
                    return;
                }
                req.buildGet().submit(new SimpleMainThreadCallback<Response>(getContext()) {
                    @Override
                    protected void completedImpl(Response response) {
                        // 304 means the stored copy is current, so the chain moves to the next
                        // deck.
                        if (response.getStatus() == Response.Status.NOT_MODIFIED.getStatusCode()) {
                            postNextMessage(opId, intent);
                        } else if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                            File dlcFolder = CardsApplication.get().getDlcFolder();
                            File decksFolder = DLCDeckProviderImpl.getDecksFolder();
                            checkFreeSpace(opId, intent, dlcFolder, decksFolder, response, deckName,
                                    DLCDeckProviderImpl.getWriteLock(), deckNotifier);
                        } else if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
                            ArrayList<String> assetsToRemove = intent.getStringArrayListExtra(EXTRA_ASSETS_TO_REMOVE);
                            if (assetsToRemove == null) {
                                assetsToRemove = Lists.newArrayList();
                            }
                            if (!assetsToRemove.contains(deckName)) {
                                assetsToRemove.add(deckName);
                            }
                            intent.putStringArrayListExtra(EXTRA_ASSETS_TO_REMOVE, assetsToRemove);
                            postNextMessage(opId, intent);
                        } else {
                            // Any other status ends this step with no follow-up, so the chain and
                            // the transaction finish here.
                            opCompleted(opId);
                        }
                    }

                    @Override
                    protected void failedImpl(Throwable throwable) {
                        super.failedImpl(throwable);
                        opCompleted(opId);
                    }
                });
            }
        }

        /**
         * Same flow as syncDeck for the head of the card back list, except there is no force flag:
         * a card back that is not installed is always fetched and reported as added.
         */
        private void syncCardBack(final int opId, final Intent intent) throws ParserConfigurationException, XmlBindException {
            CardsClient client = getClient(intent.getStringExtra(EXTRA_SESSION_ID),
                    intent.getStringExtra(EXTRA_SESSION_TOKEN),
                    intent.getData());
            List<String> assetNames = intent.getStringArrayListExtra(EXTRA_ASSET_NAMES);
            if (assetNames.isEmpty()) {
                List<String> cardBacksToRemove = intent.getStringArrayListExtra(EXTRA_ASSETS_TO_REMOVE);
                if (cardBacksToRemove != null && !cardBacksToRemove.isEmpty()) {
                    sendMessage(currentTransaction.nextOp(this, new Intent(getContext(), DLCSyncService.class)
                            .setAction(ACTION_REMOVE_CARDBACK)
                            .putExtra(EXTRA_ASSET_NAME, cardBacksToRemove.get(0))));
                }
                postNextMessage(opId, intent);
            } else {
                final String assetNameToSync = assetNames.get(0);
                HasEntityTag asset = cardBackAssetProvider.getAsset(assetNameToSync);
                CacheableRequest request = client.getCardBack(assetNameToSync).getDlc();
                if (asset != null) {
                    request = request.ifNoneMatch("" + asset.getEntityTag());
                    intent.putExtra(EXTRA_DLC_BROADCAST_ACTION, BROADCAST_ACTION_DLC_CHANGED);
                } else {
                    intent.putExtra(EXTRA_DLC_BROADCAST_ACTION, BROADCAST_ACTION_DLC_ADDED);
                }
                intent.putExtra(EXTRA_ASSET_TYPE, ASSET_TYPE_CARD_BACK);
                request.buildGet().submit(new SimpleMainThreadCallback<Response>(getContext()) {
                    @Override
                    protected void completedImpl(Response response) {
                        if (response.getStatus() == Response.Status.NOT_MODIFIED.getStatusCode()) {
                            postNextMessage(opId, intent);
                        } else if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                            File dlcFolder = CardsApplication.get().getDlcFolder();
                            // Card backs unpack into the "cardbacks" folder under the DLC folder,
                            // the same folder removeCardBack deletes from.
                            File cardbacksFolder = new File(dlcFolder, "cardbacks");
                            checkFreeSpace(opId, intent, dlcFolder, cardbacksFolder, response,
                                    assetNameToSync, cardBackAssetProvider.getWriteLock(), cardBackNotifier);
                        } else if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
                            ArrayList<String> assetsToRemove = intent.getStringArrayListExtra(EXTRA_ASSETS_TO_REMOVE);
                            if (assetsToRemove == null) {
                                assetsToRemove = Lists.newArrayList();
                            }
                            if (!assetsToRemove.contains(assetNameToSync)) {
                                assetsToRemove.add(assetNameToSync);
                            }
                            intent.putStringArrayListExtra(EXTRA_ASSETS_TO_REMOVE, assetsToRemove);
                            postNextMessage(opId, intent);

                        } else {
                            // Any other status ends the chain without a follow-up.
                            opCompleted(opId);
                        }
                    }

                    @Override
                    protected void failedImpl(Throwable throwable) {
                        super.failedImpl(throwable);
                        opCompleted(opId);
                    }
                });
            }
        }

        private void removeCardBack(final int opId, final Intent intent) {
            final Lock writeLock = cardBackAssetProvider.getWriteLock();
            File assetTypeFolder = new File(CardsApplication.get().getDlcFolder(), "cardbacks");
            removeAsset(assetTypeFolder, writeLock, ASSET_TYPE_CARD_BACK, opId, intent, cardBackNotifier);
        }

        /**
         * Removing a deck also removes every installed card back with the same non-empty SKU
         * feature. Each card back is a separate step posted before the deck folder itself is
         * deleted.
         */
        private void removeDeck(final int opId, final Intent intent) {
            String deckName = intent.getStringExtra(EXTRA_ASSET_NAME);
            DeckProvider.DeckMetadata metadata = deckProvider.getMetadata(deckName);
            // A deck that was never installed, as one whose install the server refused, has
            // nothing to remove.
            if (metadata == null) {
                opCompleted(opId);
                return;
            }
            String skuFeature = metadata.skuFeature;
            ImmutableList.Builder<String> cardBacksToRemove = ImmutableList.builder();
            if (!Strings.isNullOrEmpty(skuFeature)) {
                for (CardBackAssetDTO cardBack: cardBackAssetProvider.getAssets()) {
                    if (skuFeature.equals(cardBack.getSkuFeature())) {
                        cardBacksToRemove.add(cardBack.getName());
                    }
                }
            }
            // These steps wait in the handler queue and run after this call returns; each keeps
            // the transaction open until it closes.
            for (String cardBackName: cardBacksToRemove.build()) {
                    sendMessage(currentTransaction.nextOp(this, new Intent(getContext(), DLCSyncService.class)
                            .setAction(ACTION_REMOVE_CARDBACK)
                            .putExtra(EXTRA_ASSET_NAME, cardBackName)));
            }
            removeAsset(DLCDeckProviderImpl.getDecksFolder(), DLCDeckProviderImpl.getWriteLock(), ASSET_TYPE_DECK, opId, intent, deckNotifier);
        }

        /**
         * Deletes the folder of the asset named in the intent on a background task. The name is
         * passed through DLCSyncUtils.sanitizeFileName against the asset type folder before
         * anything is deleted. Deletion and the notifier both run while the asset lock is held.
         */
        private void removeAsset(final File assetTypeFolder, final Lock assetLock, final int assetType, final int opId, final Intent intent,
                                 final Runnable notifier) {
            final File unsafeName = new File(intent.getStringExtra(EXTRA_ASSET_NAME));
            toastMessage(getResources().getString(R.string.removing_dlc));
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        File safeAssetFolder = DLCSyncUtils.sanitizeFileName(assetTypeFolder, unsafeName);
                        assetLock.lock();
                        try {
                            DLCSyncUtils.deleteAsset(safeAssetFolder, assetLock);
                            notifier.run();
                        } finally {
                            assetLock.unlock();
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        Logger.getLogger(DLCSyncService.class.getName()).log(Level.WARNING, "Unable to remove asset", e);
                        toastMessage(getResources().getString(R.string.unable_to_remove_dlc, e.getMessage()));
                    }
                    return null;
                }

                @Override
                protected void onCancelled() {
                    opCompleted(opId);
                }

                // onPostExecute follows doInBackground whether or not deletion failed, so the
                // removal broadcast and step completion happen in both cases.
                @Override
                protected void onPostExecute(Void v) {
                    broadcastManager.sendBroadcast(new Intent(BROADCAST_ACTION_DLC_REMOVED)
                    .putExtra(EXTRA_ASSET_NAME, intent.getStringExtra(EXTRA_ASSET_NAME))
                    .putExtra(EXTRA_ASSET_TYPE, assetType));
                    opCompleted(opId);
                }
            }.execute();
        }

        private void toastMessage(String message) {
            new Toaster().toast(CardsApplication.getContext(), message);
        }

        /**
         * Clients are cached per session id and token pair; when both are missing the key is
         * "null:null". The server root is used only the first time a pair is seen, so a later call
         * with another root reuses the first client.
         */
        private CardsClient getClient(String sessionId, String sessionToken, Uri appServerRoot) throws ParserConfigurationException, XmlBindException {
            // cache client object until we close it
            String key = sessionId + ":" + sessionToken;
            CardsClient client = clients.get(key);
            if (client == null) {
                client = ClientService.get().createCardsClient(getContext(), appServerRoot);
                clients.put(key, client);
            }
            return client;
        }

        /**
         * Turns an install request into a forced single-deck sync, using the session stored in
         * default shared preferences. It is started as a new service intent, so it runs as its own
         * transaction after this one. The copied intent keeps the original data, which syncDeck
         * uses as the server root. This step closes at once.
         */
        private void installDeck(int opId, Intent intent) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CardsApplication.get());
            String sessionId = prefs.getString("session_id", null);
            String sessionToken = prefs.getString("session_token", null);
            Intent newIntent = new Intent(intent).setAction(ACTION_SYNC_DECK)
                    .putExtra(EXTRA_SESSION_ID, sessionId)
                    .putExtra(EXTRA_SESSION_TOKEN, sessionToken)
                    .putStringArrayListExtra(EXTRA_ASSET_NAMES, Lists.newArrayList(intent.getStringExtra(EXTRA_ASSET_NAME)))
                    .putExtra(EXTRA_TOTAL_ASSETS, 1)
                    .putExtra(EXTRA_FORCE_INSTALL, true);
            getContext().startService(newIntent);
            opCompleted(opId);
        }

        /**
         * Reads the response body in the background and unzips it under the asset lock; the
         * notifier runs only if unzipping succeeded. Then, on success or failure, it sends the
         * broadcast named in EXTRA_DLC_BROADCAST_ACTION and continues the chain.
         */
        private void downloadData(final int opId, final Intent intent, final Response response, final File assetsFolder, final String assetName, final Lock assetLock, final Runnable notifier) {
            final int currentAssetNumber = intent.getIntExtra(EXTRA_TOTAL_ASSETS, 0) - intent.getStringArrayListExtra(EXTRA_ASSET_NAMES).size() + 1;
            // dlcLabel picks the label from the intent's action, so this is reached only for deck
            // and card back steps.
            toastMessage(getResources().getString(R.string.downloading_dlc_nnn, dlcLabel(intent), assetName));
            new AsyncTask<Void,Void,Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    InputStream is = response.readEntity(InputStream.class);
                    assetLock.lock();
                    try {
                        DLCSyncUtils.unzipTransaction(assetsFolder, assetName, is, assetLock);
                        notifier.run();
                    } catch(IllegalArgumentException
                            |IOException e) {
                        toastMessage(getResources().getString(R.string.unable_to_save_dlc, e.getMessage()));
                    } finally {
                        assetLock.unlock();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    broadcastManager.sendBroadcast(new Intent(intent.getStringExtra(EXTRA_DLC_BROADCAST_ACTION))
                        .putExtra(EXTRA_ASSET_NAME, assetName)
                        .putExtra(EXTRA_ASSET_TYPE, intent.getIntExtra(EXTRA_ASSET_TYPE, ASSET_TYPE_DECK)));
                    postNextMessage(opId, intent);
                }

                @Override
                protected void onCancelled() {
                    opCompleted(opId);
                }
            }.execute();
        }

        /**
         * Makes sure the DLC folder exists and measures its usable space before downloadData runs.
         * A folder that cannot be created counts as 0 bytes, which is below MIN_FREE_SPACE. Too
         * little space ends the chain without a download. The deckName parameter also receives
         * card back names.
         */
        private void checkFreeSpace(final int opId, final Intent intent, final File dlcFolder, final File assetsFolder,
                                    final Response response, final String deckName, final Lock assetLock, final Runnable notifier) {
            new AsyncTask<Void, Void, Long>() {
                @Override
                protected Long doInBackground(Void... params) {
                    if (dlcFolder.isDirectory() || dlcFolder.mkdirs()) {
                        return dlcFolder.getUsableSpace();
                    } else {
                        return 0L;
                    }
                }
                @Override
                protected void onPostExecute(Long result) {
                    if (result < MIN_FREE_SPACE) {
                        toastMessage(getResources().getString(R.string.unable_to_download_dlc_insufficient_free_space));
                        opCompleted(opId);
                    } else {
                        downloadData(opId, intent, response, assetsFolder, deckName, assetLock, notifier);
                    }
                }

                @Override
                protected void onCancelled() {
                    opCompleted(opId);
                }
            }.execute();

        }

        /**
         * Only the two download actions have a label; any other action throws.
         */
        private String dlcLabel(Intent intent) {
            switch (intent.getAction()) {
                case ACTION_SYNC_DECK:
                    return getResources().getString(R.string.dlc_type_deck);
                case ACTION_SYNC_CARDBACK:
                    return getResources().getString(R.string.dlc_type_card_back);
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * Starts a full sync with the session from default shared preferences. It fetches the
         * server's deck list and posts the first SYNC_DECK step. Example: the server lists A, B
         * and a built-in deck, and the installed decks are A and C; the names become [A, B] and
         * the removals [C].
         */
        private void syncDLCHandler(final int opId, final Uri appServerRoot) {
            try {
                Context context = getContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                final String sessionId = prefs.getString("session_id", null);
                final String sessionToken = prefs.getString("session_token", null);
                CardsClient client = getClient(sessionId, sessionToken, appServerRoot);
                InvocationCallback<StringListDTO> thenFilterBuiltins = new SimpleMainThreadCallback<StringListDTO>(getContext()) {
                    @Override
                    protected void completedImpl(StringListDTO dto) {
                        // Removals are judged against the full server list, before built-ins are
                        // filtered out of the names.
                        Set<String> installedDeckNames = ImmutableSet.copyOf(Iterables.transform(deckProvider.getAvailableDecks(AbstractDeckProvider.VERSION_CURRENT), Names.getName));
                        // filter builtin decks from the server list
                        ArrayList<String> deckNames = Lists.newArrayList(Iterables.filter(dto.getStrings(), Predicates.not(Predicates.in(DeckDTO.BUILTIN_DECKS))));
                        // The total is taken before the name list is consumed by later steps.
                        Intent intent = new Intent(ServiceHandler.this.getContext(), DLCSyncService.class)
                                .setAction(ACTION_SYNC_DECK)
                                .setData(appServerRoot)
                                .putExtra(EXTRA_SESSION_ID, sessionId)
                                .putExtra(EXTRA_TOTAL_ASSETS, deckNames.size())
                                .putExtra(EXTRA_SESSION_TOKEN, sessionToken)
                                .putStringArrayListExtra(EXTRA_ASSET_NAMES, deckNames)
                                .putStringArrayListExtra(EXTRA_ASSETS_TO_REMOVE, Lists.newArrayList(Iterables.filter(installedDeckNames, Predicates.not(Predicates.in(dto.getStrings())))));
                        // The follow-up step is registered before this step closes.
                        sendMessage(currentTransaction.nextOp(ServiceHandler.this, intent));
                        opCompleted(opId);
                    }

                    @Override
                    protected void failedImpl(Throwable throwable) {
                        super.failedImpl(throwable);
                        opCompleted(opId);
                    }
                };
                client.getDecks(false).submit(thenFilterBuiltins);
            } catch (ParserConfigurationException
                    |XmlBindException e) {
                toastMessage("Unable to sync DLC: " + e.getMessage());
                opCompleted(opId);
            }
        }
    }

    /**
     * Bridges the static handler back to the service: each completion broadcast ends the started
     * intent with its start id, or 0 if the extra is missing.
     */
    private final BroadcastReceiver opCompletedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch(intent.getAction()) {
                case BROADCAST_ACTION_INTENT_COMPLETE:
                    int startId = intent.getIntExtra(EXTRA_START_ID, 0);
                    intentCompleted(startId);
            }
        }
    };

    /**
     * Steps of one started intent. Step ids count up from 0 and stay in currentOps until they are
     * closed; the transaction is over when the set is empty.
     */
    private static class Transaction {
        int startId;
        final Set<Integer> currentOps;
        int nextOpId;
        Message firstMessage;

        static Transaction startTransaction(int startId) {
            return new Transaction(startId);
        }

        public Transaction(int startId) {
            this.startId = startId;
            this.currentOps = new HashSet<>();
            nextOpId = 0;
        }

        /**
         * Registers a new open step and wraps it in a message with what set to the start id, arg1
         * to the step id and obj to the intent. The first call gives opId 0 and the next gives 1.
         * The first message made is kept so addTransaction can start the transaction.
         */
        Message nextOp(Handler handler, Intent intent) {
            int opId = nextOpId++;
            currentOps.add(opId);
            Message msg = handler.obtainMessage(startId, opId, 0, intent);
            if (firstMessage == null) {
                firstMessage = msg;
            }
            return msg;
        }

        /**
         * Removing an id that is not in the set changes nothing, so a repeated close leaves the
         * set as it was.
         */
        void opCompleted(LocalBroadcastManager broadcastManager, int opId) {
            currentOps.remove(opId);
        }
    }
}
