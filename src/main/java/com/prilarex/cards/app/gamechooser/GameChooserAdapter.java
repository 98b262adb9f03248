/*
 * Builds the game list as up to two sections: local games (rows whose isP2p flag is set) and
 * internet games, each with a header row shown only when the section has rows. Each server
 * discovery callback creates a client, stores the server's status and service record, registers an
 * event-bus listener and connects. When the connection completes, and again on every game-list or
 * hosted-game change message, fetchGames drops that server's rows and pages through its listing or
 * search results. Each returned game goes through addRemoveOrUpdate, which keeps only WAITING
 * games. Discovery results count only between onStart and onStop, and queryDTO switches every
 * fetch between listing and search.
 */
package com.prilarex.cards.app.gamechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.R;
import com.prilarex.cards.app.ClientService;
import com.prilarex.cards.app.lobby.AbstractLobbyActivity;
import com.prilarex.cards.app.lobby.VersionCheck;
import com.prilarex.cards.app.serverbrowser.GameServer;
import com.prilarex.cards.app.serverbrowser.IPScanServiceFinder;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.client.ClientException;
import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.rest.api.HostedGameSearchQueryDTO;
import com.prilarex.cards.rest.api.HostedGameSearchResultDTO;
import com.prilarex.cards.rest.api.JoiningInfoDTO;
import com.prilarex.cards.rest.api.PlayerDTO;
import com.prilarex.cards.rest.api.ServerStatusDTO;
import com.prilarex.cards.websocket.api.GameListChangedMessage;
import com.prilarex.cards.websocket.api.HostedGameChangedMessage;
import com.prilarex.util.android.ListAnimator;
import com.prilarex.util.android.p2p.ServiceRecord;
import com.prilarex.utils.Callback;
import com.prilarex.utils.id.Uuids;
import com.prilarex.xml.bind.api.XmlBindException;

import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.Response;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Adapter for a list of available hosted games.
 */
class GameChooserAdapter extends BaseAdapter implements Iterable<HostedGameInfo> {
    private static final Logger log = Logger.getLogger(GameChooserAdapter.class.getName());
    /**
     * View type codes returned by getItemViewType; getViewTypeCount reports 2, so these must stay
     * 0 and 1.
     */
    private static final int ITEM_TYPE_HEADER = 0, ITEM_TYPE_GAME = 1;
    private final Activity activity;
    /**
     * Takes adapter positions, so remove and addRemoveOrUpdate compute a row's position while that
     * row is in the lists.
     */
    private final ListAnimator animator;
    // List of servers to which we have established connections so far.
    private final Map<CardsClient, ServerStatusDTO> servers = Maps.newHashMap();
    // Listeners for connected servers.
    private final Map<CardsClient, Object> listeners = Maps.newHashMap();
    // Service records of connected servers, or null for servers found without one.
    private final Map<CardsClient, ServiceRecord> serviceRecords = Maps.newHashMap();
    // Current search query DTO.  If this is null, then it means that we're displaying the results of listing
    // games on the server rather than performing a search for games matching certain criteria.
    private HostedGameSearchQueryDTO queryDTO = null;
    /**
     * Rows whose isP2p flag is set; addRemoveOrUpdate chooses between this list and internetItems
     * by that flag.
     */
    private final List<HostedGameInfo> localItems = Lists.newArrayList();
    private final List<HostedGameInfo> internetItems = Lists.newArrayList();
    /**
     * Header rows draw their ids from nextId, like game rows, so every id stays distinct and
     * hasStableIds can return true.
     */
    private final TextListItem localGamesHeader;
    private final TextListItem internetGamesHeader;
    /**
     * Gets QUERYING, FAILED and CONNECTED updates for service records, and can be replaced through
     * setP2PProvider.
     */
    private P2PProvider p2pProvider;
    private boolean reportUserMode;
    /**
     * Set by onStart and cleared by onStop; discovery callbacks that arrive while it is false do
     * nothing.
     */
    private boolean started = false;

