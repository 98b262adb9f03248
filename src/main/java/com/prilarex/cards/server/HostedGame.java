/*
 * Hosts one card game on the server. It keeps the seated participants (players and tables) in seat
 * order, tracks the lobby lifecycle WAITING, STARTED, PAUSED and FINISHED, and holds the
 * match-type, threshold and deals-played counters. It also owns the per-game executor and a
 * console ring buffer. It subscribes to the game's event bus and the container's event bus, and
 * turns game events into websocket messages. Those messages go through fireMessage to listeners
 * whose principal resolves to a participant matching a target predicate. Transient state is not
 * serialized; after restore, postDeserialize(container) must rebuild it before any other call.
 */
package com.prilarex.cards.server;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Persistable;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.api.events.PileAddRemoveEvent;
import com.prilarex.cards.api.events.PileAssetsChangedEvent;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.events.PilePropertyChangeEvent;
import com.prilarex.cards.api.events.PlayerBroadcastMessageEvent;
import com.prilarex.cards.api.events.PlayerChangedEvent;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameProvider;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.RandomProvider;
import com.prilarex.cards.api.games.Table;
import com.prilarex.cards.api.games.settings.SettingInfo;
import com.prilarex.cards.assets.backgrounds.BackgroundStore;
import com.prilarex.cards.assets.cardbacks.CardBackStore;
import com.prilarex.cards.assets.decks.DeckStore;
import com.prilarex.cards.assets.gameobjects.GameObjectStore;
import com.prilarex.cards.impl.games.SimpleDeserializationContext;
import com.prilarex.cards.impl.games.sandbox.SandboxTemplateGameProvider;
import com.prilarex.cards.rest.api.AvatarSettingsDTO;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.FaceDownCardDTO;
import com.prilarex.cards.rest.api.HostedGameDTO.State;
import com.prilarex.cards.rest.api.LayoutInfoDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.NonPlayerDTO;
import com.prilarex.cards.rest.api.PlayerColours;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.cards.rest.api.StatDTO;
import com.prilarex.cards.security.CardsPrincipal;
import com.prilarex.cards.server.activation.ActivationException;
import com.prilarex.cards.server.activation.ActivationStore;
import com.prilarex.cards.server.auth.ServerAuthPrincipal;
import com.prilarex.cards.server.auth.ServerAuthPrincipals;
import com.prilarex.cards.server.decks.DeckProvider;
import com.prilarex.cards.server.decks.SimpleDeckStore;
import com.prilarex.cards.server.htmlsanitizer.HTMLSanitizer;
import com.prilarex.cards.server.keepalive.GameKeepAlive;
import com.prilarex.cards.userstore.UserStore;
import com.prilarex.cards.userstore.UserStoreException;
import com.prilarex.cards.websocket.api.BroadcastMessage;
import com.prilarex.cards.websocket.api.CardsMessage;
import com.prilarex.cards.websocket.api.ConsoleMessage;
import com.prilarex.cards.websocket.api.GameObjectAddRemoveMessage;
import com.prilarex.cards.websocket.api.GameObjectChangedMessage;
import com.prilarex.cards.websocket.api.GameSettingChangedMessage;
import com.prilarex.cards.websocket.api.HostedGameChangedMessage;
import com.prilarex.cards.websocket.api.NonPlayerChangedMessage;
import com.prilarex.cards.websocket.api.PartnershipChangedMessage;
import com.prilarex.cards.websocket.api.PileAddRemovedMessage;
import com.prilarex.cards.websocket.api.PileChangedMessage;
import com.prilarex.cards.websocket.api.PilePropertyChangeMessage;
import com.prilarex.cards.websocket.api.PlayerStateChangedMessage;
import com.prilarex.cards.websocket.api.ServerHintMessage;
import com.prilarex.utils.Pair;
import com.prilarex.utils.ThrowingCallback;
import com.prilarex.utils.executors.PersistableScheduledExecutor;
import com.prilarex.utils.geometry.Point2DFloat;
import com.prilarex.utils.graphics.Colour;
import com.prilarex.utils.id.HasId;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.serviceregistry.ServiceRegistry;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import static com.google.common.base.Predicates.alwaysTrue;
import static com.google.common.base.Predicates.compose;
import static com.google.common.base.Predicates.equalTo;
import static com.google.common.base.Predicates.not;
import static com.google.common.collect.Iterables.tryFind;
import static com.google.common.collect.Maps.filterKeys;
import static com.prilarex.cards.server.DTOUtils.toActionInfoDTO;
import static com.prilarex.utils.MoreCollections.eagerlyTransform;
import static com.prilarex.utils.id.Uuids.withId;

public class HostedGame implements Persistable, HostedGameContext, GameKeepAlive, HasId
{
    /**
     * Size in bytes of the console ring buffer (32 KiB); writes past the end wrap to the start, as
     * ConsoleOutputStream.write shows.
     */
    private static final int CONSOLE_BUFFER_SIZE = 32*1024;
    private static final int GAME_THREAD_PRIORITY = Thread.MIN_PRIORITY;
    private static final long serialVersionUID = 1L;
    /**
     * Guava function that maps a game to its lifecycle state, for use with transform and filter
     * over collections of games.
     */
    public static final Function<HostedGame,State> getState = new Function<HostedGame, State>() {
        @Override
        public State apply(HostedGame input)
        {
            return input.getState();
        }
    };
    private static final Logger log = Logger.getLogger(HostedGame.class.getName());
    /**
     * Console state is transient and is rebuilt by initConsole in both the constructor and
     * postDeserialize(container).
     */
    private transient PrintStream console;
    private transient ByteBuffer consoleBuffer;
    /**
     * Volatile because it is set through setConsoleEnabled and read in ConsoleOutputStream.flush,
     * which may run on other threads.
     */
    private transient volatile boolean consoleEnabled;

    /**
     * Last dealer id seen by onGameChangedEvent; comparing it with game.getDealerId() is how a
     * dealer change is detected.
     */
    private UUID dealerId;
    /**
     * Set by join to the first player who joins; when this player leaves outside PAUSED the whole
     * game is finished and removed, and console output is sent only to this player's listeners.
     */
    private UUID ownerPlayerId;
    private State state = State.WAITING;
    /**
     * Holds players and tables together, in seat order, which movePlayer rearranges; getPlayers
     * and getNonPlayers split it with Player.isTable. Copy-on-write lets fireMessage and other
     * loops iterate while joins and removals happen.
     */
    private final List<PlayerPrincipal> players = new CopyOnWriteArrayList<>();
    private final AtomicReference<MatchType> matchType = new AtomicReference<>();
    /**
     * Starts at 3 only until the constructor replaces it with the game's default for the
     * provider's default match type.
     */
    private final AtomicInteger matchThreshold = new AtomicInteger(3);
    /**
     * Counted up by incrementDealsPlayed and set back to zero by resetGame.
     */
    private final AtomicInteger dealsPlayed = new AtomicInteger();
    private transient HostedGameContainer container;
    private transient List<HostedGameListener> listeners;
    private final UUID id;
    /**
     * Per-player snapshot of message ids, keyed by player id, that onGameChangedEvent compares
     * against game.getMessages to decide who needs a fresh game-changed message.
     */
    private transient SetMultimap<UUID,UUID> oldMessageMap;
    /**
     * Snapshot of the global message ids (game.getMessages(null)), seeded on restore and compared
     * in onGameChangedEvent.
     */
    private transient Set<UUID> oldGlobalMessages;
    /**
     * Runs game work; its pending queue can be written and read separately through
     * serializeExecutorQueue and deserializeExecutorQueue.
     */
    private transient PersistableScheduledExecutor gameExecutor;
    private transient WebExecutor webExecutor;
    /**
     * Transient and never reassigned, so a game restored from serialized form holds null here;
     * getName and getSupportedMatchTypes check for that.
     */
    private final transient GameProvider gameProvider;
    private final Game game;
    /**
     * A single Date mutated in place; reads and writes lock on the object itself because Date is
     * mutable.
     */
    private final Date lastActivityTimestamp;

