/*
 * Fills a drag-and-drop list with the players of the current hosted game, and refreshes it from
 * the server whenever an event bus reports a player-state change or a change to this game. Each
 * refresh runs a background fetch of the hosted game. Back on the main thread it rebuilds the
 * rows, pairs each player with its partner, and attaches cached avatars or starts fetching the
 * missing ones. The isDirty flag collapses overlapping refresh requests. The owning fragment must
 * call onResume and onPause, and call onGameClientStarted once a game client exists, so the
 * adapter registers and unregisters with the two event buses. Rows colour names by player state
 * and offer the host a kick button; dropping a row sends the player's new index to the server.
 */
package com.prilarex.cards.app.joining;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.R;
import com.prilarex.cards.app.avatar.PlayerAvatar;
import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.client.GameClient;
import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.cards.rest.api.PlayerDTO;
import com.prilarex.cards.websocket.api.HostedGameChangedMessage;
import com.prilarex.cards.websocket.api.PlayerStateChangedMessage;
import com.terlici.dragndroplist.DragNDropAdapter;
import com.terlici.dragndroplist.DragNDropListView;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Response;

/**
 * Implements Iterable so callers can run Guava filters over the current rows.
 */
public class JoinersAdapter extends ArrayAdapter<JoinerItem> implements DragNDropAdapter, Iterable<JoinerItem> {
    private static final Logger log = Logger.getLogger(JoinersAdapter.class.getName());
    private final Fragment parentFragment;
    private final PlayersFragment.PlayersFragmentController controller;
    private final GameContext gameContext;
    private final CardsClient client;
    private final boolean dragEnabled;
    /**
     * The three state colours are resolved once from the context's theme in the constructor.
     */
    private final int COLOUR_WAITING;
    private final int COLOUR_LOGGED_OUT;
    private final int COLOUR_QUIT;
    /**
     * Set by every scheduleUpdate and cleared by the task that actually performs the fetch.
     */
    private final AtomicBoolean isDirty = new AtomicBoolean(true);
    /**
     * Records whether this adapter joined the game client's bus, so onPause unregisters from it
     * only after onGameClientStarted.
     */
    private boolean registeredWithGameClient;
    /**
     * Avatar bitmaps keyed by player id; they outlive list rebuilds because clear() drops rows but
     * not this map.
     */
    private Map<UUID, Bitmap> imageMap = Maps.newHashMap();

    JoinersAdapter(Fragment parentFragment, PlayersFragment.PlayersFragmentController controller, GameContext gameContext, CardsClient client, Context context, boolean dragEnabled) {
        // ArrayAdapter inflates the row layout and writes item.toString() into gameTextView;
        // getView then overwrites that text with the player name.
        super(context, R.layout.joiners_list_item, R.id.gameTextView);
        this.parentFragment = parentFragment;
        this.client = client;
        this.controller = controller;
        this.gameContext = gameContext;
        this.dragEnabled = dragEnabled;
        Resources res = context.getResources();
        this.COLOUR_WAITING = ResourcesCompat.getColor(res, R.color.joiner_waiting, context.getTheme());
        this.COLOUR_LOGGED_OUT = ResourcesCompat.getColor(res, R.color.joiner_logged_out, context.getTheme());
        this.COLOUR_QUIT = ResourcesCompat.getColor(res, R.color.joiner_quit, context.getTheme());

    }

    /**
     * Not filtered by game id, so a player-state change anywhere on this bus triggers a refresh.
     */
    @Subscribe
    public void onPlayerStateChangedMessage(PlayerStateChangedMessage msg) {
        scheduleUpdate();
    }