    // A viewmodel identifier generator.
    private int nextId = 0;

    /**
     * The headers take ids 1 and 2, so the first game row gets id 3.
     */
    public GameChooserAdapter(final P2PProvider p2pProvider, ListView listView, Activity parentActivity, int resource) {
        activity = parentActivity;
        animator = new ListAnimator(listView);
        this.p2pProvider = p2pProvider;
        localGamesHeader = new TextListItem(++nextId, activity.getString(R.string.local_games));
        internetGamesHeader = new TextListItem(++nextId, activity.getString(R.string.internet_games));
    }

    /**
     * Returns the callback for one discovered server; serviceRecord is null for servers found by
     * the well-known-server scan in onStart, and every record update below is skipped in that
     * case.
     */
    Callback<GameServer> onServerDiscovered(final ServiceRecord serviceRecord) {
        return new Callback<GameServer>() {
            @Override
            public void call(GameServer value) {
                if (started) {
                    if (serviceRecord != null) {
                        // Marked before the version check, so the record shows progress even when
                        // the server turns out to be incompatible.
                        p2pProvider.updateServiceRecord(serviceRecord, ServiceRecord.ExtraStatus.QUERYING);
                    }
                    log.log(Level.INFO, "Evaluating remote host {0}", value.getHost());
                    if (VersionCheck.checkServerCompatibility(activity, value)) {
                        try {
                            final URL valueServerUrl = value.getServerUrl();
                            // strip off everything after the authority, and then add our own path
                            final Uri serverUri = Uri.parse(valueServerUrl.getProtocol() + "://" + valueServerUrl.getAuthority()).buildUpon().appendEncodedPath("cards-server/").build();
                            final CardsClient client = ClientService.get().createCardsClient(activity, serverUri);
                            // The client goes into the maps before connect, so executeSearch and
                            // onServerRemoved can reach it while the connection is still pending.
                            servers.put(client, value.getStatus());
                            serviceRecords.put(client, serviceRecord);
                            // Registered before connect, so change messages that arrive right
                            // after the connection opens still trigger a fetch.
                            client.getEventBus().register(messageListener(client, serverUri, serviceRecord, value.getStatus()));
                            ((AbstractLobbyActivity) activity).showMessageOfTheDay(client);
                            log.log(Level.INFO, "Probing {0}", value.getHost());
                            client.connect(new SimpleMainThreadCallback<Void>(activity) {
                                @Override
                                protected void completedImpl(Void v) {
                                    // The first fetch runs only after a successful connection.
                                    fetchGames(client, serverUri, serviceRecord, value.getStatus());
                                }

                                @Override
                                protected void failedImpl(Throwable t) {
                                    if (serviceRecord != null) {
                                        p2pProvider.updateServiceRecord(serviceRecord, ServiceRecord.ExtraStatus.FAILED);
                                    }

                                    // The record is marked FAILED first, then the base class
                                    // handles the failure.
                                    super.failedImpl(t);
                                }
                            });
                        } catch (ParserConfigurationException | XmlBindException | ClientException e) {
                            log.log(Level.SEVERE, "Unable to create client for server.", e);
                        }
                    } else {
                        // An incompatible server gets no client, and its record is marked FAILED.
                        if (serviceRecord != null) {
                            p2pProvider.updateServiceRecord(serviceRecord, ServiceRecord.ExtraStatus.FAILED);
                        }
                    }
                }
            }
        };
    }