    /**
     * Set-up order matters: the executors and the console exist before provider.createGame(this),
     * so the new game can already reach them through this context. The match threshold is read
     * from the game afterwards, and the object subscribes to both event buses only once it is
     * fully built.
     */
    private HostedGame(ServletContext servletContext, final HostedGameContainer container, GameProvider provider) {
        this.container = container;
        listeners = new CopyOnWriteArrayList<>();
        this.id = UUID.randomUUID();
        oldMessageMap = HashMultimap.create();
        oldGlobalMessages = Sets.newHashSet();
        this.gameExecutor = new PersistableScheduledExecutor();
        this.gameExecutor.setThreadFactory(threadFactory(id));
        this.webExecutor = new WebExecutor(this.gameExecutor);
        this.gameProvider = provider;
        initConsole();
        this.game = provider.createGame(this);
        MatchType defaultMatchType = this.gameProvider.getDefaultMatchType();
        this.matchType.set(defaultMatchType);
        this.matchThreshold.set(game.getDefaultMatchThreshold(defaultMatchType));
        this.lastActivityTimestamp = new Date();
        game.getEventBus().register(this);
        container.getEventBus().register(this);
    }

    HostedGame(ServletContext servletContext, GameFactory factory, String gameType, final HostedGameContainer container) {
        // The provider for the named game type is looked up with the calling thread's context
        // class loader.
        this(servletContext, container, factory.getProvider(Thread.currentThread().getContextClassLoader(), gameType));
    }

    /**
     * Builds a game from saved template bytes by wrapping them in a sandbox provider, with the
     * template's owner, name and player limits.
     */
    private HostedGame(ServletContext servletContext, final HostedGameContainer container, byte[] data, GameTemplateStore.TemplateInfo templateInfo) {
        this(servletContext, container, new SandboxTemplateGameProvider(templateInfo.owner, templateInfo.name, templateInfo.minPlayers,
                templateInfo.maxPlayers, data));
    }

