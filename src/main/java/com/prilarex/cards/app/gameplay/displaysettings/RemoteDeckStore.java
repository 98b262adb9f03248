/*
 * Models the deck chooser: it lists the decks offered either by the cards service (when shopping)
 * or by the joined game's server. It also tracks each deck's install state and loads thumbnails
 * lazily. Fetching starts when a game is joined with a game client, and again on a purchase
 * response broadcast. Each deck is requested one by one and inserted in sort order, then its
 * thumbnail is requested. Every change is posted on eventBus as a ListChangedEvent or an
 * ItemChangedEvent carrying the deck's current index. The selection is held by name and written to
 * the game's "deck" setting. onDestroy must be called to unregister the broadcast receiver and
 * cancel requests still pending.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.R;
import com.prilarex.cards.app.decks.chooser.DeckChooserStore;
import com.prilarex.cards.app.dlc.DeckInfo;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.cards.app.lobby.GameContextAdapter;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.client.GameClient;
import com.prilarex.cards.rest.api.DeckDTO;
import com.prilarex.cards.rest.api.ResourceMetadataDTO;
import com.prilarex.cards.rest.api.StringListDTO;
import com.prilarex.cards.server.decks.AbstractDeckProvider;
import com.prilarex.cards.server.decks.DeckProvider;
import com.prilarex.utils.name.Names;

import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.Response;

public class RemoteDeckStore implements DeckChooserStore {
    private final List<DeckInfoImpl> decks = Lists.newArrayList();
    /**
     * Every future submitted by this store, so onDestroy can cancel them; the list is only emptied
     * there.
     */
    private final List<Future<?>> pendingRequests = Lists.newArrayList();
    private final CardsClient client;
    private final boolean enabled;
    private LocalBroadcastManager broadcastManager;
    private final EventBus eventBus;
    private final Context context;
    private String selectedDeck;
    /**
     * Names of decks installed locally, read from the deck provider at construction and then kept
     * up to date by DLC broadcasts.
     */
    private final Set<String> installedDecks;
    private final boolean shopping;
    /**
     * Absent until a game is joined with a game client; setSelected does nothing while it is
     * absent.
     */
    private Optional<GameClient> gameClient;

    public RemoteDeckStore(final Context context, CardsClient client, final GameController controller, boolean enabled, EventBus eventBus, String selectedDeck, boolean shopping) {
        this.client = client;
        this.enabled = enabled;
        this.eventBus = eventBus;
        this.context = context;
        this.selectedDeck = selectedDeck;
        this.shopping = shopping;
        this.gameClient = Optional.absent();
        // Uses the first DeckProvider found by ServiceLoader; iterator().next() throws if none is
        // registered.
        DeckProvider localDeckProvider = ServiceLoader.load(DeckProvider.class, context.getClassLoader()).iterator().next();
        installedDecks = Sets.newHashSet(Iterables.transform(
                localDeckProvider.getAvailableDecks(AbstractDeckProvider.VERSION_CURRENT),
                Names.getName));
        // The listener records the attached context, starts fetching when a game is joined, and
        // removes itself on detach.
        controller.addGameContextListener(new GameContextAdapter() {
            private GameContext gameContext;

            @Override
            public void onDetached(GameContext gameContext) {
                this.gameContext = null;
                controller.removeGameContextListener(this);
            }

            @Override
            public void onAttached(GameContext gameContext) {
                this.gameContext = gameContext;
            }

            @Override
            public void onGameJoined(boolean rejoin, Throwable failure) {
                // Fetching needs both an attached context and a game client, because the
                // non-shopping path reads gameClient.
                if (gameContext != null && gameContext.getGameClient() != null) {
                    RemoteDeckStore.this.gameClient = Optional.of(gameContext.getGameClient());
                    fetchDecks();
                }
            }
        });
        broadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.prilarex.cards.app.dlc.dlcAdded");
        filter.addAction("com.prilarex.cards.app.dlc.dlcChanged");
        filter.addAction("com.prilarex.cards.app.dlc.dlcRemoved");
        filter.addAction("com.prilarex.cards.app.dlc.dlcInstalling");
        filter.addAction("com.prilarex.android.iap.google.registerPurchase.response");
        // The receiver stays registered until onDestroy unregisters it.
        broadcastManager.registerReceiver(receiver, filter);
    }

    private void fetchDecks() {
        SimpleMainThreadCallback<StringListDTO> fetchDTOs = new SimpleMainThreadCallback<StringListDTO>(context) {
            @Override
            protected void completedImpl(StringListDTO names) {
                int i = 0;
                for (String name : names.getStrings()) {
                    // One request goes out per deck name; the replies can arrive in any order, so
                    // each arrival sorts the list again.
                    pendingRequests.add(client.getDeck(name).getDeck().submit(onDeckReceived(context, i++)));
                }
            }
        };
        if (shopping) {
            pendingRequests.add(client.getDecks().submit(fetchDTOs));
        } else {
            // This path calls gameClient.get(), so it needs gameClient to be present.
            pendingRequests.add(gameClient.get().getAvailableDecks().submit(fetchDTOs));
        }
    }

    private InvocationCallback<DeckDTO> onDeckReceived(final Context context, final int i) {
        return new SimpleMainThreadCallback<DeckDTO>(context) {
            @Override
            protected void completedImpl(DeckDTO deck) {
                // Set to true when any metadata entry has a non-empty corner index label.
                boolean cornerIndexLabelsSupported = false;
                for (ResourceMetadataDTO rm : deck.getExtendedMetadata()) {
                    if (!Strings.isNullOrEmpty(rm.getCornerIndexLabel())) {
                        cornerIndexLabelsSupported = true;
                        break;
                    }
                }
                // Starts with a bundled placeholder drawable until the thumbnail arrives; (flags &
                // 1) tests bit 0, so flags 5 gives true and flags 4 gives false.
                DeckInfoImpl deckInfo = new DeckInfoImpl(
                        deck.getName(),
                        deck.getLabel(),
                        ResourcesCompat.getDrawable(context.getResources(), R.drawable.wanger, context.getTheme()),
                        deck.getDescriptionUri(),
                        (deck.getFlags() & 1) != 0,
                        deck.getSkuId(),
                        installedDecks.contains(deck.getName()) ? DeckInfo.InstallState.INSTALLED : DeckInfo.InstallState.NOT_INSTALLED,
                        enabled,
                        cornerIndexLabelsSupported);
                // Removing before adding keeps a refetched deck from appearing twice, to the
                // extent that DeckInfoImpl equality matches the two entries.
                decks.remove(deckInfo);
                decks.add(deckInfo);
                Collections.sort(decks);
                eventBus.post(new ListChangedEvent());
                // The thumbnail is requested only after the deck is listed, so the row first shows
                // with the placeholder.
                pendingRequests.add(client.getDeck(deckInfo.name).getThumbnail().submit(onThumbnailReceived(context, deckInfo)));
            }
        };
    }

    private InvocationCallback<byte[]> onThumbnailReceived(final Context context, final DeckInfoImpl info) {
        return new SimpleMainThreadCallback<byte[]>(context) {
            @Override
            protected void completedImpl(byte[] data) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDensity = 480;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                info.drawable = new BitmapDrawable(context.getResources(), bitmap);
                // The index is looked up after decoding because later arrivals may have re-sorted
                // the list.
                eventBus.post(new ItemChangedEvent(decks.indexOf(info)));
            }
        };
    }

    public void onDestroy() {
        broadcastManager.unregisterReceiver(receiver);
        broadcastManager = null;
        for (Future<?> request : pendingRequests) {
            // cancel(false) does not interrupt requests that are already running.
            request.cancel(false);
        }
        pendingRequests.clear();
    }

    @Override
    public int size() {
        return decks.size();
    }

    @Override
    public DeckInfo getDeck(int index) {
        return decks.get(index);
    }

    @Override
    public DeckInfo getSelected() {
        // Returns null when no loaded deck has the selected name, including before any deck
        // arrives.
        return Iterables.tryFind(Iterables.filter(decks, DeckInfoImpl.class), Names.withName(selectedDeck)).orNull();
    }

    @Override
    public void setSelected(final DeckInfo selected) {
        // The old selection is captured before the name changes, so both rows can be refreshed.
        final DeckInfo oldSelected = getSelected();
        assert selected instanceof DeckInfoImpl;
        if (gameClient.isPresent()) {
            selectedDeck = ((DeckInfoImpl) selected).getName();
            // The old row refreshes at once and the new row only after the server answers with
            // success; selectedDeck changes locally even if the request fails.
            eventBus.post(new ItemChangedEvent(decks.indexOf(oldSelected)));
            gameClient.get().putSetting("deck", selectedDeck)
                    .submit(new SimpleMainThreadCallback<Response>(context) {
                        @Override
                        protected void completedImpl(Response response) {
                            if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                                eventBus.post(new ItemChangedEvent(decks.indexOf(selected)));
                            }
                        }
                    });
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String deckName;
            switch (intent.getAction()) {
                case "com.prilarex.cards.app.dlc.dlcAdded": {
                    int assetType = intent.getIntExtra("assetType", -1);
                    // Only asset type 0 counts as a deck; other types and a missing extra (read as
                    // -1) are ignored.
                    if (assetType == 0) {
                        deckName = intent.getStringExtra("assetName");
                        setInstalled(deckName, true);
                    }
                    break;
                }
                case "com.prilarex.cards.app.dlc.dlcRemoved": {
                    int assetType = intent.getIntExtra("assetType", -1);
                    if (assetType == 0) {
                        deckName = intent.getStringExtra("assetName");
                        setInstalled(deckName, false);
                    }
                    break;
                }
                case "com.prilarex.cards.app.dlc.dlcChanged": {
                    break;
                }
                case "com.prilarex.cards.app.dlc.dlcInstalling": {
                    for (DeckInfoImpl deck : decks) {
                        // One isInstalling value is applied to every listed deck.
                        setInstalling(deck.getName(), intent.getBooleanExtra("isInstalling", false));
                    }
                    break;
                }
                case "com.prilarex.android.iap.google.registerPurchase.response": {
                    Logger.getLogger(RemoteDeckStore.class.getName()).log(Level.INFO, "Received ACTION_REGISTER_PURCHASE_RESPONSE");
                    if (gameClient != null) {
                        fetchDecks();
                    }
                    break;
                }
            }
        }
    };

    private void setInstalling(String deckName, boolean newValue) {
        DeckInfoImpl deckInfo = Iterables.tryFind(decks, Names.withName(deckName)).orNull();
        if (deckInfo != null) {
            // When installing ends, the state falls back to installedDecks, for example INSTALLED
            // if the name was added while installing.
            boolean oldValue = deckInfo.installed == DeckInfo.InstallState.INSTALLING;
            if (oldValue != newValue) {
                if (newValue) {
                    deckInfo.installed = DeckInfo.InstallState.INSTALLING;
                } else {
                    deckInfo.installed = installedDecks.contains(deckName) ? DeckInfo.InstallState.INSTALLED : DeckInfo.InstallState.NOT_INSTALLED;
                }
                eventBus.post(new ItemChangedEvent(decks.indexOf(deckInfo)));
            }
        }
    }

    private void setInstalled(String deckName, boolean newValue) {
        DeckInfoImpl deckInfo = Iterables.tryFind(decks, Names.withName(deckName)).orNull();
        if (deckInfo != null) {
            // Names of decks not in the list are ignored, so installedDecks is not updated for
            // them.
            boolean oldValue = installedDecks.contains(deckName);
            if (oldValue != newValue) {
                if (newValue) {
                    installedDecks.add(deckName);
                } else {
                    installedDecks.remove(deckName);
                }
                // INSTALLING is kept until setInstalling clears it, which then reads the updated
                // installedDecks.
                if (deckInfo.installed != DeckInfo.InstallState.INSTALLING) {
                    deckInfo.installed = newValue ? DeckInfo.InstallState.INSTALLED : DeckInfo.InstallState.NOT_INSTALLED;
                }
                eventBus.post(new ItemChangedEvent(decks.indexOf(deckInfo)));
            }
        }
    }
}