    /**
     * Finds each local row from the removed service, then closes and drops every client whose
     * server authority (host and port) matches that row's server URI.
     */
    void onServerRemoved(ServiceRecord serviceRecord) {
        final String fullyQualifiedServiceName = serviceRecord.getFQServiceName();
        // Only local items carry an fqInstanceName taken from a service record, so only those can
        // match a removed service. The loop runs over a copy because remove changes localItems.
        for (HostedGameInfo hgi : Lists.newArrayList(localItems)) {
            if (fullyQualifiedServiceName.equals(hgi.fqInstanceName)) {
                final String authority = hgi.serverUri.getAuthority();
                Iterator<CardsClient> itClients = servers.keySet().iterator();
                while (itClients.hasNext()) {
                    CardsClient client = itClients.next();
                    if (authority.equals(client.getCardsServerURI().getAuthority())) {
                        client.close();
                        // Removing through the iterator lets servers shrink while its key set is
                        // being walked; the other two maps are then cleaned for the same client.
                        itClients.remove();
                        listeners.remove(client);
                        serviceRecords.remove(client);
                    }
                }
                // remove animates the row out using its current position before it leaves the
                // list.
                remove(hgi);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * started is set before the scan starts, so callbacks from the scan are accepted. Rows and all
     * three client maps are reset first, so nothing from an earlier start remains.
     */
    public void onStart() {
        p2pProvider.setGameChooserAdapter(this);
        // clear any existing
        clear();
        servers.clear();
        listeners.clear();
        serviceRecords.clear();
        started = true;
        IPScanServiceFinder.findWellKnownServers(activity, onServerDiscovered(null));
    }

    public void onStop() {
        // Cleared first, so discovery callbacks that arrive late are ignored.
        started = false;
        p2pProvider.setGameChooserAdapter(null);
        for (CardsClient client : servers.keySet()) {
            client.close();
            // Uses the listener recorded by messageListener for this client, so the same object
            // that was registered is unregistered.
            client.getEventBus().unregister(listeners.get(client));
        }
        listeners.clear();
    }

    private void clear() {
        // Empty sections also lose their headers, because getCount counts a header only for a
        // non-empty section.
        internetItems.clear();
        localItems.clear();
        notifyDataSetChanged();
    }

    void discoverGames(URL url, ServiceRecord serviceRecord) {
        // Probes one known URL; the service record travels with the callback so its status can be
        // updated.
        IPScanServiceFinder.findServerWithURL(activity, url, onServerDiscovered(serviceRecord));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ListItem item = getItem(position);
        final int itemType = getItemViewType(position);

        // A new view is inflated only when there is nothing to recycle. A recycled view always has
        // the same type, because the list recycles by getItemViewType.
        if (convertView == null) {
            switch (itemType) {
                case ITEM_TYPE_GAME:
                    convertView = activity.getLayoutInflater().inflate(R.layout.game_chooser_list_item, parent, false);
                    break;
                // Any unexpected type falls through to the header layout.
                default:
                case ITEM_TYPE_HEADER:
                    convertView = activity.getLayoutInflater().inflate(R.layout.game_chooser_section_header, parent, false);
                    break;
            }
        }

        if (itemType == ITEM_TYPE_GAME) {
            TextView gameTextView = (TextView) convertView.findViewById(R.id.gameTextView);
            HostedGameInfo gameItem = (HostedGameInfo) item;
            gameTextView.setText(gameItem.hostedGame.getTitle());
            TextView playerCountTextView = (TextView) convertView.findViewById(R.id.playerCountTextView);
            final int nPlayers = gameItem.hostedGame.getPlayerIds().size();
            playerCountTextView.setText(playerCountTextView.getResources().getQuantityString(R.plurals.nPlayers, nPlayers, nPlayers));
            final UUID ownerPlayerId = gameItem.hostedGame.getOwnerPlayerId();
            // The owner is looked up by id among the game's players; if the owner is not found,
            // the hosted-by text is blank.
            Optional<PlayerDTO> owner = Iterables.tryFind(gameItem.hostedGame.getPlayers(), Uuids.<PlayerDTO>withId(ownerPlayerId));
            TextView hostedByTextView = (TextView) convertView.findViewById(R.id.hostedByTextView);
            if (owner.isPresent()) {
                hostedByTextView.setText(hostedByTextView.getResources().getString(R.string.hosted_by, owner.get().getName()));
            } else {
                hostedByTextView.setText("");
            }
            ImageButton reportUserButton = (ImageButton) convertView.findViewById(R.id.report_user_button);
            // The report button appears only on internet games while report mode is on.
            if (gameItem.isP2p || !reportUserMode) {
                reportUserButton.setVisibility(View.GONE);
            } else {
                reportUserButton.setVisibility(View.VISIBLE);
                // The row position is stored in the tag, so one shared listener can serve every
                // row.
                reportUserButton.setTag(position);
                reportUserButton.setOnClickListener(reportUserClickListener);
            }
        } else {
            TextView headingTextView = (TextView) convertView.findViewById(R.id.gameSectionHeaderTextView);
            headingTextView.setText(((TextListItem)item).text);
        }
        return convertView;
    }

    private final View.OnClickListener reportUserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads back the position stored by getView and looks up that row through getItem.
            int position = (Integer) v.getTag();
            reportUser((HostedGameInfo) getItem(position));
        }
    };

    @Override
    public int getCount() {
        // Each non-empty section adds a header plus its rows; for example, 2 local and 3 internet
        // games give 1+2+1+3 = 7.
        int n = 0;
        if (!localItems.isEmpty()) {
            n += 1 + localItems.size();
        }
        if (!internetItems.isEmpty()) {
            n += 1 + internetItems.size();
        }
        return n;
    }

    /**
     * Returns an item's adapter position using the same layout as getItem, or -1 when it is in
     * neither list. Example: with 2 local rows, internet row 0 gets startPos 1+2 = 3, plus 1 for
     * its header, so position 4.
     */
    public int getPositionOf(ListItem hostedGameInfo) {
        int result = -1;
        int startPos = 0;

        int localItemsIndex = -1;
        if (!localItems.isEmpty()) {
            startPos++;
            // indexOf uses HostedGameInfo.equals, so a freshly built info finds the existing row
            // for the same game on the same server.
            if ((localItemsIndex = localItems.indexOf(hostedGameInfo)) != -1) {
                return startPos + localItemsIndex;
            } else {
                startPos += localItems.size();
            }
        }

        int internetItemsIndex = internetItems.indexOf(hostedGameInfo);
        if (internetItemsIndex != -1) {
            startPos++;
            result = startPos + internetItemsIndex;
        }

        return result;
    }

    @Override
    public ListItem getItem(int position) {
        // Walks the sections in display order, subtracting each header and section size. With 2
        // local rows, position 3 becomes 2, then 0, which is the internet header, and position 4
        // is internet row 0. Positions past the end throw.
        if (!localItems.isEmpty()) {
            if (position == 0) {
                return localGamesHeader;
            }
            --position;
            if (position < localItems.size()) {
                return localItems.get(position);
            }
            position -= localItems.size();
        }

        if (!internetItems.isEmpty()) {
            if (position == 0) {
                return internetGamesHeader;
            }
            --position;
            if (position < internetItems.size()) {
                return internetItems.get(position);
            }
        }

        throw new IndexOutOfBoundsException("Invalid index " + position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are fixed when an item is built, so a row keeps its id while positions shift around
        // it.
        return getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Game rows are HostedGameInfo; every other item is treated as a header.
        return getItem(position) instanceof HostedGameInfo ? ITEM_TYPE_GAME : ITEM_TYPE_HEADER;
    }

    @Override
    public Iterator<HostedGameInfo> iterator() {
        // Yields game rows only, local first, in display order; fetchGames filters this to find a
        // server's rows.
        return Iterators.concat(localItems.iterator(), internetItems.iterator());
    }

    /**
     * Asks for confirmation. Yes sends the report through each connected client whose server URI
     * string equals the game's; No only dismisses the dialog.
     */
    private void reportUser(final HostedGameInfo item) {
        new AlertDialog.Builder(activity)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        for (CardsClient client : servers.keySet()) {
                            if (item.serverUri.toString().equals(client.getCardsServerURI().toString())) {
                                sendReport(client, item.hostedGame.getOwnerPlayerId());
                            }
                        }
                    }
                })
                .setTitle(R.string.report_user_dialog_title)
                .setMessage(R.string.report_user_dialog_message)
                .show();
    }

    private void sendReport(CardsClient client, UUID userToReport) {
        new JoiningInfoDTO().setName(null);
        // Reports the game owner's id; the toast appears only for a 2xx response.
        client.getUserClient().reportUser(userToReport).submit(new SimpleMainThreadCallback<Response>(activity) {
            @Override
            protected void completedImpl(Response response) {
                if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                    Toast.makeText(activity, R.string.report_received, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /*
     * Create an event listener on the server to receive live updates as to when games are created and deleted.
     */
    private Object messageListener(final CardsClient client, final Uri serverUri, final ServiceRecord serviceRecord, final ServerStatusDTO serverStatus) {
        // Guava's EventBus delivers each message to the @Subscribe method whose parameter type
        // matches. A hosted-game change triggers the same full refetch as a list change.
        final Object listener = new Object() {
            @Subscribe
            public void onGameListChangedMessage(GameListChangedMessage message) {
                fetchGames(client, serverUri, serviceRecord, serverStatus);
            }

            @Subscribe
            public void onCardsMessage(HostedGameChangedMessage message) {
                onGameListChangedMessage(null);
            }
        };
        // Keep a reference to this listener so that it can be unregistered later.
        listeners.put(client, listener);
        return listener;
    }

    /**
     * Refreshes one server. It removes every row whose serverUri equals this one, then requests
     * page 0 of the listing, or of the search when queryDTO is set. Results arrive asynchronously
     * through the paging callback.
     */
    private void fetchGames(final CardsClient client, final Uri serverUri, final ServiceRecord serviceRecord, final ServerStatusDTO serverStatus) {
        // Matching rows are copied to a list first, because remove changes the lists that this
        // adapter iterates over.
        List<HostedGameInfo> infosToRemove = Lists.newArrayList(Iterables.filter(this, new Predicate<HostedGameInfo>() {
            @Override
            public boolean apply(HostedGameInfo input) {
                assert input != null;
                return input.serverUri.equals(serverUri);
            }
        }));

        for (HostedGameInfo info : infosToRemove) {
            remove(info);
        }

        if (queryDTO == null) {
            client.getHostedGames(0).submit(fetchGames(client, serverUri, 0, serviceRecord, serverStatus));
        } else {
            client.search(queryDTO, 0).submit(fetchGames(client, serverUri, 0, serviceRecord, serverStatus));
        }
        notifyDataSetChanged();
    }

    public void remove(HostedGameInfo info) {
        // The position is computed before removal, while the row still exists. The row is removed
        // from both lists, since either one may hold it.
        int oldPos = getPositionOf(info);
        if (oldPos != -1) {
            animator.animateShowHide(false, oldPos, 0);
        }
        localItems.remove(info);
        internetItems.remove(info);
    }

    /**
     * Builds the callback for one page. It marks the service record CONNECTED, turns each hit into
     * a row with a fresh id, then requests the next page if more remain. For example, with a total
     * of 45 and 20 hits per page, requests start at 0, 20 and 40, and the last one returns 5 hits,
     * which stops the paging. queryDTO is read again for each page.
     */
    private InvocationCallback<HostedGameSearchResultDTO> fetchGames(final CardsClient client, final Uri serverUri, final int startIndex, final ServiceRecord serviceRecord, final ServerStatusDTO serverStatus) {
        log.log(Level.INFO, "Fetching games for {0}", serverUri.toString());
        return new SimpleMainThreadCallback<HostedGameSearchResultDTO>(activity) {
            @Override
            protected void completedImpl(HostedGameSearchResultDTO response) {
                String fullyQualifiedInstanceName = "";
                if (serviceRecord != null) {
                    p2pProvider.updateServiceRecord(serviceRecord, ServiceRecord.ExtraStatus.CONNECTED);
                    fullyQualifiedInstanceName = serviceRecord.getFQServiceName();
                }
                for (HostedGameDTO dto : response.getHits()) {
                    // Whether the server URI counts as p2p or single player decides which section
                    // the row goes into.
                    HostedGameInfo info = new HostedGameInfo(++nextId, AbstractLobbyActivity.isP2pOrSinglePlayer(serverUri, activity), serverStatus, fullyQualifiedInstanceName);
                    info.serverUri = serverUri;
                    info.hostedGame = dto;
                    addRemoveOrUpdate(info);
                }
                if (startIndex + response.getHits().size() < response.getTotalSize()) {
                    int newStart = startIndex + response.getHits().size();
                    if (queryDTO == null) {
                        client.getHostedGames(newStart).submit(fetchGames(client, serverUri, newStart, serviceRecord, serverStatus));
                    } else {
                        client.search(queryDTO, newStart).submit(fetchGames(client, serverUri, newStart, serviceRecord, serverStatus));
                    }
                }
            }
        };
    }

    private void addRemoveOrUpdate(HostedGameInfo info) {
        // Only WAITING games are listed. A known game keeps its existing row and id and gets the
        // new DTO. A new game is appended and animated in at its new position. Any other state
        // removes the row.
        if (info.hostedGame.getState() == HostedGameDTO.State.WAITING) {
            List<HostedGameInfo> infos;
            if (info.isP2p) {
                infos = localItems;
            } else {
                infos = internetItems;
            }
            final int index = infos.indexOf(info);
            if (index != -1) {
                // update information
                HostedGameInfo existingItem = infos.get(index);
                existingItem.hostedGame = info.hostedGame;
            } else {
                infos.add(info);
                animator.animateShowHide(true, getPositionOf(info), 0);
            }
        } else {
            remove(info);
        }
        notifyDataSetChanged();
    }

    void setReportUserMode(boolean enabled) {
        // The refresh re-binds rows, so report buttons appear or hide right away.
        reportUserMode = enabled;
        notifyDataSetChanged();
    }

    /**
     * Executes a search on all configured servers for hosted games matching the specified query string.
     *
     * @param query The query string.
     */
    void executeSearch(String query) {
        // A non-empty query stores a new DTO and refetches every connected server. A null or empty
        // query refetches only when a search was active, and only after resetting queryDTO to
        // null.
        if (!Strings.isNullOrEmpty(query)) {
            queryDTO = new HostedGameSearchQueryDTO();
            queryDTO.setQueryString(query);
            for (CardsClient client : servers.keySet()) {
                fetchGames(client, Uri.parse(client.getCardsServerURI().toString()), serviceRecords.get(client), servers.get(client));
            }
        } else {
            // Clear the existing query by setting query DTO to null.
            HostedGameSearchQueryDTO oldQuery = queryDTO;
            if (oldQuery != null) {
                queryDTO = null;
                for (CardsClient client : servers.keySet()) {
                    fetchGames(client, Uri.parse(client.getCardsServerURI().toString()), serviceRecords.get(client), servers.get(client));
                }
            }
        }
    }

    /**
     * Clears the game listing of any previous searches.
     */
    void clearSearch() {
        executeSearch(null);
    }

    /**
     * Registers with the new provider and refreshes the list. clearSearch then refetches every
     * server only if a search was active.
     */
    void setP2PProvider(P2PProvider p2pProvider) {
        this.p2pProvider = p2pProvider;
        p2pProvider.setGameChooserAdapter(this);
        notifyDataSetChanged();
        clearSearch();
    }
}