    /**
     * Autoflush is off, but ConsoleOutputStream flushes after every write, so each print still
     * reaches the owner at once.
     */
    private void initConsole() {
        consoleBuffer = ByteBuffer.allocate(CONSOLE_BUFFER_SIZE);
        try {
            console = new PrintStream(new ConsoleOutputStream(), false, Charsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported, so this rethrow is not expected to run.
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Returns the bytes from index 0 up to the current position. After a wrap this holds only the
     * text written since the wrap: with position 32760, a 20-byte write leaves position 12, and
     * only those 12 bytes are returned.
     */
    String getConsoleBuffer() {
        byte[] buf = consoleBuffer.array();
        return new String(buf, 0, consoleBuffer.position(), Charsets.UTF_8);
    }

    /**
     * Each write goes two ways: into the shared ring buffer for later retrieval, and into
     * messageWriter as the segment pushed live to the owner on flush.
     */
    private class ConsoleOutputStream extends OutputStream {
        private final ByteArrayOutputStream messageWriter = new ByteArrayOutputStream();

        @Override
        public void write(int i) throws IOException {
            byte[] data = new byte[] { (byte) i };
            write(data, 0, 1);
        }

        @Override
        public void write(byte[] bytes) throws IOException {
            write(bytes, 0, bytes.length);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            // The lock on the ring buffer keeps concurrent writes from interleaving, so ring
            // contents and sent segments appear in the same order.
            synchronized (consoleBuffer) {
                try {
                    // ByteBuffer.put throws BufferOverflowException without writing anything when
                    // length exceeds the remaining space, so the catch block writes the whole
                    // array again in pieces.
                    consoleBuffer.put(bytes, offset, length);
                }
                catch (BufferOverflowException e) {
                    // wrap around to the start of the buffer when it is full
                    int oldMsgPos = 0;
                    while (oldMsgPos < length) {
                        // Each pass writes as much as fits. When the buffer is full, flip sets
                        // position back to 0 with the limit still at capacity, so the next pass
                        // continues from the start. For example, 8 bytes free and 20 to write
                        // gives 8 bytes at the end and then 12 at the start.
                        int newMsgPos = Math.min(length, consoleBuffer.remaining() + oldMsgPos);
                        consoleBuffer.put(bytes, offset + oldMsgPos, newMsgPos - oldMsgPos);
                        if (newMsgPos != length)
                            consoleBuffer.flip();
                        oldMsgPos = newMsgPos;
                    }
                }
                messageWriter.write(bytes, offset, length);
                // Flushing inside the lock sends each write as its own segment before another
                // write can add to messageWriter.
                flush();
            }
        }

        @Override
        public void close() throws IOException {
            flush();
            super.close();
        }

        @Override
        public void flush() throws IOException {
            // When the console is disabled the segment is dropped by the reset below; the text
            // survives only in the ring buffer.
            if (consoleEnabled) {
                ConsoleMessage consoleMessage = new ConsoleMessage();
                consoleMessage.setGameId(getId());
                consoleMessage.setBufferSegment(new String(messageWriter.toByteArray(), Charsets.UTF_8));
                // Only listeners whose player id equals the owner id receive console output.
                fireMessage(Uuids.withId(getOwnerId()), consoleMessage);
            }
            messageWriter.reset();
        }
    }


    /**
     * Reads the template bytes and metadata, then builds the game; any RuntimeException during
     * construction is reported to the caller as an IOException.
     */
    static HostedGame loadTemplate(ServletContext servletContext, HostedGameContainer container, GameTemplateStore templateStore, UUID templateOwner, String gameType) throws IOException {
        byte[] data = templateStore.loadTemplate(templateOwner, gameType);
        GameTemplateStore.TemplateInfo info = templateStore.getTemplate(templateOwner, gameType);
             try {
            return new HostedGame(servletContext, container, data, info);
        }
        catch (RuntimeException e) {
            throw new IOException("Unable to load template game");
        }
     }

    /**
     * Matches participants by player id; uuid must be non-null because equals is called on it.
     */
    static Predicate<PlayerPrincipal> playerWithId(final UUID uuid)
    {
        return new Predicate<PlayerPrincipal>() {
            @Override
            public boolean apply(PlayerPrincipal input)
            {
                return uuid.equals(input.getId());
            }
        };
    }

    /**
     * Matches participants by principal. p must be non-null; participants with a null principal
     * never match because p.equals(null) is false.
     */
    static Predicate<PlayerPrincipal> playerWithPrincipal(final Principal p)
    {
        return new Predicate<PlayerPrincipal>() {
            @Override
            public boolean apply(PlayerPrincipal input)
            {
                return p.equals(input.getPrincipal());
            }
        };
    }

    /**
     * Daemon threads do not keep the JVM alive. Each name carries the game id, and threads run at
     * the lowest priority.
     */
    private static ThreadFactory threadFactory(UUID gameId)
    {
        return new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat("game " + gameId.toString() + " thread %d")
                .setPriority(GAME_THREAD_PRIORITY)
                .build();
    }

    @Override
    public void postDeserialize(final DeserializationContext context)
    {
        // Listeners are transient, so a restored game starts with none until connections call
        // addListener again.
        listeners = new CopyOnWriteArrayList<>();
        Future<?> future = this.gameExecutor.submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            game.postDeserialize(context);
                            // The game's event bus registration is made again after restore.
                            game.getEventBus().register(HostedGame.this);
                            for (PlayerPrincipal pp : getPlayers())
                                oldMessageMap.putAll(pp.getId(), game.getMessages(pp));
                            oldGlobalMessages.addAll(game.getMessages(null));
                        }
                        catch (PostDeserializationException ex)
                        {
                            Logger.getLogger(HostedGame.class.getName()).log(Level.WARNING, "Unable to load saved game", ex);
                            throw new RuntimeException(ex);
                        }
                    }
                });
        try
        {
            future.get();
        }
        catch (InterruptedException ex)
        {
            log.log(Level.SEVERE, "Interrupted whilst postDeserializing", ex);
            throw new RuntimeException(ex);
        }
        catch (ExecutionException ex)
        {
            log.log(Level.SEVERE, "Unexpected exception whilst postDeserializing", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the same executor object as getExecutor, typed only as an Executor.
     */
    public Executor getGameExecutor()
    {
        return gameExecutor;
    }

    /**
     * Runs the task through the web executor, which wraps the game executor, so request handlers
     * run game work there; failures surface as WebApplicationException.
     */
    public void execute(Runnable r)
    throws WebApplicationException
    {
        webExecutor.execute(r);
    }

    public <T> T execute(Callable<T> c)
    throws WebApplicationException
    {
        return webExecutor.execute(c);
    }

    public GameKeepAlive getGameKeepAlive()
    {
        return this;
    }

    /**
     * Read by the keep-alive mechanism to decide when the game may be reaped.
     */
    @Override
    public long getLastActivityTimestamp()
    {
        synchronized (lastActivityTimestamp) {
            return lastActivityTimestamp.getTime();
        }
    }

    /**
     * Called on activity to push back reaping; the Date is updated in place under its own lock.
     */
    @Override
    public void keepGameAlive()
    {
        synchronized (lastActivityTimestamp) {
            lastActivityTimestamp.setTime(new Date().getTime());
        }
    }

    @Override
    public void reap()
    {
        container.suspend(id);
        container.remove(id);
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getGameType() {
        return game.getName();
    }

    @Override
    public Game getGame()
    {
        return game;
    }

    @Override
    public UUID getGameId()
    {
        return id;
    }

    private String getName() {
        // A restored game has no provider, so it falls back to the game's own name.
        return gameProvider == null? game.getName() : gameProvider.getName();
    }

    @Override
    public String sanitizeGameMessageHtml(String body)
    {
        // The sanitizer policy is scoped to this game id, the base URI for game messages, and the
        // game name.
        URI messageUri = URI.create(String.format("/cards-server/games/%1$s/messages/", getId()));
        return HTMLSanitizer
                .createPolicyFactory(
                        getId(),
                        messageUri,
                        getName())
                .sanitize(body);
    }

    @Override
    public String sanitizeWhatNextHtml(String body) {
        // Same policy as for game messages, but with the whatNext endpoint as base URI.
        URI messageUri = URI.create(String.format("/cards-server/games/%1$s/whatNext", getId()));
        return HTMLSanitizer.createPolicyFactory(
                        getId(),
                        messageUri,
                        getName())
                .sanitize(body);
    }

    @Override
    public URI getStaticContentPath()
    {
        // Builds <context path>/mods/<game name>/static; for example context path /cards and name
        // demo give /cards/mods/demo/static.
        String servletContextPath = container.getServiceRegistry().getService(Configuration.class).getProperties().getProperty(Configuration.PROP_SERVLET_CONTEXT_PATH);
        return URI.create(String.format("%1$s/mods/%2$s/static", servletContextPath, getName()));
    }

    @Override
    public URI getGameEndpointPath()
    {
        // Builds <context path>/games/<game id>.
        String servletContextPath = container.getServiceRegistry().getService(Configuration.class).getProperties().getProperty(Configuration.PROP_SERVLET_CONTEXT_PATH);
        return URI.create(String.format("%1$s/games/%2$s", servletContextPath, getId()));
    }

    @Override
    public void setConsoleEnabled(boolean b)
    {
        this.consoleEnabled = b;
    }

    @Override
    public PrintStream getConsole()
    {
        return console;
    }

    @Override
    public RandomProvider getRandom() {
        return getServiceRegistry().getService(RandomProvider.class);
    }

    @Override
    public List<PlayerPrincipal> getPlayers()
    {
        return ImmutableList.copyOf(Iterables.filter(players, not(Player.isTable)));
    }


    @Override
    public Iterable<? extends PlayerPrincipal> getParticipants() {
        // Returns the live list, tables included, in seat order.
        return players;
    }

    private Iterable<PlayerPrincipal> getNonPlayers() {
        return Iterables.filter(players, Player.isTable);
    }

    @Override
    public PlayerPrincipal getPlayer(UUID player)
            throws NoSuchElementException
    {
        // Throws NoSuchElementException when no participant has this id.
        return Iterables.find(players, playerWithId(player));
    }

    @Override
    public PlayerPrincipal getPlayer(Principal principal)
            throws NoSuchElementException
    {
        // A null principal yields null; an unknown non-null principal throws
        // NoSuchElementException.
        return principal == null? null : Iterables.find(players, playerWithPrincipal(principal));
    }

    @Override
    public PlayerPrincipal getPlayer(Principal principal, Predicate<? super PlayerPrincipal> pred)
    {
        try {
            PlayerPrincipal player = getPlayer(principal);
            if (player != null && pred.apply(player))
                return player;
            else
                return null;
        }
        catch (NoSuchElementException e) {
            return null;
        }
    }

    @Override
    public PlayerPrincipal getEffectivePlayer(Principal principal)
    throws NoSuchElementException
    {
        PlayerPrincipal primaryPlayer = (principal == null ? null : Iterables.find(players, playerWithPrincipal(principal)));
        // Flag bit 2 is the same bit that onPlayerChanged uses to choose the non-player message
        // path.
        if (principal != null && getState() != State.WAITING && (primaryPlayer.getFlags() & 2) != 0) {
            // act as the last player whose turn it is, provided that player is not an AI
            Iterator<PlayerPrincipal> currentPlayers = Iterables.filter(getPlayers(), Player.isMyTurn).iterator();
            PlayerPrincipal effecivePlayer;
            while (currentPlayers.hasNext()) {
                effecivePlayer = currentPlayers.next();
                if (!effecivePlayer.isAIPlayer() && !currentPlayers.hasNext()) {
                    primaryPlayer = effecivePlayer;
                    break;
                }
            }
        }
        return primaryPlayer;
    }

    @Override
    public Player getEffectivePlayer(Player p)
    {

        if (p instanceof PlayerPrincipal) {
            CardsPrincipal principal = ((PlayerPrincipal) p).getPrincipal();
            p = principal == null? p : getEffectivePlayer(principal);
        }
        return p;
    }

    @Override
    public synchronized void leave(Player p)
    {
        log.log(Level.INFO, "Player {0} leaving", p.getId());
        final PlayerPrincipal pp = getPlayer(p.getId());
        if (pp != null) {
            boolean paused = state == State.PAUSED ? true : false;
            if (paused) {
                try {
                    logOutPlayer(pp);
                }
                catch (OperationRejectedException ex) {
                    Logger.getLogger(HostedGame.class.getName()).log(Level.WARNING, "Unable to log out player.", ex);
                }
            }
            else {
                removePlayer(pp);
            }
        }
    }

    /**
     * Marks a player as logged out and schedules the user store logout on the game executor.
     */
    private void logOutPlayer(final PlayerPrincipal p)
    throws OperationRejectedException
    {
        // The state change happens at once; the user-store logout and listener logout are queued
        // on the game executor.
        p.setState(game, PlayerState.LOGGED_OUT);
        gameExecutor.submit(new Runnable(){
            @Override
            public void run()
            {
                try
                {
                    container.getUserStore().logoutUserFromGame(p.getId());
                }
                catch (UserStoreException ex)
                {
                    Logger.getLogger(HostedGame.class.getName()).log(Level.WARNING, "Unable to log out user from userstore.", ex);
                }
                // Listeners are logged out even when the user-store logout failed.
                logOut(p);
            }
        });
    }

    private void removePlayer(PlayerPrincipal p) {
        // When the owner leaves, the owner is not taken off the list; the whole game is finished
        // and removed instead.
        boolean removeGame = Objects.equal(ownerPlayerId, p.getId());
        if (removeGame) {
            finishGameThenRemoveGame();
        } else {
            players.remove(p);
            fireGameChanged();
        }
    }

    private void finishGameThenRemoveGame()
    {
        // Clients see FINISHED through fireGameChanged before the queued task removes the game
        // from the container.
        state = State.FINISHED;
        fireGameChanged();
        gameExecutor.submit(removeGame());
    }

    private Runnable removeGame()
    {
        return new Runnable() {

            @Override
            public void run()
            {
                container.remove(HostedGame.this.getId());
            }
        };
    }

    @Subscribe
    public void onPileAssetsChanged(PileAssetsChangedEvent e)
    {
        onPileChanged(PileChangedEvent.fromAssetChange(e));
    }

    @Subscribe
    public void onPileChanged(PileChangedEvent e)
    {
        List<Card> cards = e.getCards();
        log.log(Level.FINE, "Firing PileChangedMessage id {0}, srcPile {1}, srcNewseqno {2}, destPile {3}, newDestSeqNo {4}.",
                new Object[]{e.getChangeId(), e.getSrcId(), e.getNewSrcSeqNo(), e.getDestId(), e.getNewDestSeqNo()});
        PileChangedMessage msg;
        // getHandOwner checks only non-table players' hands and returns null when none match,
        // which leads to the public broadcast below.
        UUID handOwner = getHandOwner(e.getDestId());
        if (handOwner != null && getPlayer(handOwner).getHand().isPrivate()) {
            PileChangedMessage faceUpMessage = new PileChangedMessage(getId(), e.getChangeType(), e.getChangeId(), cards != null ? eagerlyTransform(cards, Cards.toCardDTO()) : null,
                    e.getSrcId(), e.getDestId(), e.getSrcIndex(), e.getDestIndex(), e.getNewSrcSeqNo(), e.getNewDestSeqNo(), e.isReversed());
            fireMessage(withId(handOwner), faceUpMessage);
            // nCopies repeats one FaceDownCardDTO instance, so the count is kept without showing
            // any card identity.
            PileChangedMessage faceDownMessage = new PileChangedMessage(getId(), e.getChangeType(), e.getChangeId(), cards != null ? Collections.<CardDTO>nCopies(cards.size(), new FaceDownCardDTO()) : null,
                    e.getSrcId(), e.getDestId(), e.getSrcIndex(), e.getDestIndex(), e.getNewSrcSeqNo(), e.getNewDestSeqNo(), e.isReversed());
            fireMessage(not(withId(handOwner)), faceDownMessage);

        } else {
            msg = new PileChangedMessage(getId(), e.getChangeType(), e.getChangeId(), cards != null ? eagerlyTransform(cards, Cards.toCardDTO()) : null,
                    e.getSrcId(), e.getDestId(), e.getSrcIndex(), e.getDestIndex(), e.getNewSrcSeqNo(), e.getNewDestSeqNo(), e.isReversed());
            fireMessage(msg);
        }
    }

    @Subscribe
    public void onPilePropertyChanged(PilePropertyChangeEvent e)
    {
        try {
            PilePropertyChangeMessage msg = new PilePropertyChangeMessage();
            msg.setDefaultAction(e.getDefaultAction());
            msg.setPileId(e.getPileId());
            msg.setGameId(getId());
            msg.setNewSeqNo(e.getNewSeqNo());
            msg.setChangeId(e.getChangeId());
            msg.setOrientation(e.getOrientation());
            msg.setCardOrientation(e.getCardOrientation());
            Point2DFloat pos = e.getPos();
            if (pos != null || e.getPreferredSize() != 0) {
                LayoutInfoDTO layout = new LayoutInfoDTO();
                if (pos != null) {
                    layout.setPileX(pos.getX());
                    layout.setPileY(pos.getY());
                }
                layout.setPreferredSize(e.getPreferredSize());
                msg.setLayout(layout);
            }
            log.log(Level.FINE, "Firing pilePropertyChangeMessage id {0}, pile {1} newseqno {2}",
                    new Object[]{e.getChangeId(), e.getPileId(), e.getNewSeqNo()});
            fireMessage(e.isTarget, msg);
        }
        catch (RuntimeException ex) {
            log.log(Level.WARNING, "Unexpected exception.", ex);
        }
    }

    @Subscribe
    public void onPlayerChanged(PlayerChangedEvent e)
    {
        try {
            UUID playerId = e.getPlayerId();
            Player player = getPlayer(playerId);

            Player subject = getPlayer(e.getPlayerId());
            if ((subject.getFlags() & 2) == 0) {
                String servletContextPath = getServiceRegistry().getService(Configuration.class).getProperties().getProperty(Configuration.PROP_SERVLET_CONTEXT_PATH);
                for (Player p : getParticipants()) {
                    if (e.isTarget.apply(p) && !p.isAIPlayer()) {
                        PlayerStateChangedMessage msg = new PlayerStateChangedMessage(getId(), playerId, player.getState(), player.getSeqNo().toString());
                        msg.setActions(Lists.transform(player.getActions(), toActionInfoDTO(servletContextPath)));
                        msg.setConnected(e.isConnected());
                        msg.setMyTurn(e.isMyTurn());
                        msg.setAchievements(e.getAchievements());
                        Predicate<String> statPredicate;
                        if (e.getPlayerId().equals(p.getId()))
                            statPredicate = alwaysTrue();
                        else
                            statPredicate = not(StatDTO.isPrivate);
                        msg.setStats(eagerlyTransform(filterKeys(e.getStats(), statPredicate).entrySet(), Player.toStatDTO));
                        log.log(Level.FINE, "Player {0} status changed to {1}, {2}", new Object[]{player.getName(), e, msg.getState()});
                        fireMessage(Uuids.withId(p.getId()), msg);
                    }
                }
            }
            else {
                String servletContextPath = getServiceRegistry().getService(Configuration.class).getProperties().getProperty(Configuration.PROP_SERVLET_CONTEXT_PATH);
                for (PlayerPrincipal recipient: getParticipants()) {
                    if (!recipient.isAIPlayer() && e.isTarget.apply(recipient)) {
                        NonPlayerChangedMessage msg = new NonPlayerChangedMessage();
                        NonPlayerDTO npdto = new NonPlayerDTO();
                        npdto.setId(e.getPlayerId());
                        npdto.setState(e.getNewState());
                        npdto.setSeqNo(e.getNewSeqNo());
                        // The actions listed are those of the recipient's own participant, looked
                        // up by its principal.
                        List<? extends CardActionInfo> actions = getPlayer(recipient.getPrincipal()).getActions();
                        npdto.setActions(eagerlyTransform(actions, toActionInfoDTO(servletContextPath)));
                        Predicate predicate = e.getPlayerId().equals(recipient.getId())? alwaysTrue() : not(StatDTO.isPrivate);
                        npdto.setStats(eagerlyTransform(filterKeys(e.getStats(), predicate).entrySet(), Player.toStatDTO));
                        msg.setNewState(npdto);
                        fireMessage(Uuids.withId(recipient.getId()), msg);
                    }
                }
            }

            // The game is marked FINISHED when the owner quits or the game reports itself
            // finished; unlike removePlayer this does not remove the game from the container.
            if ((e.getNewState() == PlayerState.QUIT && Objects.equal(e.getPlayerId(), ownerPlayerId)) || getGame().isGameFinished()) {
                log.log(Level.INFO, "Finishing game because player state changed.");
                state = State.FINISHED;
                fireGameChanged();
            }
        }
        catch (RuntimeException ex) {
            log.log(Level.WARNING, "Unexpected exception.", ex);
        }
    }

    @Subscribe
    public void onServerHint(ServerHintMessage msg) {
        // Server hints are forwarded unchanged to every listener with a participant.
        fireMessage(msg);
    }

    @Subscribe
    public void onPlayerBroadcastMessage(PlayerBroadcastMessageEvent e) {
        // A null source player gives a null source id in the broadcast.
        BroadcastMessage broadcastMessage = new BroadcastMessage(
                getId(),
                e.getSourcePlayer() != null ? e.getSourcePlayer().getId() : null,
                e.getMessage());
        broadcastMessage.setHighlights(e.getHighlights());
        fireMessage(broadcastMessage);
    }

    @Subscribe
    public void onPileAddRemoved(PileAddRemoveEvent e) {
        // Copies every pile add or remove detail into a message broadcast to all participants'
        // listeners.
        PileAddRemovedMessage message = new PileAddRemovedMessage();
        message.setChangeId(e.getChangeId());
        message.setChangeType(e.getChangeType());
        message.setGameId(getId());
        message.setNewSeqNo(e.getNewSeqNo());
        message.setOwnerId(e.getOwnerId());
        message.setPileId(e.getPileId());
        message.setLayoutInfo(e.getLayoutInfo());
        message.setCardOrientation(e.getCardOrientation());
        message.setPileOrientation(e.getPileOrientation());
        message.setName(e.getName());
        message.setPileSeqNo(e.getPileSeqNo());
        message.setPartnership(e.getPartnership());
        fireMessage(message);
    }

    @Subscribe
    public void onGameChangedEvent(GameChangedEvent e) {
        // A dealer change or any non-zero event type refreshes every participant plus the global
        // view. Otherwise only players whose message set changed are refreshed, plus the global
        // view when global messages differ. For example, with the dealer unchanged, event type 0,
        // and player A's messages going from {m1} to {m1, m2}, only A is sent a game-changed
        // message.
        final UUID oldValue = dealerId;
        boolean fireEvent = false;
        Set<Player> fireEventsForPlayers = Sets.newHashSet();

        final UUID newValue = game.getDealerId();

        if (!Objects.equal(oldValue, newValue) || e.eventType != 0) {
            this.dealerId = newValue;
            fireEvent = true;
            Iterables.addAll(fireEventsForPlayers, getParticipants());
        }

        for (Player p : getParticipants()) {
            // A player with no snapshot yet gets an empty set here, so a new player with no
            // messages counts as unchanged.
            Set<UUID> oldMessages = oldMessageMap.get(p.getId());
            Set<UUID> newMessages = ImmutableSet.copyOf(game.getMessages(p));
            if (!oldMessages.equals(newMessages)) {
                oldMessageMap.replaceValues(p.getId(), newMessages);
                fireEventsForPlayers.add(p);
            }
        }
        Set<UUID> newGlobalMessages = ImmutableSet.copyOf(game.getMessages(null));
        if (!newGlobalMessages.equals(oldGlobalMessages))
            fireEvent = true;

        // Using a set means each player is refreshed at most once per event.
        for (Player p : fireEventsForPlayers)
            fireGameChanged(p);

        if (fireEvent)
            fireGameChanged(null);
    }

    @Subscribe
    public void onGameSettingChangedMessage(GameSettingChangedMessage msg) {
        // Setting, partnership and game-object messages posted on the bus are forwarded unchanged
        // to all participants' listeners.
        fireMessage(msg);
    }

    @Subscribe
    public void onPartnershipChanged(PartnershipChangedMessage msg) {
        fireMessage(msg);
    }

    @Subscribe
    public void onGameObjectChanged(GameObjectChangedMessage msg) {
        fireMessage(msg);
    }

    @Subscribe
    public void onGameObjectAddRemoved(GameObjectAddRemoveMessage msg) {
        fireMessage(msg);
    }

    @Override
    public boolean kickPlayer(UUID playerId)
    {
        assert PersistableScheduledExecutor.isInExecutorThread();
        Optional<PlayerPrincipal> player = tryFind(players, Uuids.withId(playerId));
        if (player.isPresent()) {
            if (getState() == State.PAUSED) {
                try {
                    player.get().setState(game, PlayerState.LOGGED_OUT);
                    container.getUserStore().logoutUserFromGame(playerId);
                }
                catch (OperationRejectedException | UserStoreException e) {
                    Logger.getLogger(HostedGame.class.getName()).log(Level.WARNING, "Unable to kick player", e);
                }
                // Listeners are logged out even if setting the state or the user-store logout
                // failed.
                logOut(player.get());
                return true;
            }
            else if (getState() == State.WAITING) {
                boolean remove = players.remove(player.get());
                if (remove) {
                    fireGameChanged();
                    try {
                        container.getUserStore().logoutUserFromGame(playerId);
                    }
                    catch (UserStoreException ex) {
                        log.log(Level.WARNING, "Unable to logout player", ex);
                    }
                    logOut(player.get());
                }
                return remove;
            }
        }
        return false;
    }

    @Override
    public UUID getOwnerId() {
        return this.ownerPlayerId;
    }

    @Override
    public EventBus createEventBus(Executor executor)
    {
        // Games get the default event bus running on the given executor.
        return Game.defaultEventBus(executor);
    }

    @Override
    public ScheduledExecutorService getExecutor()
    {
        return gameExecutor;
    }

    public State getState() {
        return state;
    }

    @Override
    public MatchType getMatchType() {
        return matchType.get();
    }

    @Override
    public int getMatchThreshold() {
        return matchThreshold.get();
    }

    @Override
    public boolean incrementDealsPlayed() {
        // Returns true only on the call where the count equals the threshold in FIXED_DEALS mode.
        // With threshold 3 the results are false, false, true, then false again; other match types
        // always return false.
        int deals = dealsPlayed.incrementAndGet();
        return matchType.get() == MatchType.FIXED_DEALS &&
                deals == matchThreshold.get();
    }

    @Override
    public int getDealsPlayed() {
        return dealsPlayed.get();
    }

    @Override
    public ServiceRegistry getServiceRegistry()
    {
        return container.getServiceRegistry();
    }

    @Override
    public void resetGame()
    {
        dealsPlayed.set(0);
    }

    @Override
    public void openSaveTemplateForWrite(String templateName, int minPlayers, int maxPlayers, ThrowingCallback<OutputStream, IOException> writer)
    {
        GameTemplateStore store = ServiceLoader.load(GameTemplateStore.class).iterator().next();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            writer.call(bos);
            String playerName = getPlayer(ownerPlayerId).getName();
            store.saveTemplate(ownerPlayerId, playerName, templateName, minPlayers, maxPlayers, bos.toByteArray());
        }
        catch (IOException ex) {
            log.log(Level.WARNING, "Unable to save template", ex);
        }
    }

    void setMatchThreshold(int newValue) {
        // The requested value passes through validateMatchThreshold for the current match type
        // before it is stored; listeners are told when the value differs from the old one.
        int oldValue = matchThreshold.getAndSet(game.validateMatchThreshold(getMatchType(), newValue));
        if (oldValue != newValue) {
            fireGameChanged();
        }
    }

    void setMatchType(MatchType newValue) {
        // A real change of match type also resets the threshold to the game's default for the new
        // type, so a threshold valid for one type is never carried into another.
        MatchType oldValue= matchType.getAndSet(newValue);
        if (oldValue != newValue) {
            matchThreshold.getAndSet(game.getDefaultMatchThreshold(newValue));
            fireGameChanged();
        }
    }

    @Override
    public CardBackStore getCardBackStore() {
        // The licensee id is found through the owner's session and the activation store. With no
        // session, no activation store, or a lookup error (which is logged), the store is created
        // with a null licensee. A session id that is not a UUID string makes UUID.fromString throw
        // IllegalArgumentException, which is not caught here.
        ServiceRegistry serviceRegistry = getServiceRegistry();
        CardBackStoreProvider provider = serviceRegistry.getService(CardBackStoreProvider.class);
        UserStore userStore = serviceRegistry.getService(UserStore.class);
        try {
            Optional<String> sessionId = userStore.sessionId(getOwnerId());
            if (sessionId.isPresent()) {
                ActivationStore activationStore = (ActivationStore) serviceRegistry.getService(ActivationStore.class);
                if (activationStore != null) {
                    Optional<String> licenseeId = activationStore.licenseId(UUID.fromString(sessionId.get()));
                    return provider.newCardBackStore(licenseeId.orNull());
                }
            }
        }
        catch (UserStoreException | ActivationException e) {
            Logger.getLogger(HostedGame.class.getName()).log(Level.SEVERE, null, e);
        }
        return provider.newCardBackStore(null);
    }

    @Override
    public BackgroundStore getBackgroundStore()
    {
        return getServiceRegistry().getService(BackgroundStore.class);
    }

    @Override
    public GameObjectStore getGameObjectStore()
    {
        return getServiceRegistry().getService(GameObjectStore.class);
    }

    void serializeExecutorQueue(ObjectOutputStream os)
    throws IOException
    {
        gameExecutor.serialize(os);
    }

    void deserializeExecutorQueue(ObjectInputStream is)
    throws IOException
    {
        gameExecutor.deserialize(is);
    }

    WebExecutor getWebExecutor()
    {
        return webExecutor;
    }

    Table getTable()
    {
        return getGame().getTable();
    }

    void postDeserialize(HostedGameContainer container)
    throws IOException
    {
        this.container = container;
        this.gameExecutor = new PersistableScheduledExecutor();
        this.gameExecutor.setThreadFactory(threadFactory(id));
        this.webExecutor = new WebExecutor(this.gameExecutor);
        DeserializationContext context = new SimpleDeserializationContext(game, gameExecutor, this);
        oldMessageMap = HashMultimap.create();
        oldGlobalMessages = Sets.newHashSet();
        initConsole();
        this.container.getEventBus().register(this);
        try
        {
            postDeserialize(context);
        }
        catch (RuntimeException ex)
        {
            throw new IOException(ex);
        }
    }

    List<? extends CardActionInfo> getActions(UUID playerId)
    {
        // Throws NoSuchElementException when no participant has this id.
        return game.getActions(getPlayer(playerId));
    }

    Status start()
    throws OperationRejectedException
    {
        assert PersistableScheduledExecutor.isInExecutorThread();
        if (getState() == State.PAUSED || getState() == State.WAITING) {
            for (Player p : getParticipants())
            {
                // Every participant, tables included, must be WAITING_TO_START or QUIT before
                // starting or resuming.
                if (p.getState() != PlayerState.WAITING_TO_START && p.getState() != PlayerState.QUIT) {
                    return Response.Status.CONFLICT;
                }
            }
            if (state == State.WAITING) {
                if (game.canStart()) {
                    game.start();
                    state = State.STARTED;
                    fireGameChanged();
                    return Response.Status.NO_CONTENT;
                }
                else
                    return Response.Status.CONFLICT;
            }
            else {
                // Resuming sets every participant back to playing, including those that quit.
                for (Player p : getParticipants())
                    p.setPlaying(game);
                state = State.STARTED;
                fireGameChanged();
                return Response.Status.NO_CONTENT;
            }
        }
        else
            return Response.Status.CONFLICT;
    }

    Status pause()
    {
        // Must run on the game executor, and only STARTED can be paused. Humans who have not quit
        // are logged out, so they must rejoin, which sets WAITING_TO_START, before start accepts
        // the resume. AI players are set to WAITING_TO_START directly. A failure for one
        // participant is logged and the loop carries on, and the state becomes PAUSED regardless.
        assert PersistableScheduledExecutor.isInExecutorThread();
        if (getState() != State.STARTED)
            return Response.Status.CONFLICT;
        for (Player p : players)
        {
            try
            {
                if (!p.isAIPlayer() && p.getState() != PlayerState.QUIT) {
                    p.setState(getGame(), PlayerState.LOGGED_OUT);
                    container.getUserStore().logoutUserFromGame(p.getId());
                }
                else if (p.isAIPlayer() && p.getState() != PlayerState.WAITING_TO_START) {
                    p.setState(getGame(), PlayerState.WAITING_TO_START);
                }
            }
            catch (OperationRejectedException | UserStoreException e)
            {
                Logger.getLogger(HostedGame.class.getName()).log(Level.WARNING, "Unable to log out player", e);
            }
        }


        state = State.PAUSED;
        fireGameChanged();
        return Response.Status.NO_CONTENT;
    }

    synchronized PlayerPrincipal join(CardsPrincipal principal, AvatarSettingsDTO inputSettings)
    throws WebApplicationException
    {
        assert PersistableScheduledExecutor.isInExecutorThread();
        PlayerPrincipal player;
        if (getState() == State.WAITING || getState() == State.PAUSED) {
            if (getState() == State.PAUSED) {
                Optional<? extends PlayerPrincipal> existingPlayer = tryFind(getParticipants(), withId(principal.getId()));
                if (!existingPlayer.isPresent())
                    throw new WebApplicationException(Response.Status.CONFLICT);
                if (existingPlayer.get().getState() == PlayerState.QUIT) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                try
                {
                    existingPlayer.get().setState(game, PlayerState.WAITING_TO_START);
                }
                catch (OperationRejectedException e)
                {
                    throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
                }
                player = existingPlayer.get();
            }
            else {
                AvatarSettingsDTO newSettings = inputSettings;
                // Without settings the avatar defaults to black, and setColour picks a palette
                // colour below.
                if (inputSettings == null) {
                    newSettings = new AvatarSettingsDTO();
                    newSettings.setColourARGB(Colour.BLACK.getARGB());
                }
                UserStore userStore = container.getUserStore();
                String trackingId = userStore.getTrackingId(principal.getId());
                log.log(Level.INFO, "Got tracking ID {0} for user", trackingId);
                if (newSettings.getImage() == null) {
                    // When no image is supplied, the avatar image comes from the auth provider's
                    // record for the user's tracking id, if it has one.
                    Pair<String,String> providerAndUserId = ServerAuthPrincipals.toProviderAndUserId(trackingId);
                    ServerAuthPrincipal authPrincipal = container.getAuthProvider(providerAndUserId.first).getPrincipal(providerAndUserId.second);
                    if (authPrincipal.getImage() != null)
                        newSettings.setImage(authPrincipal.getImage());
                }
                player = new PlayerPrincipal(game.getEventBus(), principal, null, newSettings);
                // If an equal participant is already seated, the new object is returned but the
                // list is unchanged, no login is recorded and no event is fired.
                if (!players.contains(player)) {
                    userStore.loginUserToGame(principal.getId());
                    players.add(player);
                    // A colour is chosen automatically when no settings were given or the given
                    // colour has zero alpha.
                    if (inputSettings == null || Colour.fromARGB(inputSettings.getColourARGB()).getAlpha() == 0)
                        setColour(player);
                    if (ownerPlayerId == null)
                        ownerPlayerId = player.getId();
                    fireGameChanged();
                }
            }
        }
        else {
            Optional<? extends PlayerPrincipal> existingPlayer = tryFind(getParticipants(), withId(principal.getId()));
            if (existingPlayer.isPresent()) {
                switch (existingPlayer.get().getState()) {
                    case PLAYING:
                        player = existingPlayer.get();
                        break;
                    default:
                        throw new WebApplicationException(Response.Status.CONFLICT);
                }
            }
            else
                throw new WebApplicationException(Response.Status.CONFLICT);

        }
        return player;
    }

    void remove()
    {
        container.remove(id);
    }

    void dispose()
    {
        // Unsubscribes from the container bus, logs every participant that has a principal out of
        // the user store (AI participants have none), then shuts the executor down. A logout
        // failure is logged and the others still run.
        log.log(Level.INFO, "dispose()");
        container.getEventBus().unregister(this);
        UserStore userStore = container.getUserStore();
        for (PlayerPrincipal player : players) {
            if (player.getPrincipal() != null) {
                try
                {
                    userStore.logoutUserFromGame(player.getId());
                }
                catch (UserStoreException ex)
                {
                    log.log(Level.WARNING, "Unable to log user out from game", ex);
                }
            }
        }
        gameExecutor.shutdown();
    }

    void addListener(HostedGameListener listener)
    {
        listeners.add(listener);
    }

    void removeListener(HostedGameListener listener)
    {
        listeners.remove(listener);
    }

    Status movePlayer(PlayerPrincipal player, int index)
    {
        // Only allowed in WAITING. The index counts non-table participants only, and the loop
        // turns it into a list index by skipping tables before it. For example, the list [P1, T,
        // P2] with index 2 gives list index 3, so X lands third among players. Returns NO_CONTENT
        // even when the player was not seated; an index past the end throws
        // IndexOutOfBoundsException.
        if (getState() != State.WAITING)
            return Response.Status.CONFLICT;
        else {
            if (players.remove(player)) {
                for (int i = 0 ; i < index; ++i)
                    if (Player.isTable.apply(players.get(i)))
                        ++index;
                players.add(index, player);
                fireGameChanged();
            }
            return Response.Status.NO_CONTENT;
        }
    }

    void addAIPlayer()
    {
        // Picks a random configured AI name not used by any non-table participant. The new AI
        // participant gets an automatic colour but no user-store login, and never becomes owner.
        Configuration config = getServiceRegistry().getService(Configuration.class);
        Set<String> names = Sets.newHashSet(config.getAIPlayerNames());
        names.removeAll(Lists.transform(getPlayers(), Names.getName));
        final String name = Iterables.get(names, getRandom().randomNumber(Iterables.size(names)));
        PlayerPrincipal player = PlayerPrincipal.newAIPlayer(getGame().getEventBus(), name);
        setColour(player);
        players.add(player);
        fireGameChanged();
    }

    void setTableMode(Player player, boolean tableMode) throws OperationException {
        // Table mode can only change before the game starts; otherwise an OperationException is
        // thrown.
        if (getState() != State.WAITING)
            throw new OperationException("Unable to change table mode after starting the game");
        player.setTableMode(game, tableMode);
        fireGameChanged();
    }

    Set<MatchType> getSupportedMatchTypes()
    {
        // The provider is transient: a game restored from saved state keeps the match type it has.
        return gameProvider == null ? ImmutableSet.of(matchType.get()) : gameProvider.getSupportedMatchTypes();
    }

    private UUID getHandOwner(UUID handId)
    {
        // Only non-table participants are searched.
        for (Player p : getPlayers()) {
            if (p.getHand().getId().equals(handId))
                return p.getId();
        }
        return null;
    }

    private void logOut(PlayerPrincipal removedPlayer)
    {
        // Participants without a principal, such as AI players, have no listeners to log out.
        CardsPrincipal removedPrincipal = removedPlayer.getPrincipal();
        if (removedPrincipal != null) {
            for (HostedGameListener l : listeners)
                if (removedPrincipal.equals(l.getPrinicipal()))
                    l.logOut();
        }
    }

    synchronized Status quit(Player player)
    {
        // Must run on the game executor. A LOGGED_OUT participant cannot quit (CONFLICT), and a
        // failure inside the game gives INTERNAL_SERVER_ERROR. Any PlayerChangedEvent the game
        // then posts goes through onPlayerChanged, which finishes the game if the owner quit.
        assert PersistableScheduledExecutor.isInExecutorThread();
        log.log(Level.INFO, "quit({0})", player);
        Status status;
        if (player.getState() == PlayerState.LOGGED_OUT)
            status = Response.Status.CONFLICT;
        else {
            try {
                getGame().quit(player);
                status = Response.Status.NO_CONTENT;
            }
            catch (OperationException e) {
                status = Response.Status.INTERNAL_SERVER_ERROR;
            }
        }
        return status;
    }

    boolean getCanStart()
    {
        // Applies the same checks as start without changing anything; it feeds the canStart flag
        // of every game-changed message. STARTED and FINISHED always give false.
        boolean canStart = true;
        if (state == State.WAITING) {
            canStart = getGame().canStart();
        }
        else if (state == State.PAUSED) {
            for (Player p : getParticipants())
            {
                switch (p.getState())
                {
                    case WAITING_TO_START:
                    case QUIT:
                        break;
                    default:
                        canStart = false;
                        break;
                }
            }
        }
        else
            canStart = false;
        return canStart;
    }


    private synchronized void setColour(PlayerPrincipal playerToSet)
    {
        // Counts colours in use by the other participants, tables included, then picks the palette
        // colour with the smallest count; ties go to the earliest in PlayerColours order. With
        // palette [R, G, B] and others using R, R, G, the counts are R=2, G=1, B=0, so B is
        // chosen. Colours outside the palette are counted but never chosen.
        Map<Colour, Integer> colourCounts = new HashMap<>();
        for (Player p : players) {
            if (playerToSet != p) {
                Colour c = p.getColour();
                int count = MoreObjects.firstNonNull(colourCounts.get(c), 0);
                colourCounts.put(c, count + 1);
            }
        }
        // Black remains only if PlayerColours has no values.
        Colour chosenColour = Colour.BLACK;
        int smallestCount = Integer.MAX_VALUE;
        for (PlayerColours pc : PlayerColours.values()) {
            int count = MoreObjects.firstNonNull(colourCounts.get(pc.getColour()), 0);
            if (count < smallestCount) {
                smallestCount = count;
                chosenColour = pc.getColour();
            }
        }
        playerToSet.setColour(chosenColour);
    }

    private void fireGameChanged() {
        // Sends each participant its own view, then one global view with no viewer.
        for (Player p : getParticipants()) {
            fireGameChanged(p);
        }
        fireGameChanged(null);
    }

    private void fireGameChanged(final Player player) {
        // Builds the view for one viewer: player and non-player DTOs tailored to the viewer's id,
        // and that viewer's messages. A null viewer gives the global messages and is sent through
        // the container; otherwise only listeners whose player id equals the viewer's receive it.
        HostedGameChangedMessage message = new HostedGameChangedMessage();
        message.setGameId(getId());
        message.setCanStart(getCanStart());
        message.setState(state);
        message.setPlayers(eagerlyTransform(getPlayers(), DTOUtils.toPlayerDTO(player == null? null : player.getId())));
        message.setMatchType(this.matchType.get());
        message.setMatchThreshold(this.matchThreshold.get());
        message.setDealerId(game.getDealerId());
        message.setMessages(ImmutableList.copyOf(game.getMessages(player)));
        message.setNonPlayers(eagerlyTransform(getNonPlayers(), DTOUtils.toNonPlayerDTO(player != null? player.getId() : null)));
        if (player == null)
            container.fireMessage(message);
        else
            fireMessage(compose(equalTo(player.getId()), Uuids.getId), message);
    }

    private void fireMessage(final CardsMessage message) {
        // Broadcasts to every listener that resolves to a participant.
        fireMessage(alwaysTrue(), message);
    }

    private void fireMessage(Predicate<? super Player> targets, final CardsMessage message) {
        log.log(Level.INFO, "Firing message {0} to {1}", new Object[]{message, targets});
        // Each listener's principal is resolved to a participant, which the target predicate then
        // tests. Listeners with a null principal, or whose principal no longer matches any
        // participant, are skipped.
        for (HostedGameListener l : listeners) {
            Principal principal = l.getPrinicipal();
            if (principal != null) {
                try {
                    final PlayerPrincipal player = getPlayer(principal);
                    if (targets.apply(player)) {
                        l.fireMessage(message);
                }
                }
                catch (NoSuchElementException e) {
                    log.fine("Skipping invalid player");
                }
            }
        }
    }

    @Override
    public DeckStore getDeckStore() {
        // Returns a new deck store over the registry's deck provider on each call.
        return new SimpleDeckStore(getServiceRegistry().getService(DeckProvider.class));
    }

    @Subscribe
    public void onDecksChangedEvent(DeckProvider.DecksChangedEvent event) {
        // A change to the decks can make a current setting invalid, so all settings are checked
        // again.
        revalidateGameSettings();
    }

    private void revalidateGameSettings() {
        // Runs on the game executor so that settings are read and written there. Any setting whose
        // current value is no longer allowed is reset to its default.
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                for (SettingInfo<? extends Serializable> setting : game.getSettingInfos()) {
                    validateSetting(setting);
                }
            }

            private <T extends Serializable> void validateSetting(SettingInfo<T> setting) {
                T currentValue = game.getSetting(setting);
                if (!setting.valueIsAllowed(game, currentValue).first) {
                    game.putSetting(setting.getName(), setting.getDefaultValue(), false);
                }
            }
        });
    }
}
