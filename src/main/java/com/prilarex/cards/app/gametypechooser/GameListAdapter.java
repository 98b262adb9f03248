/*
 * Shows the game types offered by discovered card servers in a ListView, grouped into a
 * single-player and a multi-player section and followed by one trailing spacer row. onStart looks
 * for the remote server and onServerStart for the local one. Each compatible server found gets a
 * client whose game-info fetch lands in updateGameTypes, which merges the results into
 * GameTypeInfo rows keyed by name and owner id, takes the server away from rows it no longer
 * reports, drops rows with no servers left and re-sorts. Broadcast receivers and the
 * RemoteServerMonitor (through rescanRemotes) trigger rescans of servers already known. Selecting
 * a row reveals its buttons, which hand internet, P2P, unlock, detail and delete actions to the
 * controller.
 */
package com.prilarex.cards.app.gametypechooser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.android.util.compat.URICompat;
import com.prilarex.cards.R;
import com.prilarex.cards.app.ClientService;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.iap.GoogleIAPService;
import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.cards.app.lobby.VersionCheck;
import com.prilarex.cards.app.serverbrowser.GameServer;
import com.prilarex.cards.app.serverbrowser.IPScanServiceFinder;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.client.filters.BasicAuthFilter;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.cards.rest.api.JoiningInfoDTO;
import com.prilarex.cards.rest.api.ServerStatusDTO;
import com.prilarex.util.android.ListAnimator;
import com.prilarex.util.android.continuations.Continuation;
import com.prilarex.util.android.continuations.Continuations;
import com.prilarex.utils.Callback;
import com.prilarex.xml.bind.api.XmlBindException;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Acts both as the list's adapter and as the hook the RemoteServerMonitor calls back into. Every
 * change to the section lists is followed by notifyDataSetChanged, either directly or through add,
 * sort or clear.
 */
class GameListAdapter extends BaseAdapter implements ListAdapter, RemoteServerMonitor.MonitorHook
{