    @Subscribe
    public void onHostedGameChangedMessage(HostedGameChangedMessage message) {
        log.log(Level.INFO, "Got hostedGameChangedMessage");
        // Objects.equal tolerates a null game id on either side; a refresh is scheduled only for
        // the current game.
        if (Objects.equal(gameContext.getGameId(), message.getGameId())) {
            scheduleUpdate();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView may be a recycled row, so every visible property below is set on each bind
        // rather than only once.
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(R.id.gameTextView);
        JoinerItem item = getItem(position);
        final PlayerDTO player = item.player;
        player.setConnected(true);
        switch (player.getState()) {
            case LOGGED_OUT:
                textView.setTextColor(COLOUR_LOGGED_OUT);
                break;
            case QUIT:
                textView.setTextColor(COLOUR_QUIT);
                break;
            default:
                textView.setTextColor(COLOUR_WAITING);
        }
        textView.setText(player.getName());
        View kickButton = view.findViewById(R.id.button_kick);
        // The host sees a kick button on every row except their own, and never while resuming a
        // paused game; INVISIBLE keeps the button's space so rows stay aligned.
        kickButton.setVisibility(gameContext.isGameHost() && !gameContext.getPlayerId().equals(player.getId()) && !controller.isResumingPausedGame() ? View.VISIBLE : View.INVISIBLE);

        // The listener is replaced on each bind because the view may be recycled, and it captures
        // this row's player.
        kickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kickPlayer(player.getId());
            }
        });
        ImageView imageView;
        imageView = (ImageView)view.findViewById(R.id.player_avatar);
        // A new avatar drawable is built per bind from the player, the partner (possibly null) and
        // a scale of 1.
        PlayerAvatar playerAvatarDrawable = new PlayerAvatar(parentFragment.getActivity(), player, item.partner, 1f);
        imageView.setImageDrawable(playerAvatarDrawable);
        if (item.avatarImage != null) {
            playerAvatarDrawable.setBitmap(item.avatarImage);
        }
        // dragEnabled is fixed per adapter, so hiding the handle on recycled views gives the same
        // result every time.
        if (!dragEnabled) {
            view.findViewById(R.id.drag_handle).setVisibility(View.GONE);
        }
        return view;
    }

    private void kickPlayer(UUID id) {
        GameClient gameClient = gameContext.<GameClient>getGameClient();
        // The delete request is submitted without a callback, so its outcome is not observed here.
        gameClient.delete(id).submit();
    }

    void onPause() {
        client.getEventBus().unregister(this);
        if (registeredWithGameClient) {
            gameContext.<GameClient>getGameClient().getEventBus().unregister(this);
            registeredWithGameClient = false;
        }
    }

    void onResume() {
        // Registers with the CardsClient bus and refreshes at once; the game-client bus is joined
        // separately in onGameClientStarted.
        client.getEventBus().register(this);
        scheduleUpdate();
    }

    void onGameClientStarted() {
        gameContext.<GameClient>getGameClient().getEventBus().register(this);
        registeredWithGameClient = true;
        scheduleUpdate();
    }

    private void scheduleUpdate() {
        log.log(Level.INFO, "Scheduling update");
        // The flag must be set before the task starts so that this task, or one already queued,
        // will fetch.
        isDirty.set(true);
        fetchGame().execute(client);
    }

    private AsyncTask<CardsClient, Void, HostedGameDTO> fetchGame() {
        AsyncTask<CardsClient, Void, HostedGameDTO> task = new AsyncTask<CardsClient, Void, HostedGameDTO>() {
            @Override
            protected HostedGameDTO doInBackground(CardsClient... clients) {
                // Example: two scheduleUpdate calls before any fetch runs; the first task to reach
                // this line flips true to false and fetches, while the other finds false and
                // returns null, which onPostExecute ignores.
                if (isDirty.compareAndSet(true, false)) {
                    try {
                        UUID gameId = gameContext.getGameId();
                        // With no game id the task returns null and the flag stays cleared until
                        // the next scheduleUpdate.
                        if (gameId != null) {
                            HostedGameDTO hostedGameDTO = clients[0].getHostedGame(gameId).invoke(HostedGameDTO.class);
                            return hostedGameDTO;
                        }
                    } catch (ProcessingException e) {
                        log.log(Level.WARNING, "Failed to fetch hosted game: {0}", e.getMessage());
                        // Restores the flag so the next scheduled task retries; nothing retries on
                        // its own.
                        isDirty.set(true);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(HostedGameDTO hostedGameDTO) {
                // Results that arrive after the fragment stops being resumed are dropped, as are
                // null results from tasks that skipped or failed.
                if (parentFragment.isResumed() && hostedGameDTO != null) {
                    // The rows are rebuilt in the order of the server's player list, so the
                    // displayed order follows the server.
                    clear();
                    for (PlayerDTO player : hostedGameDTO.getPlayers()) {
                        JoinerItem item = new JoinerItem();
                        item.player = player;
                        // Linear search: takes the first partner with this player's id, leaving
                        // partner null when none matches.
                        for (PartnerDTO partner : hostedGameDTO.getPartners()) {
                            if (partner.getPlayerId().equals(player.getId())) {
                                item.partner = partner;
                                break;
                            }
                        }
                        Bitmap avatarImageBitmap = imageMap.get(player.getId());
                        if (avatarImageBitmap != null) {
                            item.avatarImage = avatarImageBitmap;
                            // Marks the cached bitmap as xxhdpi so Android scales it relative to
                            // that density when drawing.
                            avatarImageBitmap.setDensity(DisplayMetrics.DENSITY_XXHIGH);
                        } else {
                            // Every rebuild that still lacks this player's bitmap starts another
                            // fetch, because the map is filled only when a fetch completes.
                            fetchAvatarImageBitmap(player);
                        }
                        add(item);
                    }
                    // The start control follows the server's canStart flag on each successful
                    // refresh.
                    controller.setStartEnabled(hostedGameDTO.getCanStart());
                }
            }

            private void fetchAvatarImageBitmap(PlayerDTO player) {
                GameClient gameClient = gameContext.getGameClient();
                // Without a game client or an avatar URI, no image is requested and the row keeps
                // the drawable's own rendering.
                if (gameClient != null && player.getAvatarUri() != null) {
                    gameClient.getPlayerClient(player.getId()).getImage(player.getAvatarUri()).submit(new SimpleMainThreadCallback<byte[]>(parentFragment.getActivity()) {
                        @Override
                        protected void completedImpl(byte[] value) {
                            // decodeByteArray gives null for bytes it cannot decode; then nothing
                            // is cached or scheduled, so that player's avatar is fetched again on
                            // the next refresh.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(value, 0, value.length);
                            if (bitmap != null) {
                                imageMap.put(player.getId(), bitmap);
                                // Rebuilding the list is what attaches the newly cached bitmap to
                                // the row.
                                scheduleUpdate();
                            }
                        }
                    });
                }
            }
        };
        return task;
    }

    @Override
    public int getDragHandler() {
        // Tells the drag-and-drop list which child view starts a drag.
        return R.id.drag_handle;
    }

    @Override
    public void onItemDrag(DragNDropListView dndlv, View view, int i, long l) {

    }

    @Override
    public void onItemDrop(DragNDropListView dndlv, View view, final int startPosition, int endPosition, long id) {
        GameClient gameClient = gameContext.getGameClient();
        // Drops are ignored until a game client exists.
        if (gameClient != null) {
            JoinerItem item = getItem(startPosition);
            PlayerDTO player = item.player;
            gameClient.setPlayerIndex(player.getId(), endPosition).submit(new SimpleMainThreadCallback<Response>(parentFragment.getActivity()) {
                @Override
                protected void completedImpl(Response result) {
                }
            });
        }
    }

    @Override
    public Iterator<JoinerItem> iterator() {
        // Reads getCount and getItem live rather than taking a snapshot, so a rebuild during
        // iteration changes what it returns.
        return new Iterator<JoinerItem>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < getCount();
            }

            @Override
            public JoinerItem next() {
                return getItem(i++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }
}