    private static final Logger log = Logger.getLogger(GameListAdapter.class.getName());
    /**
     * Indexes into items and sectionHeaders. add chooses the single-player section exactly when a
     * game type's max players is 1.
     */
    private static final int SECTION_SINGLE_PLAYER = 0;
    private static final int SECTION_MULTI_PLAYER = 1;
    /**
     * Fixed ids that getItemId returns for the two headers and the spacer. Item rows take their
     * ids from nextId, which starts at 1.
     */
    private static final long ID_MULTI_PLAYER_HEADER = -1;
    private static final long ID_SINGLE_PLAYER_HEADER = 0;
    private static final long ID_SPACER = -2;
    /**
     * Row number, held in the low 32 bits of the row id.
     */
    private static final long ID_NUMBER_MASK = 0x00000000FFFFFFFFL;
    /**
     * State counter, held in bits 32-62 of the row id. Incremented whenever we want to
     * trigger a rebind on a cell.
     */
    private static final long ID_STATE_MASK = 0x7FFFFFFF00000000L;
    /**
     * Runs parallel to items, so the header for items.get(i) is sectionHeaders.get(i).
     */
    private final List<String> sectionHeaders;
    /**
     * The outer list is immutable and always holds exactly two sections, while each inner list is
     * mutable. Adapter positions are derived from the current sizes of these lists.
     */
    private final List<List<GameTypeInfo>> items;
    /**
     * Shared by onStart and onServerStart, so servers found by either search take the same path
     * into updateGameTypes.
     */
    private final Callback<GameServer> onGameServerDiscovered;
    private final Activity activity;
    private final LayoutInflater inflater;
    /**
     * Gains one client per compatible server found, and is emptied in onStart before the search
     * runs again.
     */
    private final List<CardsClient> clients = Lists.newArrayList();
    private final GameTypeChooserFragment.GameTypeChooserFragmentController controller;
    /**
     * Built once for the whole class and handed to the controller along with every internet or P2P
     * game it is asked to create.
     */
    private static final Continuation enableButtons = Continuations.justDo(new EnableButtons());
    /**
     * Stays null until a discovered server's host matches the remote server URL's host. While it
     * is null, rescanRemoteServer schedules nothing.
     */
    private ServerStatusDTO remoteServerStatus;
    /**
     * Holds the futures from the most recent rescanRemotes. It can contain null when no client
     * could be created, which is why both cancel loops check each entry for null.
     */
    private Collection<Future> pendingScans = Collections.emptyList();
    /**
     * Each new row takes the current value and then increments it, so rows get ids 1, 2, 3 and so
     * on in the order they are created.
     */
    private int nextId = 1;
    private final LocalBroadcastManager broadcastManager;
    /**
     * Set only by setCurrentSelection and read by the button handlers at click time. It is null
     * until the user selects a row.
     */
    private GameTypeInfo currentSelection;
    /**
     * Animates the buttons of the selected row and the arrival of new rows on the list given to
     * the constructor.
     */
    private ListAnimator listAnimator;
    /**
     * Rescans all servers once a purchase registration has been reported as successful.
     */
    private final BroadcastReceiver registerResponseReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, so only an explicit true response triggers the
            // rescan.
            if (intent.getBooleanExtra("responseCode", false)) {
                // we have been notified of the purchase.
                rescanAll();
            }
        }
    };
    /**
     * Rescans all servers once the SKUs have been refreshed.
     */
    private final BroadcastReceiver refreshSkusResponseReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            rescanAll();
        }
    };

    /**
     * Acts on the current selection rather than on the row the button sits in, because this one
     * listener is attached to every inflated row. It does nothing when the selection has no server
     * that remoteServer accepts, and it passes that server's auth providers along to the
     * controller.
     */
    private View.OnClickListener onInternetClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            GameTypeInfo gti = getCurrentSelection();
            if (gti != null) {
                Uri remoteServer = GameTypeChooserActivity.remoteServer(gti.getServerUrls());
                if (remoteServer != null) {
                    controller.createAndJoinInternetGame(remoteServer,
                            gti.gameType.getName(),
                            gti.gameType.getOwnerId(),
                            gti.gameType.getMaxPlayers(),
                            gti.getStatus(remoteServer).getAuthProviders(),
                            enableButtons);
                }
            }
        }
    };

    /**
     * Mirrors onInternetClicked, but uses the server chosen by localServer and asks the controller
     * for a P2P game instead.
     */
    private View.OnClickListener onP2PClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            GameTypeInfo gti = getCurrentSelection();
            if (gti != null) {
                Uri localServer = GameTypeChooserActivity.localServer(gti.getServerUrls());
                if (localServer != null) {
                    controller.createAndJoinP2PGame(localServer,
                            gti.gameType.getName(),
                            gti.gameType.getOwnerId(),
                            gti.gameType.getMaxPlayers(),
                            gti.getStatus(localServer).getAuthProviders(),
                            enableButtons);
                }
            }
        }
    };

    /**
     * Deletes the selected game type in three steps, each waiting for the previous one. First it
     * authenticates as the stored player, then it sets basic-auth credentials, then it sends the
     * delete, and on success it rescans that server. The credentials are set only inside the
     * authenticate callback, so the delete is sent after authentication has completed.
     */
    private View.OnClickListener onDeleteClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            final GameTypeInfo gti = getCurrentSelection();
            if (gti != null) {
                final UUID gameTypeOwnerId = gti.gameType.getOwnerId();
                final String gameTypeName = gti.gameType.getName();
                // use the first server the game type is known on
                final Uri serverUri = gti.getServerUrls().iterator().next();
                {
                    // authenticate as player (owner) and then delete their game type
                    try {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        final String playerPassword = Prefs.getPlayerPassword(prefs);
                        // When no player password is stored, the click does nothing and shows no
                        // message.
                        if (playerPassword != null) {
                            final UUID playerId = Prefs.getPlayerId(prefs);
                            final CardsClient client = ClientService.get()
                                    .createCardsClient(activity, serverUri);

                            JoiningInfoDTO joinData = new JoiningInfoDTO();
                            joinData.setName(Prefs.getPlayerName(prefs));
                            joinData.setPassword(playerPassword);
                            joinData.setToken(playerPassword);
                            joinData.setTrackingId(playerId.toString());
                            client.authenticate(joinData)
                                    .submit(new SimpleMainThreadCallback<String>(activity)
                                    {
                                        @Override
                                        protected void completedImpl(String result) {
                                            // set up for basic authentication using the credentials that were just authenticated
                                            BasicAuthFilter.get().setCredentials(playerId.toString(), playerPassword);
                                            client.deleteGameType(gameTypeOwnerId, gameTypeName)
                                                    .submit(new SimpleMainThreadCallback<Response>(activity)
                                                    {
                                                        @Override
                                                        protected void completedImpl(Response response) {
                                                            // Responses outside the 2xx family are ignored, and
                                                            // the row stays as it is.
                                                            if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                                                                // deleted. Just rescan the server
                                                                rescanServer(gti.getStatus(serverUri), serverUri);
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                        }
                    } catch (ParserConfigurationException | XmlBindException e) {
                        Logger.getLogger(GameTypeChooserActivity.class.getName()).log(Level.SEVERE, null, e);
                    }
                }
            }
        }
    };
    /**
     * Built last in the constructor with this adapter as its hook. It only runs between onStart
     * and onStop.
     */
    private final RemoteServerMonitor monitorLoop;

    /**
     * Registers both broadcast receivers straight away, so every instance needs a matching
     * onDestroy to unregister them from the LocalBroadcastManager.
     */
    public GameListAdapter(final Activity activity,
                           Continuations continuations,
                           GameTypeChooserFragment.GameTypeChooserFragmentController controller,
                           ListView list)
    {
        this.controller = controller;
        this.activity = activity;
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        listAnimator = new ListAnimator(list);
        broadcastManager.registerReceiver(registerResponseReceiver,
                new IntentFilter("com.prilarex.android.iap.google.registerPurchase.response"));
        broadcastManager.registerReceiver(refreshSkusResponseReceiver,
                new IntentFilter("com.prilarex.android.iap.google.skusRefreshed"));
        this.inflater = activity.getLayoutInflater();
        Resources resources = activity.getResources();
        this.items = ImmutableList.of(new ArrayList<GameTypeInfo>(), new ArrayList<GameTypeInfo>());
        this.sectionHeaders = ImmutableList.of(resources.getString(R.string.single_player),
                resources.getString(R.string.multi_player));
        this.onGameServerDiscovered = new Callback<GameServer>()
        {
            @Override
            public void call(GameServer gameServer) {
                // Servers that fail the version check are dropped without creating a client or
                // changing any rows.
                if (VersionCheck.checkServerCompatibility(activity, gameServer)) {
                    try {
                        final URL serverUrl = gameServer.getServerUrl();
                        final Uri serverUri = rootURLToAppRootUri(serverUrl);
                        CardsClient client = ClientService.get()
                                .createCardsClient(activity, serverUri);
                        clients.add(client);
                        GameListAdapter.this.controller.showMessageOfTheDay(client);
                        // Only the hosts are compared, so a server on the remote host is treated
                        // as the remote server whatever its port or protocol.
                        if (IPScanServiceFinder.remoteServerURL(activity).getHost().equals(gameServer.getServerUrl().getHost())) {
                            // this is the remote server.
                            remoteServerStatus = gameServer.getStatus();
                        }
                        log.info("Fetching game info from " + serverUrl);
                        // The fetch runs asynchronously, and its success or failure is routed by
                        // onGameInfoFetched into updateGameTypes for this server's app root Uri.
                        client.getGameInfo().submit(
                                onGameInfoFetched(gameServer.getStatus(), serverUri)
                        );
                    } catch (ParserConfigurationException | XmlBindException e) {
                        log.log(Level.SEVERE, "Unable to create client for server.", e);
                    }
                }
            }
        };
        monitorLoop = new RemoteServerMonitor(activity, this);
    }

    /**
     * Keeps only the protocol and authority, dropping any path, query or fragment, and then
     * appends cards-server/. For example, a URL with host h, port 8080 and path /x becomes an http
     * Uri for h:8080 with path /cards-server/. Discovered servers and the remote-server rescan
     * therefore share the same map keys.
     */
    private static Uri rootURLToAppRootUri(URL serverUrl) {
        return Uri.parse(serverUrl.getProtocol() + "://" + serverUrl.getAuthority())
                .buildUpon()
                .appendEncodedPath("cards-server/")
                .build();
    }

    /**
     * Empties both sections but leaves headers and spacer in place, so getCount drops to 3.
     */
    private void clear() {
        for (List<GameTypeInfo> section : items) {
            section.clear();
        }
        notifyDataSetChanged();
    }

    private Context getContext() {
        return activity;
    }

    /**
     * Must pair with the constructor's registrations.
     */
    public void onDestroy() {
        broadcastManager.unregisterReceiver(registerResponseReceiver);
        broadcastManager.unregisterReceiver(refreshSkusResponseReceiver);
    }

    /**
     * Asks the IAP service to refresh SKUs, whose completion broadcast leads to rescanAll. It then
     * wipes all rows and clients and searches again for the remote server. Rows reappear only as
     * discovery callbacks and fetches complete.
     */
    void onStart() {
        // ask the IAP service to refresh the SKUs for the default remote server.
        Intent refreshSkuIntent = new Intent(activity, GoogleIAPService.class);
        refreshSkuIntent.setAction("com.prilarex.android.iap.google.refreshSkus");
        // Turns the stored default remote root into an android Uri by way of its string form, so
        // the service receives it under the serverUri extra.
        refreshSkuIntent.putExtra("serverUri", Uri.parse(Prefs.getDefaultRemoteServerAppRootURI(PreferenceManager.getDefaultSharedPreferences(activity)).toString()));
        activity.startService(refreshSkuIntent);

        // remove all records and look for the remote server again.
        clear();
        clients.clear();
        IPScanServiceFinder.findServerWithURL(activity,
                IPScanServiceFinder.remoteServerURL(activity),
                onGameServerDiscovered,
                40);

        // start monitoring for changes to the remote server.
        monitorLoop.start();
    }

    /**
     * cancel(false) does not interrupt fetches already in progress, so a fetch can still complete
     * and update rows after onStop.
     */
    void onStop() {
        // cancel pending rescans.
        for (Future pendingScan : pendingScans) {
            if (pendingScan != null) {
                pendingScan.cancel(false);
            }
        }
        pendingScans = Collections.emptyList();

        // stop monitoring for changes to the remote server.
        monitorLoop.stop();
    }

    /**
     * Searches for the local server without the extra numeric argument that onStart passes for the
     * remote search.
     */
    void onServerStart() {
        IPScanServiceFinder.findServerWithURL(activity,
                IPScanServiceFinder.localServerUrl(),
                onGameServerDiscovered);
    }

    /**
     * Rescans every server that the listed game types are known on. This doesn't look for
     * new servers.
     */
    void rescanAll() {
        // Collecting the URIs in a map means each server is rescanned once, even when many game
        // types share it. When several rows hold a status for the same Uri, the one put last wins.
        // If no rows exist, nothing is rescanned.
        Map<Uri, ServerStatusDTO> allUris = new HashMap<>();
        for (List<GameTypeInfo> gameTypeInfos : items) {
            for (GameTypeInfo gameTypeInfo : gameTypeInfos) {
                allUris.putAll(gameTypeInfo.servers);
            }
        }
        for (Map.Entry<Uri, ServerStatusDTO> uriServerStatusDTOEntry : allUris.entrySet()) {
            rescanServer(uriServerStatusDTOEntry.getValue(), uriServerStatusDTOEntry.getKey());
        }

    }

    /**
     * Returns a one-element list, which holds null if no client could be created, or an empty list
     * while the remote server has not yet been identified.
     */
    List<Future> rescanRemoteServer() {
        return remoteServerStatus != null ?
                Collections.<Future>singletonList(rescanServer(remoteServerStatus,
                        rootURLToAppRootUri(IPScanServiceFinder.remoteServerURL(activity)))) :
                Collections.<Future>emptyList();
    }

    /**
     * Fetches the game types from a server asynchronously. Returns null if no client could be
     * created for the server.
     */
    Future<?> rescanServer(ServerStatusDTO serverStatus, Uri serverUri) {
        // Stays null if creating the client throws. In that case the error is logged at WARNING
        // and the caller gets null back.
        Future<?> pendingFuture = null;
        try {
            CardsClient client = ClientService.get()
                    .createCardsClient(activity, serverUri);
            pendingFuture = client.getGameInfo().submit(
                    onGameInfoFetched(serverStatus, serverUri)
            );
        } catch (ParserConfigurationException | XmlBindException e) {
            Logger.getLogger(GameListAdapter.class.getName())
                    .log(Level.WARNING, "Unable to rescan server", e);
        }
        return pendingFuture;
    }

    @Override
    public void rescanRemotes() {
        // Cancels the previous batch before replacing it, so at most one remote rescan is tracked
        // at a time.
        for (Future future : pendingScans) {
            if (future != null) {
                future.cancel(false);
            }
        }
        pendingScans = rescanRemoteServer();
    }

    /**
     * A failed fetch is treated like an empty reply with no status. updateGameTypes then strips
     * this server from every row, and rows known only here disappear.
     */
    private SimpleMainThreadCallback<List<GameTypeDTO>> onGameInfoFetched(final ServerStatusDTO serverStatus, final Uri serverUri) {
        return new SimpleMainThreadCallback<List<GameTypeDTO>>(activity)
        {
            @Override
            public void completedImpl(List<GameTypeDTO> gameTypeDTOs) {
                updateGameTypes(serverUri, gameTypeDTOs, Optional.of(serverStatus));
            }

            @Override
            protected void failedImpl(Throwable error) {
                super.failedImpl(error);
                updateGameTypes(serverUri, Collections.<GameTypeDTO>emptyList(), Optional.<ServerStatusDTO>absent());
            }
        };
    }

    /**
     * Merges one server's reply into the rows. Every row starts as a dead candidate, matched rows
     * are cleared from that set, and the candidates left over lose this server. For example, with
     * row A on servers S1 and S2 and row B only on S1, a reply from S1 listing just A keeps A on
     * both servers, while B loses S1, has no servers left and is removed.
     */
    private void updateGameTypes(final Uri serverUri, List<GameTypeDTO> gameTypeDTOs,
                                 Optional<ServerStatusDTO> serverInfo)
    {
        log.log(Level.INFO, "Updating game type info from {0}", serverUri);
        Set<GameTypeInfo> deadRecordCandidates = Sets.newHashSet();
        for (List<GameTypeInfo> sectionGameTypes : items) {
            deadRecordCandidates.addAll(sectionGameTypes);
        }
        // With an absent status the merge loop is skipped, so every row remains a candidate and
        // loses this server.
        if (serverInfo.isPresent()) {
            for (GameTypeDTO gameTypeDTO : gameTypeDTOs) {
                // Find the game by 'key' (name and owner ID) across all sections.
                GameTypeInfo gameTypeInfo = null;
                sectionGameTypeLoop:
                for (List<GameTypeInfo> sectionGameTypes : items) {
                    for (GameTypeInfo gti : sectionGameTypes) {
                        // Rows are matched on name plus owner id, with null-safe equality for the
                        // owner id. The DTO's name must be non-null, or equals throws.
                        if (gameTypeDTO.getName().equals(gti.gameType.getName()) &&
                                Objects.equal(gameTypeDTO.getOwnerId(), gti.gameType.getOwnerId()))
                        {
                            gameTypeInfo = gti;
                            gameTypeInfo.addUri(serverUri, serverInfo.get());
                            deadRecordCandidates.remove(gameTypeInfo);
                            // A row's description URI is filled in only when it has none yet and
                            // the server supplies one. It is resolved against the server root, so
                            // a relative path becomes absolute.
                            if (Strings.isNullOrEmpty(gameTypeInfo.gameType.getDescriptionUri()) && !Strings.isNullOrEmpty(gameTypeDTO.getDescriptionUri())) {
                                String reslvedUri = URICompat.resolve(URI.create(serverUri.toString()), gameTypeDTO.getDescriptionUri()).toString();
                                gameTypeInfo.gameType.setDescriptionUri(reslvedUri);
                                controller.updateDescriptionUri(Uri.parse(reslvedUri));
                            }
                            // Runs for every existing row this server reports, not just for the
                            // selected one.
                            controller.updateDetails(gameTypeInfo.gameType.getName(),
                                    gameTypeInfo.getServerUrls(),
                                    (gameTypeInfo.gameType.getSupportedFeatures() & 0x20000) != 0);
                            break sectionGameTypeLoop;
                        }
                    }
                }
                // A type not listed yet becomes a new row whose DTO is the server's own object,
                // with its description URI already resolved against the server root.
                if (gameTypeInfo == null) {
                    // not listed yet -- create a new row for it.
                    int rowId = nextId++;
                    gameTypeInfo = new GameTypeInfo(rowId);
                    gameTypeInfo.gameType = gameTypeDTO;
                    if (!Strings.isNullOrEmpty(gameTypeInfo.gameType.getDescriptionUri())) {
                        gameTypeInfo.gameType.setDescriptionUri(
                                URICompat.resolve(URI.create(serverUri.toString()), gameTypeInfo.gameType.getDescriptionUri())
                                        .toString());
                    }
                    // add places the row in its section, animates it in and notifies the list.
                    add(gameTypeInfo);
                }
                gameTypeInfo.addUri(serverUri, serverInfo.get());
                // For an existing row, only its server map and feature bits are refreshed; title,
                // player counts and the other DTO fields keep their first-seen values. For a new
                // row the features already match, so this does not bump the state.
                gameTypeInfo.setFeatures(gameTypeDTO.getSupportedFeatures());
                deadRecordCandidates.remove(gameTypeInfo);
            }
        }
        // game types not reported by this server lose it; rows with no servers left are removed
        for (List<GameTypeInfo> sectionGameTypes : items) {
            // Removal goes through the iterator so the section list can be changed while it is
            // walked.
            for (Iterator<GameTypeInfo> iterator = sectionGameTypes.iterator(); iterator.hasNext(); ) {
                GameTypeInfo gti = iterator.next();
                if (deadRecordCandidates.contains(gti)) {
                    gti.servers.remove(serverUri);
                    if (gti.servers.isEmpty()) {
                        iterator.remove();
                    }
                }
            }
        }
        // Sorting also calls notifyDataSetChanged, so the list refreshes even when nothing was
        // added.
        sort(new GameTypeOrder());
    }

    /**
     * Builds a row according to the type getItemViewType reports: a header, a game type or the
     * trailing spacer. A recycled view is reused only when its tag holds the matching holder type.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        View view = convertView;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                GameListAdapter.HeaderViewHolder holder = null;
                if (view != null) {
                    Object tag = view.getTag();
                    if (tag instanceof GameListAdapter.HeaderViewHolder)
                        holder = (GameListAdapter.HeaderViewHolder) tag;

                }
                if (holder == null) {
                    view = inflater.inflate(R.layout.game_type_chooser_section_header, parent, false);
                    holder = new GameListAdapter.HeaderViewHolder(view);
                    view.setTag(holder);
                }
                // Fails fast if the header layout lacks the section name view.
                if (holder.sectionNameTextView == null)
                    throw new IllegalStateException("sectionNameTextView is null!");
                {
                    Object item = getItem(position);
                    if (item instanceof String) {
                        holder.sectionNameTextView.setText((String) item);
                    }
                }
                break;

            case VIEW_TYPE_ITEM:
                final GameTypeInfo game = (GameTypeInfo) getItem(position);
                GameListAdapter.ItemViewHolder itemViewHolder;
                // The click listeners are attached only when a view is inflated, so they cannot
                // capture the row. They act on the current selection instead. The info button's
                // listener captures the row, so it is set again on every bind.
                if (view != null && view.getTag() instanceof GameListAdapter.ItemViewHolder) {
                    itemViewHolder = (ItemViewHolder) view.getTag();
                } else {
                    view = inflater.inflate(R.layout.game_type_chooser_list_item, parent, false);
                    itemViewHolder = new ItemViewHolder(view);
                    itemViewHolder.lockedItemButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            GameTypeInfo currentSelection = getCurrentSelection();
                            // The unlock dialog opens only when there is a selection, it has a
                            // remote server, and its game type has a non-empty SKU id.
                            if (currentSelection == null) {
                                return;
                            }
                            final Uri requestedUriOfChoice = GameTypeChooserActivity.remoteServer(currentSelection.getServerUrls());
                            if (requestedUriOfChoice != null && !Strings.isNullOrEmpty(currentSelection.gameType.getSkuId())) {
                                controller.showUnlockDialog(currentSelection.gameType.getName(),
                                        currentSelection.gameType.getSkuId(),
                                        requestedUriOfChoice);
                            }
                        }
                    });
                    itemViewHolder.internetButtonView.setOnClickListener(onInternetClicked);
                    itemViewHolder.p2pButtonView.setOnClickListener(onP2PClicked);
                    itemViewHolder.deleteButton.setOnClickListener(onDeleteClicked);
                    view.setTag(itemViewHolder);
                }
                // !!! Changes to upstream settings DO NOT cause rows to
                // always be rebound !!! If data has changed you MUST manually rebind, or cause this
                // change to happen.
                itemViewHolder.itemButtons.setVisibility(game.isSelected() ? View.VISIBLE : View.GONE);
                itemViewHolder.gameNameTextView.setText(game.gameType.getTitle());
                itemViewHolder.playerCountTextView.setText(formatPlayerCount(game.gameType.getMinPlayers(), game.gameType.getMaxPlayers()));
                // When the 0x20000 feature bit is set, the row shows the locked view and unlock
                // button and hides the internet and P2P buttons.
                final boolean locked = (game.gameType.getSupportedFeatures() & 0x20000) != 0;
                itemViewHolder.lockedItemView.setVisibility(locked ? View.VISIBLE : View.GONE);
                itemViewHolder.lockedItemButton.setVisibility(locked ? View.VISIBLE : View.GONE);
                // The unlock button is enabled only when remoteServer finds a server among this
                // row's servers.
                itemViewHolder.lockedItemButton.setEnabled(GameTypeChooserActivity.remoteServer(game.getServerUrls()) != null);
                itemViewHolder.infoButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        String descriptionUri = game.gameType.getDescriptionUri();
                        controller.showItemDetail(game.gameType.getName(),
                                game.gameType.getTitle(),
                                game.gameType.getMinPlayers(),
                                game.gameType.getMaxPlayers(),
                                locked,
                                game.getServerUrls(),
                                game.gameType.getSkuId(),
                                Collections.<String>emptyList(),
                                null,
                                descriptionUri == null ? null : Uri.parse(descriptionUri));
                    }
                });
                // The internet button is enabled when at least one of the row's servers is not a
                // local connection according to GameContext and the row's buttons are enabled. The
                // P2P button below is the reverse, needing at least one local server.
                boolean internetConnectivity = Iterables.tryFind(game.servers.keySet(),
                        Predicates.not(GameContext.isLocalConnection)).isPresent();
                itemViewHolder.internetButtonView.setVisibility(locked ? View.GONE : View.VISIBLE);
                itemViewHolder.internetButtonView.setEnabled(internetConnectivity && game.isButtonsEnabled());
                boolean p2pConnectivity = Iterables.tryFind(game.servers.keySet(),
                        GameContext.isLocalConnection).isPresent();
                itemViewHolder.p2pButtonView.setVisibility(locked ? View.GONE : View.VISIBLE);
                itemViewHolder.p2pButtonView.setEnabled(p2pConnectivity && game.isButtonsEnabled());
                boolean isAlpha = (game.gameType.getSupportedFeatures() & 8) != 0;
                itemViewHolder.alphaImage.setVisibility(isAlpha ? View.VISIBLE : View.GONE);
                // The same 0x1000 bit decides the delete button here, the sandbox image below and
                // the last-place ordering in GameTypeOrder.
                boolean isTemplate = (game.gameType.getSupportedFeatures() & 0x1000) != 0;
                itemViewHolder.deleteButton.setVisibility(isTemplate ? View.VISIBLE : View.GONE);
                boolean isSandboxGame = (game.gameType.getSupportedFeatures() & 0x1000) != 0;
                itemViewHolder.sandboxImage.setVisibility(isSandboxGame ? View.VISIBLE : View.GONE);
                // The info button appears only for game types whose max players is 1.
                boolean isSinglePlayer = game.gameType.getMaxPlayers() == 1;
                itemViewHolder.infoButton.setVisibility(isSinglePlayer ? View.VISIBLE : View.GONE);
                break;
            case VIEW_TYPE_SPACER:
                // A spacer view is inflated once and then reused as it is, disabled, with nothing
                // to bind.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_item_spacer, parent, false);
                    view.setEnabled(false);
                }
                break;
        }
        return view;
    }

    /**
     * These values must stay within 0 to getViewTypeCount() - 1, which here means 0, 1 and 2.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_SPACER = 2;

    /**
     * Sorts each section separately, so a row never moves between single-player and multi-player.
     */
    private void sort(Comparator<GameTypeInfo> comparator) {
        for (List<GameTypeInfo> sectionGameTypes : items) {
            Collections.sort(sectionGameTypes, comparator);
        }
        notifyDataSetChanged();
    }

    /**
     * Animates at the new row's index within its section, then notifies the list.
     */
    private void add(GameTypeInfo gameType) {
        int section = gameType.gameType.getMaxPlayers() == 1 ? SECTION_SINGLE_PLAYER : SECTION_MULTI_PLAYER;
        items.get(section).add(gameType);
        listAnimator.animateShowHide(true,
                items.get(section).size() - 1,
                0);
        notifyDataSetChanged();
    }

    private String formatPlayerCount(int minPlayers, int maxPlayers) {
        return formatPlayerCount(getContext().getResources(), minPlayers, maxPlayers);
    }

    /**
     * Uses the plural resource when the range has one value, so min 2 and max 2 gives the nPlayers
     * quantity string for 2. Otherwise it fills the default pattern with both bounds, for example
     * 2 and 4.
     */
    public static String formatPlayerCount(Resources r, int minPlayers, int maxPlayers) {
        String text;
        if (minPlayers == maxPlayers) {
            text = r.getQuantityString(R.plurals.nPlayers, minPlayers, minPlayers);
        } else {
            text = String.format(
                    r.getString(R.string.player_count_default),
                    minPlayers,
                    maxPlayers
            );
        }
        return text;
    }

    /**
     * A null item can only be the trailing spacer, and a String can only be a section header.
     */
    public int getItemViewType(int position) {
        Object o = getItem(position);
        return o == null ? VIEW_TYPE_SPACER : (o instanceof String ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM);
    }

    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Each section adds one header plus its rows, and one more is added for the spacer. With 2
     * single-player and 3 multi-player rows this gives (1+2)+(1+3)+1 = 8.
     */
    public int getCount() {
        int c = 0;
        for (List<GameTypeInfo> section : items) {
            c += 1 + section.size();
        }
        return c + 1;
    }

    /**
     * Walks the sections, subtracting each one's header and rows until the position lands inside a
     * section. With section sizes 2 and 3, position 3 becomes 3-3 = 0, which is the multi-player
     * header. Position 4 becomes 1, the first multi-player row. Position 7 reduces to 4 and then
     * to 0 after the loop, which is the spacer. Position 8 leaves 1 and throws.
     */
    public Object getItem(int pos) {
        // items can be:
        // - GameTypeInfo instances
        // - null (representing a spacer)
        // - the section headers
        int position = pos;
        for (int sectionIdx = 0; sectionIdx < items.size(); ++sectionIdx) {
            if (position == 0) {
                // return the section name string (the header in the adapter)
                return sectionHeaders.get(sectionIdx);
            }
            List<GameTypeInfo> gameTypes = items.get(sectionIdx);
            if (position > gameTypes.size()) {
                position -= gameTypes.size() + 1;
            } else {
                return items.get(sectionIdx).get(position - 1);
            }
        }
        if (position != 0) {
            throw new IndexOutOfBoundsException(String.format(Locale.US, "0 <= %d < %d", pos, getCount()));
        }
        // the trailing spacer
        return null;
    }

    /**
     * Recomputes the header and spacer positions from the section sizes. With sizes 2 and 3,
     * position 0 gets 0, position 3 gets -1, position 7 gets -2, and every other position gets its
     * row's rowId, state bits included.
     */
    public long getItemId(int position) {
        long rowId;
        // return a unique ID for the row, with special values for:
        // 0 (single player header)
        // -1 (multiplayer header)
        // -2 (spacer)
        // any other row is the item's row id
        if (position == 0) {
            rowId = ID_SINGLE_PLAYER_HEADER;
        } else if (position == items.get(SECTION_SINGLE_PLAYER).size() + 1) {
            rowId = ID_MULTI_PLAYER_HEADER;
        } else if (position == items.get(SECTION_SINGLE_PLAYER).size() +
                items.get(SECTION_MULTI_PLAYER).size() + 2) {
            rowId = ID_SPACER;
        } else {
            GameTypeInfo gameTypeInfo = (GameTypeInfo) getItem(position);
            rowId = gameTypeInfo != null ? gameTypeInfo.rowId : ID_SINGLE_PLAYER_HEADER;
        }
        return rowId;
    }

    /**
     * Ids carry the state counter, so a row's id changes after addUri, setButtonsEnabled or a
     * change in feature bits.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Clicks on headers or the spacer are ignored. Selecting a new row clears the selected flag on
     * every other row, but animates the hiding only for rows currently on screen. Clicking a row
     * that is already selected skips the animation yet still notifies the list.
     */
    public void setCurrentSelection(ListView listView, View itemView, int position) {
        Object o = getItem(position);
        if (o instanceof GameTypeInfo) {
            GameTypeInfo gti = (GameTypeInfo) o;
            if (!gti.isSelected()) {
                // deselect any other selected item, then select this one and show its buttons (animated)
                ListAnimator animator = listAnimator;
                for (int i = 0; i < getCount(); i++) {
                    Object item = getItem(i);
                    if (item instanceof GameTypeInfo) {
                        GameTypeInfo candidate = (GameTypeInfo) item;
                        if (candidate.isSelected() && candidate != gti) {
                            candidate.setSelected(false);
                            // Converts the adapter index to a child index. Rows scrolled off
                            // screen just lose the flag and are drawn without buttons when next
                            // bound.
                            int wrappedPos = i - listView.getFirstVisiblePosition(); // index relative to the first visible row
                            if (wrappedPos >= 0 && wrappedPos < listView.getChildCount()) {
                                log.log(Level.FINEST, "Hiding row {0}", i);
                                animator.animateShowHide(false, i, R.id.game_type_list_item_buttons);
                            }
                        }
                    }
                }
                gti.setSelected(true);
                currentSelection = gti;
                log.log(Level.FINEST, "Showing row {0}", position);
                animator.animateShowHide(true, position, R.id.game_type_list_item_buttons);
            }
            notifyDataSetChanged();
        }
    }

    GameTypeInfo getCurrentSelection() {
        return currentSelection;
    }

    /**
     * Bumps every row's state, so every row id changes and each row redraws its enabled state.
     */
    public void setButtonsEnabled(boolean isEnabled) {
        log.log(Level.FINEST, "Buttons {0}", !isEnabled ? "DISABLED" : "ENABLED");
        for (int i = 0; i < getCount(); i++) {
            Object o = getItem(i);
            if (o instanceof GameTypeInfo) {
                ((GameTypeInfo) o).setButtonsEnabled(isEnabled);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Caches the header's text view so recycled header rows skip the lookup.
     */
    private static class HeaderViewHolder {

        final TextView sectionNameTextView;

        private HeaderViewHolder(View view) {
            sectionNameTextView = (TextView) view.findViewById(R.id.gameTypeChooserSectionNameTextView);
        }
    }

    /**
     * Caches the item row's views so binding a recycled row performs no lookups.
     */
    private static class ItemViewHolder {

        final View itemButtons;
        final TextView gameNameTextView;
        final TextView playerCountTextView;
        final Button internetButtonView;
        final Button p2pButtonView;
        final ImageView alphaImage;
        final ImageView deleteButton;
        final ImageView sandboxImage;
        final View lockedItemView;
        final View lockedItemButton;
        final View infoButton;

        private ItemViewHolder(View view) {

            this.itemButtons = view.findViewById(R.id.game_type_list_item_buttons);
            this.gameNameTextView = (TextView) view.findViewById(R.id.gameNameView);
            this.playerCountTextView = (TextView) view.findViewById(R.id.playerCountTextView);
            this.internetButtonView = (Button) view.findViewById(R.id.game_type_list_item_internet_button);
            this.p2pButtonView = (Button) view.findViewById(R.id.game_type_list_item_p2p_button);
            this.alphaImage = (ImageView) view.findViewById(R.id.game_type_alpha);
            this.deleteButton = (ImageView) view.findViewById(R.id.game_type_list_item_delete_button);
            this.sandboxImage = (ImageView) view.findViewById(R.id.game_type_sandbox);
            this.lockedItemButton = view.findViewById(R.id.locked_item_button);
            this.lockedItemView = view.findViewById(R.id.locked_item_view);
            this.infoButton = view.findViewById(R.id.game_type_info);
        }
    }

    /**
     * Holds one game type row. Its servers map goes from each server's app root Uri to that
     * server's status, and the row is removed once this map becomes empty during a server update.
     */
    static class GameTypeInfo {
        GameTypeDTO gameType;
        private boolean selected;
        private boolean buttonsEnabled = true;
        // animation states
        boolean animationPending = false;
        int viewType = VIEW_TYPE_ITEM;
        private final Map<Uri, ServerStatusDTO> servers;
        {
            servers = Maps.newHashMap();
        }
        /**
         * The low 32 bits hold the fixed row number given at construction, and the bits above them
         * hold the state counter that bumpState advances.
         */
        private long rowId;

        GameTypeInfo(int rowId) {
            this.rowId = rowId;
        }

        int getRowNumber() {
            return (int) (rowId & ID_NUMBER_MASK);
        }

        boolean isSelected() {
            return selected;
        }

        void setSelected(boolean so) {
            selected = so;
        }

        /**
         * Replacing the status for a Uri that is already present still bumps the state.
         */
        void addUri(Uri key, ServerStatusDTO value) {
            servers.put(key, value);
            bumpState();
        }

        void setButtonsEnabled(boolean be) {
            buttonsEnabled = be;
            bumpState();
        }

        /**
         * The state is bumped only when the features actually change, so repeating the same value
         * does not alter the row id.
         */
        void setFeatures(int supportedFeatures) {
            if (supportedFeatures != gameType.getSupportedFeatures()) {
                gameType.setSupportedFeatures(supportedFeatures);
                bumpState();
            }
        }

        boolean isButtonsEnabled() {
            return buttonsEnabled;
        }

        /**
         * Returns the map's live key view, so callers see servers being added and removed later.
         */
        Set<Uri> getServerUrls() {
            return servers.keySet();
        }

        /**
         * With rowId 0x0000000100000005, the state becomes 0x200000000, giving 0x0000000200000005.
         * At 0x7FFFFFFF00000005, adding 1 << 32 gives 0x8000000000000000, which the mask reduces
         * to 0, leaving 0x0000000000000005 with the row number untouched.
         */
        void bumpState() {
            // adds 1 to the state field, wrapping around within the state mask so the high bit
            // is never set by the increment.
            long bumpedState = (rowId & ID_STATE_MASK) + (1L << 32L) & ID_STATE_MASK;
            rowId = (rowId & ~ID_STATE_MASK) | bumpedState;
            log.log(Level.FINEST, "Bumped state to 0x{0}", Long.toHexString(rowId));
        }

        /**
         * Returns null for a Uri the row does not have.
         */
        ServerStatusDTO getStatus(Uri serverUri) {
            return servers.get(serverUri);
        }
    }

    /**
     * Puts rows with the 0x1000 feature bit last. Other rows are ordered by ascending min players,
     * with ties broken by name. For example, min players 2 against 4 gives -2, so the 2-player row
     * comes first.
     */
    private static class GameTypeOrder implements Comparator<GameTypeInfo> {

        @Override
        public int compare(GameTypeInfo o1, GameTypeInfo o2) {
            int diff;
            boolean g1Template = (o1.gameType.getSupportedFeatures() & 0x1000) != 0;
            boolean g2Template = (o2.gameType.getSupportedFeatures() & 0x1000) != 0;
            if (g1Template != g2Template) {
                diff = g1Template ? +1 : -1;
            } else {
                diff = o1.gameType.getMinPlayers() != o2.gameType.getMinPlayers() ?
                        o1.gameType.getMinPlayers() - o2.gameType.getMinPlayers() :
                        o1.gameType.getName().compareTo(o2.gameType.getName());
            }
            return diff;
        }
    }
}
