/*
 * Runs the card server's REST entry point and its process-wide registry of hosted games. It
 * authenticates players through pluggable auth providers, filters the game types a licensee may
 * start, and pages through waiting games for lobby searches. Games move between memory and storage
 * along two paths: one active game plus the user store written to a versioned file stream, and
 * paused games handed to a registered SaveGameProvider, which are reloaded lazily when looked up
 * by id. Changes to the game list go first to registered listeners and then to a shared EventBus.
 * onStartup installs the user store that authentication, licensing and saves rely on, and
 * onShutdown saves pausable games before running the shutdown hooks.
 */
package com.prilarex.cards.server;

import com.google.common.base.Functions;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.io.Closeables;
import com.prilarex.cards.api.RequiresSkuFeature;
import com.prilarex.cards.api.SkuFeature;
import com.prilarex.cards.api.games.GameProvider;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.rest.api.HostedGameSearchQueryDTO;
import com.prilarex.cards.rest.api.HostedGameSearchResultDTO;
import com.prilarex.cards.rest.api.JoiningInfoDTO;
import com.prilarex.cards.rest.api.StringListDTO;
import com.prilarex.cards.rest.playerfinder.PlayerInfo;
import com.prilarex.cards.security.CardsPrincipal;
import com.prilarex.cards.server.activation.ActivationException;
import com.prilarex.cards.server.activation.ActivationStore;
import com.prilarex.cards.server.auth.ServerAuthException;
import com.prilarex.cards.server.auth.ServerAuthPrincipal;
import com.prilarex.cards.server.auth.ServerAuthPrincipals;
import com.prilarex.cards.server.auth.ServerAuthProvider;
import com.prilarex.cards.server.http.HttpClientFactory;
import com.prilarex.cards.server.iap.ServerIAPService;
import com.prilarex.cards.userstore.UserBannedException;
import com.prilarex.cards.userstore.UserStore;
import com.prilarex.cards.userstore.UserStoreException;
import com.prilarex.cards.websocket.api.GameListChangedMessage;
import com.prilarex.cards.websocket.api.GameTypeListChangedMessage;
import com.prilarex.cards.websocket.api.HostedGameChangedMessage;
import com.prilarex.utils.Callback;
import com.prilarex.utils.NonThrowingCallable;
import com.prilarex.utils.Pair;
import com.prilarex.utils.classloader.ClassLoaders;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.linkedlist.AbstractLinkedListElement;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import static com.google.common.base.Predicates.alwaysTrue;
import static com.google.common.base.Predicates.and;
import static com.google.common.base.Predicates.compose;
import static com.google.common.base.Predicates.equalTo;
import static com.google.common.base.Predicates.or;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Iterables.tryFind;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.io.Closeables.closeQuietly;
import static com.prilarex.cards.server.DTOUtils.gameProviderToDto;
import static com.prilarex.cards.server.DTOUtils.templateInfoToDto;
import static com.prilarex.cards.server.DTOUtils.toHostedGameDTO;
import static com.prilarex.utils.id.Uuids.getId;
import static com.prilarex.utils.id.Uuids.withId;
import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

@Path("/server")
@Produces(MediaType.APPLICATION_XML)
public final class CardServer implements GameLookup, HostedGameContainer, UserStore.UserStoreListener
{
    /**
     * Lazily created singleton, guarded by the synchronized static get().
     */
    private static CardServer instance;
    /**
     * Leading version byte of the stream format used by SaveGameProvider saves, which holds a game
     * and its executor queue but no user store.
     */
    private static final int SAVE_GAME_STREAM_VERSION = 1;
    private static final Logger logger = Logger.getLogger(CardServer.class.getName());
    private static final int DEFAULT_PAGE_SIZE = 10;

    private static final int MAX_TRIES = 5;
    /**
     * Stream versions of the active-game file format. Versions below STREAM_VERSION_WITH_TASKS
     * carry no executor queue, and versions below STREAM_VERSION_ABSTRACT_LINKED_LIST_FIX are read
     * with the legacy linked-list flag switched on.
     */
    private static final int STREAM_VERSION_WITH_TASKS = 5;
    private static final int STREAM_VERSION_ABSTRACT_LINKED_LIST_FIX = 6;
    private static final int STREAM_VERSION_CLASSIC = 4;
    private static final int CURRENT_STREAM_VERSION = STREAM_VERSION_ABSTRACT_LINKED_LIST_FIX;
    private static final int CURRENT_SAVE_GAME_STREAM_VERSION = 1;

    private UserStore userStore;
    private final List<Runnable> shutdownHooks = newArrayList();
    /**
     * Copy-on-write list, so every for-each over games works on a snapshot and is not disturbed by
     * adds or removes made by concurrent requests.
     */
    private final CopyOnWriteArrayList<HostedGame> games = new CopyOnWriteArrayList<HostedGame>();
    /**
     * Concurrent set, so listeners can be added or removed while a broadcast iterates over it.
     */
    private final Set<CardServerListener> listeners = Sets.newConcurrentHashSet();
    private final EventBus eventBus = new EventBus();

    /**
     * Keyed by each provider's getName(). Every read and write locks on the map itself.
     */
    private final Map<String, ServerAuthProvider> authProviders = Maps.newHashMap();
    private final ServiceRegistry serviceRegistry;

    /**
     * Runs GlobalInit with the current thread's context class loader, so the loader in effect at
     * construction time decides what gets initialised.
     */
    CardServer(ServiceRegistry registry)
    {
        serviceRegistry = registry;
        GlobalInit.init(Thread.currentThread().getContextClassLoader());
    }

    private CardServer()
    {
        this(ServiceRegistry.get());
    }

    /**
     * Swaps in the given context class loader only for the duration of get(). If this call creates
     * the singleton, the constructor's GlobalInit sees that loader; otherwise the existing
     * instance is returned unchanged.
     */
    public static CardServer get(ClassLoader classLoader)
    {
        return ClassLoaders.withContextClassLoader(classLoader, new NonThrowingCallable<CardServer>()
        {
            @Override
            public CardServer call()
            {
                return CardServer.get();
            }
        });
    }

    /**
     * Peeks at an active-game stream and reports how many games it holds, returning 0 when the
     * object data cannot be decoded. Only versions STREAM_VERSION_WITH_TASKS through
     * CURRENT_STREAM_VERSION are accepted. IOExceptions other than the version check propagate,
     * and closing the object stream also closes the caller's stream.
     */
    public static int getSaveGameCount(InputStream is) throws IOException {
        // The version is a raw byte written before the ObjectOutputStream header, so it has to be
        // read before the ObjectInputStream is built. At end of stream read() returns -1, which
        // fails the range check.
        int version = is.read();
        if (version > CURRENT_STREAM_VERSION || version < STREAM_VERSION_WITH_TASKS) {
            throw new IOException("Unsupported stream version " + version);
        }

        int numGames = 0;
        ObjectInputStream ois = new ObjectInputStream(is);
        try {
            // The user store is read and discarded only to move the stream past it, onto the
            // game-count byte.
            ois.readObject(); // User store
            // Masking turns the byte into 0..255. A -1 from end of stream would otherwise become
            // 255.
            numGames = ois.read() & 0xff;
        } catch (RuntimeException|ClassNotFoundException e) {
            // an unreadable stream counts as having no saved games
        } finally {
            ois.close();
        }
        return numGames;
    }

    /**
     * Creates the singleton on first use and registers it in the global ServiceRegistry, so other
     * components can look it up by CardServer.class.
     */
    synchronized static CardServer get()
    {
        if (instance == null)
        {
            instance = new CardServer();
            ServiceRegistry.get().registerService(CardServer.class, instance);
        }
        return instance;
    }

    /**
     * Writes the game with the given id, together with the user store, to saveFile in the
     * active-game format. The work is queued on the game's own executor through submitIdle, so
     * this method returns before the write happens. If no in-memory game matches, the file is
     * deleted and onFinished receives null right away.
     */
    public void saveActiveGame(final File saveFile, final UUID gameId, final Callback<IOException> onFinished) {
        for (final HostedGame game : games) {
            if (game.getId().equals(gameId)) {
                game.getGame().submitIdle(new Callable<Void>() {
                    @Override
                    public Void call() {
                        boolean success = false;
                        IOException failure = null;
                        FileOutputStream os = null;
                        BufferedOutputStream bos = null;
                        ObjectOutputStream oos = null;
                        try {
                            // Only a started game with at least one active player is worth
                            // resuming. Otherwise any earlier save file is deleted, so a stale
                            // save is not restored later.
                            if (game.getState() != HostedGameDTO.State.STARTED ||
                                    !tryFind(game.getPlayers(), Player.isActive).isPresent()) {
                                logger.log(INFO, "Not saving game {0} because not started or nobody actively playing",
                                        game.getId());
                                if (!saveFile.delete()) {
                                    logger.log(FINE, "Unable to delete save game.");
                                }
                                return null;
                            }
                            os = new FileOutputStream(saveFile);
                            bos = new BufferedOutputStream(os);
                            logger.log(INFO, "Starting to write save game stream...");
                            // The version byte goes out raw, before the ObjectOutputStream header,
                            // matching the read order in restoreActiveGame and getSaveGameCount.
                            bos.write(CURRENT_STREAM_VERSION);
                            oos = new ObjectOutputStream(bos);
                            assert userStore instanceof Serializable;
                            oos.writeObject(userStore);
                            // A single byte holding the game count. Readers mask it with 0xff and
                            // then restore at most one game.
                            oos.write(1); // Number of games
                            oos.writeObject(game);
                            // The executor queue follows the game object, so the game can be
                            // rebuilt before its pending tasks are read back.
                            game.serializeExecutorQueue(oos);
                            oos.flush();
                            logger.log(INFO, "Saved game {0} ", game.getId());
                            success = true;
                        } catch (IOException e) {
                            failure = e;
                        } finally {
                            try {
                                // Guava's close swallows and logs close errors when the second
                                // argument is true. After a failed write the first IOException is
                                // therefore kept, while after a successful write a close error
                                // becomes the reported failure. Null streams are skipped.
                                Closeables.close(oos, !success);
                                Closeables.close(bos, !success);
                                Closeables.close(os, !success);
                            } catch (IOException e) {
                                failure = e;
                            }
                            // The callback runs on the game's executor thread, with null on
                            // success or when nothing was saved, and with the IOException
                            // otherwise.
                            if (onFinished != null) {
                                onFinished.call(failure);
                            }
                        }
                        return null;
                    }
                }, 20);
                return;
            }
        }
        try {

            if (!saveFile.delete()) {
                logger.log(FINE, "Failed to delete saved game.");
            }
        } finally {
            if (onFinished != null) {
                onFinished.call(null);
            }
        }
    }

    /**
     * Moves the listener registration from the old store to the new one and publishes the new
     * store in the ServiceRegistry. Passing the current store does nothing, and any other argument
     * must be non-null.
     */
    private void setUserStore(UserStore us) {
        if (us != userStore) {
            if (userStore != null) {
                userStore.setUserStoreListener(null);
            }
            userStore = us;
            userStore.setUserStoreListener(this);
            ServiceRegistry.get().registerService(UserStore.class, userStore);
        }
    }

    /**
     * Reads an active-game stream written by saveActiveGame and adds at most one game to memory.
     * It returns the game id, the id of the first player and that player's credentials from the
     * user store, or null if the stream held no games. Any class or runtime failure is wrapped as
     * an IOException, and the stream is closed in every case.
     */
    public SavedGameInfo restoreActiveGame(InputStream is) throws IOException
    {
        SavedGameInfo info = null;
        final int streamVersion = is.read();
        // Versions from STREAM_VERSION_CLASSIC up to CURRENT_STREAM_VERSION are accepted, so this
        // accepts the older classic format that getSaveGameCount rejects.
        if (streamVersion < STREAM_VERSION_CLASSIC || streamVersion > CURRENT_STREAM_VERSION) {
            throw new IOException("Unsupported stream version " + streamVersion);
        }
        ObjectInputStream ois = new ObjectInputStream(is);
        logger.log(INFO, "Reading in User Store");
        try
        {
            // This thread-local tells AbstractLinkedListElement how to read its serialized form.
            // It is set before any object is read, and removed in the finally block so it does not
            // leak onto the pooled thread.
            AbstractLinkedListElement.androidLegacyStream.set(streamVersion < STREAM_VERSION_ABSTRACT_LINKED_LIST_FIX);
            // The restored user store replaces the current one and takes over as listener target
            // and registered service.
            setUserStore((UserStore) ois.readObject());
            int numGames = ois.read() & 0xff;
            logger.log(INFO, "Reading in {0} games", numGames);
            for (int i = 0; i < Math.min(1, numGames); i++) {
                final HostedGame game = (HostedGame) ois.readObject();
                // postDeserialize hands the restored game this server as its container before it
                // becomes visible in games.
                game.postDeserialize(this);
                games.add(game);
                logger.log(INFO, "Restored game {0}.", game.getId());

                info = new SavedGameInfo();
                info.gameId = game.getId();
                // The first player in iteration order is the one reported back. This call assumes
                // the restored game has at least one player.
                PlayerPrincipal player = game.getPlayers().iterator().next();
                info.playerId = player.getId();
                info.password = CardServer.get().getUserStore().getCredentials(player.getPrincipal());
                // Only version 5 and later streams carry the executor queue. Classic version 4
                // streams end after the game object.
                if (streamVersion >= STREAM_VERSION_WITH_TASKS) {
                    game.deserializeExecutorQueue(ois);
                }
                break;
            }
        }
        catch (ClassNotFoundException|RuntimeException ex)
        {
            logger.log(SEVERE, "Unable to find class while deserializing hosted game.", ex);
            throw new IOException(ex);
        }
        finally
        {
            ois.close();
            AbstractLinkedListElement.androidLegacyStream.remove();
        }
        return info;
    }

    @GET
    @Path("pausedGameIds")
    public StringListDTO getPausedGameIds(@QueryParam("playerId") UUID playerId)
    {
        try
        {
            ImmutableSet.Builder<UUID> gameIds = ImmutableSet.builder();
            for (HostedGame hg : games)
            {
                // Collects in-memory games that are paused and list the player among their
                // participants. The set builder keeps each id once.
                if (hg.getState() == HostedGameDTO.State.PAUSED && tryFind(hg
                        .getParticipants(), withId(playerId)).isPresent())
                        gameIds.add(hg.getId());
            }
            SaveGameProvider saveGameProvider = serviceRegistry.getService(SaveGameProvider.class);
            // Paused games held in memory are merged with games kept by the save provider. The
            // ImmutableSet removes ids that appear in both. If no SaveGameProvider is registered,
            // only the paused games held in memory are returned.
            if (saveGameProvider != null)
                gameIds.addAll(transform(saveGameProvider.getGamesForPlayer(playerId), getId));
            return new StringListDTO(transform(gameIds.build(), Functions.toStringFunction()));
        } catch (SaveGameProvider.SaveGameException ex)
        {
            Logger.getLogger(CardServer.class.getName()).log(WARNING, "Unable to fetch save game list", ex);
        }

        // Reached only when the save provider fails, and turned into HTTP 500.
        throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
    }

    @GET
    @Path("hostedGames")
    public HostedGameSearchResultDTO getHostedGames(@QueryParam("pageSize") int pageSize,
        @QueryParam("startIndex") int startIndex)
    {
        // GET form of the lobby search. It uses an empty query, so only the WAITING state filter
        // applies.
        return getHostedGames(pageSize, startIndex, new HostedGameSearchQueryDTO());
    }

    @Consumes(MediaType.APPLICATION_XML)
    @POST
    @Path("hostedGames")
    public HostedGameSearchResultDTO getHostedGames(@QueryParam("pageSize") int pageSize,
        @QueryParam("startIndex") int startIndex, HostedGameSearchQueryDTO query)
    {
        // A page size of 0, which is also what a missing query parameter binds to, means
        // DEFAULT_PAGE_SIZE. Negative values and a null body give HTTP 400.
        if (pageSize == 0)
            pageSize = DEFAULT_PAGE_SIZE;

        if (startIndex < 0 || pageSize < 0 || query == null)
        {
            throw new WebApplicationException(Status.BAD_REQUEST);
        }

        Predicate<HostedGame> predicate = alwaysTrue();
        if (!Strings.isNullOrEmpty(query.getQueryString()))
        {
            // The name match ignores case and uses the query with surrounding whitespace trimmed.
            // For example, "  bo " matches a player named "Bob".
            final String queryString = query.getQueryString().trim();
            predicate = new Predicate<HostedGame>()
            {
                @Override
                public boolean apply(HostedGame input)
                {
                    for (Player player : input.getPlayers())
                    {
                        if (player.getName().toLowerCase().contains(queryString.toLowerCase()))
                            return true;
                    }
                    return false;
                }
            };
        }

        if (query.getLocatorInfo() != null) {
            try {
                // Locator bytes that fail to decode give HTTP 400 rather than being ignored.
                final PlayerInfo info = PlayerInfo.fromByteArray(query.getLocatorInfo());
                predicate = and(predicate, new Predicate<HostedGame>() {
                    @Override
                    public boolean apply(HostedGame input) {
                        for (PlayerPrincipal player : input.getPlayers()) {
                            if (player.getLocatorInfo().isPossibleMatch(info) > 0) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
            } catch (IOException ex) {
                throw new WebApplicationException("Unable to deserialize query locator", Status.BAD_REQUEST);
            }
        }
        // Whatever other filters apply, only games in the WAITING state are listed.
        predicate = and(predicate, compose(equalTo(HostedGameDTO.State.WAITING), HostedGame.getState));

        // The filtered games are copied into a list once, so the paging below and the total size
        // both see the same set.
        List<HostedGameDTO> hostedGameDTOs = newArrayList(transform(filter(games, predicate), toHostedGameDTO(null)));

        HostedGameSearchResultDTO result = new HostedGameSearchResultDTO();

        List<HostedGameDTO> hits = null;
        int tries = 0;
        do
        {
            tries++;
            try
            {
                // Example: with 25 matches, startIndex 20 and pageSize 10, this yields items 20 to
                // 24, five in all. With startIndex 30, subList(30, 25) throws, and the catch turns
                // that into an empty page.
                hits = newArrayList(hostedGameDTOs.subList(startIndex,
                        Math.min(hostedGameDTOs.size(), startIndex + pageSize)));
            }
            catch (Exception ex)
            {
                if (hostedGameDTOs.size() <= startIndex)
                    hits = Collections.emptyList();
            }
            // After the sixth attempt without a page the request fails with HTTP 500.
            if (tries > MAX_TRIES)
                throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
        } while (hits == null);
        result.setHits(hits);
        result.setStartIndex(startIndex);
        result.setTotalSize(hostedGameDTOs.size());
        return result;
    }

    @Override
    public ServiceRegistry getServiceRegistry()
    {
        return serviceRegistry;
    }

    @Override
    public ServerAuthProvider getAuthProvider(String provider)
    {
        synchronized (authProviders)
        {
            return authProviders.get(provider);
        }
    }

    /**
     * Loads the configured auth provider classes through the given class loader the first time it
     * is called, initialising each one with the server properties and a shared HttpClientFactory.
     * A class that cannot be loaded or instantiated is logged and skipped. If none load, the map
     * stays empty and the next call tries again. The returned map is the shared field itself.
     */
    Map<String, ServerAuthProvider> getAuthProviders(ClassLoader classLoader)
    {
        synchronized (authProviders)
        {
            if (authProviders.isEmpty())
            {
                List<String> allowedProviders = ServerConfiguration.get().getAuthProviders();
                HttpClientFactory factory = new HttpClientFactory(ServerConfiguration.get().getProperties());
                for (String provider : allowedProviders)
                {
                    try
                    {
                        ServerAuthProvider newInstance = (ServerAuthProvider) classLoader
                                .loadClass(provider).newInstance();
                        newInstance.init(ServerConfiguration.get().getProperties(), factory);
                        authProviders.put(newInstance.getName(), newInstance);
                    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex)
                    {
                        logger.log(WARNING, "Unable to load authProvider class " + provider, ex);
                    }
                }
            }
            return authProviders;
        }
    }

    @Consumes(MediaType.APPLICATION_XML)
    @POST
    @Path("createAdHocUser")
    @Produces(MediaType.TEXT_PLAIN)
    public UUID createAdHocUser(@Context HttpServletRequest request, @Context ServletContext context,
                                JoiningInfoDTO joiningInfo) {
        return authenticate(request, context, joiningInfo);
    }

    @Consumes(MediaType.APPLICATION_XML)
    @POST
    @Path("authenticate")
    @Produces(MediaType.TEXT_PLAIN)
    public UUID authenticate(@Context HttpServletRequest request, @Context ServletContext context,
                             JoiningInfoDTO joiningInfo) {
        if (joiningInfo == null || Strings.isNullOrEmpty(joiningInfo.getTrackingId()) ||
                Strings.isNullOrEmpty(joiningInfo.getPassword())) {
            throw new WebApplicationException(Status.BAD_REQUEST);
        }
        String token = joiningInfo.getToken();
        // When no separate token is sent, the password doubles as the login token for the
        // provider.
        if (token == null) {
            token = joiningInfo.getPassword();
        }
        String authType = joiningInfo.getAuthType();
        // If no auth type is specified we assume otherwise unspecified ad hoc identities are being used.
        if (Strings.isNullOrEmpty(authType)) {
            authType = "anonymous";
        }
        Map<String, ServerAuthProvider> authProviders = getAuthProviders(context.getClassLoader());
        ServerAuthProvider provider = authProviders.get(authType);
        if (provider == null) {
            logger.log(WARNING, "No provider found for auth type {0}", authType);
            throw new WebApplicationException(Status.BAD_REQUEST);
        } else {
            try {
                ServerAuthPrincipal authPrincipal = provider.login(joiningInfo.getTrackingId(), joiningInfo.getName(),
                        token);
                // The user store keys users by provider and tracking id together. For example,
                // auth type "anonymous" and tracking id "abc" become "anonymous:abc", which
                // userLoggedOut later splits again.
                String combinedTrackingId = authType + ":" + joiningInfo.getTrackingId();
                Pair<UUID, String> activationIdAndToken = new HeaderUtils(
                        serviceRegistry).activationIdAndToken(
                        request.getHeader(HttpHeaders.AUTHORIZATION));
                // If the Authorization header carries an activation id and token, the activation
                // id is stored as the user's session. newGame later uses it to find the licence.
                Optional<String> sessionToken = activationIdAndToken != null ?
                        Optional.of(activationIdAndToken.first.toString()) : Optional.<String>absent();
                try {
                    UUID userId = getUserStore().addUser(sessionToken, authPrincipal.getName(),
                            combinedTrackingId, joiningInfo.getPassword());
                    return userId;
                } catch (UserBannedException ex) {
                    throw new WebApplicationException(Response.status(Status.FORBIDDEN).build());
                } catch (UserStoreException ex) {
                    logger.log(WARNING, "Unable to validate user", ex);
                    throw new WebApplicationException(ex, Response.status(Status.INTERNAL_SERVER_ERROR).build());
                }
            } catch (ServerAuthException ex) {
                logger.log(WARNING, "Unable to authenticate user: {0}", ex.getMessage());
                throw new WebApplicationException(Status.BAD_REQUEST);
            }
        }
    }

    /**
     * Sub-resource locator for one game. The lookup may reload a paused game from the save
     * provider, and a game found nowhere gives HTTP 404.
     */
    @Path("hostedGames/{gameId}")
    public HostedGameService getGame(@PathParam("gameId") UUID gameId)
    {
        HostedGame hostedGame = getHostedGame(gameId);
        if (hostedGame == null)
        {
            throw new WebApplicationException(Status.NOT_FOUND);
        }
        return new HostedGameService(hostedGame);
    }

    /**
     * Reads the SaveGameProvider stream format: one version byte, then the game object and its
     * executor queue. Versions above SAVE_GAME_STREAM_VERSION are rejected, and the stream is
     * closed quietly whatever happens.
     */
    private HostedGame restoreGame(InputStream inputStream) throws IOException
    {
        final int streamVersion = inputStream.read();
        if (streamVersion > SAVE_GAME_STREAM_VERSION)
        {
            throw new IOException("Unsupported stream version " + streamVersion);
        }

        ObjectInputStream ois = new ObjectInputStream(inputStream);
        HostedGame game;
        try
        {
            game = (HostedGame)ois.readObject();
            game.postDeserialize(this);
            game.deserializeExecutorQueue(ois);
        }
        catch (ClassNotFoundException ex)
        {
            throw new IOException(ex);
        } finally {
            closeQuietly(ois);
        }
        return game;
    }

    /**
     * Saves a paused game through the registered SaveGameProvider, and does nothing when no
     * provider exists or the game is in any other state. The write runs on the game's executor via
     * submitIdle, and this thread blocks on get() until it finishes, so callers see its result.
     */
    void saveGame(final HostedGame game) throws IOException, InterruptedException
    {
        final SaveGameProvider saveGameProvider = getServiceRegistry().getService(SaveGameProvider.class);
        if (saveGameProvider != null && game.getState() == HostedGameDTO.State.PAUSED)
        {
            try
            {
                game.getGame().submitIdle(new Callable<Void>()
                {
                    @Override
                    public Void call() throws IOException
                    {
                        // The metadata lets the provider index the save by game, owner and every
                        // participant. getPausedGameIds relies on the participant index to list
                        // saves per player.
                        SaveGameProvider.GameMetadata metadata = new SaveGameProvider.GameMetadata(game.getId(), game.getOwnerId(),
                                Iterables.transform(game.getParticipants(), getId));
                        OutputStream outputStream = null;
                        boolean success = false;
                        try
                        {
                            outputStream = saveGameProvider.saveGame(metadata);
                            outputStream.write(SAVE_GAME_STREAM_VERSION);
                            ObjectOutputStream oos = null;
                            try
                            {
                                oos = new ObjectOutputStream(outputStream);
                                oos.writeObject(game);
                                game.serializeExecutorQueue(oos);
                                oos.flush();
                                success = true;
                            } finally
                            {
                                // The object stream is closed first, so its buffered data is
                                // flushed before the provider's stream is closed below. After a
                                // failure, close errors are swallowed so the original exception
                                // survives.
                                if (oos != null)
                                    Closeables.close(oos, !success);
                            }
                        }
                        catch (SaveGameProvider.SaveGameException ex)
                        {
                            throw new IOException(ex);
                        } finally
                        {
                            if (outputStream != null)
                            {
                                Closeables.close(outputStream, !success);
                            }
                        }
                        return null;
                    }
                }, 20).get();
            } catch (ExecutionException ex)
            {
                // An IOException thrown inside the task is rethrown as is. Any other cause is
                // wrapped in a new IOException.
                Throwables.propagateIfInstanceOf(ex.getCause(), IOException.class);
                throw new IOException(ex);
            }
        }
    }

    private static Predicate<GameProvider> isAlwaysAvailable()
    {
        return new Predicate<GameProvider>()
        {
            @Override
            public boolean apply(GameProvider input)
            {
                assert input != null;
                // 0x40000 marks providers that have to be unlocked
                return (input.getSupportedFeatures() & 0x40000) == 0 &&
                        input.getRequiredSkuFeature() == null;
            }
        };
    }

    /**
     * Builds the feature set from every SKU the licensee has bought, once, when called. The
     * returned predicate accepts anything that needs no SKU feature, or whose required feature is
     * in that set. A null licensee id is passed straight to the IAP service.
     */
    static Predicate<RequiresSkuFeature> userHasSkuFeature(String licenseeId) {
        ServerIAPService iapService = ServiceRegistry.get().getService(ServerIAPService.class);
        Set<String> purchasedSkuIds = iapService.getPurchasedSkuIds(licenseeId);
        ImmutableSet.Builder<SkuFeature> builder = ImmutableSet.builder();
        for (String skuId : purchasedSkuIds) {

            builder.addAll(iapService.getEnabledFeatures(skuId));
        }
        final Set<SkuFeature> features = builder.build();
        return new Predicate<RequiresSkuFeature>() {
            @Override
            public boolean apply(RequiresSkuFeature input) {
                assert input != null;
                SkuFeature requiredSkuFeature = input.getRequiredSkuFeature();
                return requiredSkuFeature == null ? true : features.contains(requiredSkuFeature);
            }
        };
    }

    private static Predicate<GameProvider> isUnlockable(final String licenseeId) {
        return new Predicate<GameProvider>()
        {
            @Override
            public boolean apply(GameProvider input)
            {
                assert input != null;
                return (input.getSupportedFeatures() & 0x40000) != 0;
            }
        };
    }

    /**
     * Resolves the licence behind the activation id and token in the Authorization header. It
     * returns null when no ActivationStore is registered, when the header carries no activation
     * pair, when the token is invalid or the activation has no licence, or when the store throws.
     */
    static String licenseeId(ServiceRegistry serviceRegistry, HttpServletRequest request) {
        Pair<UUID, String> activationIdAndToken = new HeaderUtils(
                serviceRegistry).activationIdAndToken(request.getHeader(HttpHeaders.AUTHORIZATION));
        String licenseeId = null;
        ActivationStore activationStore = serviceRegistry.getService(ActivationStore.class);
        if (activationStore != null && activationIdAndToken != null) {
            try {
                if (activationStore.isTokenValid(activationIdAndToken.first, activationIdAndToken.second)) {
                    licenseeId = activationStore.licenseId(activationIdAndToken.first).orNull();
                }
            } catch (ActivationException ignored) {
                // treated as having no licence
            }
        }
        return licenseeId;
    }

    @GET
    @Path("gameTypes")
    public List<GameTypeDTO> getGameTypes(@Context HttpServletRequest request)
    {
        ServiceRegistry serviceRegistry = ServiceRegistry.get();
        logger.info("Fetching activationIdAndToken");
        String licenseeId = licenseeId(serviceRegistry, request);
        logger.info("Fetching base game types");
        Iterable<GameProvider> allGameTypes = new DefaultGameFactory().getGames(
                Thread.currentThread().getContextClassLoader());
        // A provider is kept when any one of the three predicates accepts it. The result is copied
        // into a list so the provider iterable is walked only once.
        Iterable<GameProvider> availableGameTypes = newArrayList(Iterables.filter(allGameTypes, or(
                isAlwaysAvailable(),
                or(userHasSkuFeature(licenseeId),
                        isUnlockable(licenseeId)))));

        // With the excludeSinglePlayerGames property set to true, only games that allow more than
        // one player are offered. A missing property parses as false.
        boolean excludeSinglePlayerGames = Boolean.parseBoolean(serviceRegistry.getService(Configuration.class).getProperties().getProperty("excludeSinglePlayerGames"));
        if (excludeSinglePlayerGames) {
            availableGameTypes = filter(availableGameTypes, new Predicate<GameProvider>() {
                @Override
                public boolean apply(GameProvider provider) {
                    return provider.getMaxPlayers() > 1;
                }
            });
        }

        ArrayList<GameTypeDTO> gameTypes = newArrayList(transform(availableGameTypes, gameProviderToDto(licenseeId)));
        logger.info("Fetching template games");
        Iterator<GameTemplateStore> templateStores = ServiceLoader.load(GameTemplateStore.class).iterator();
        // Only the first template store on the service loader path is consulted. Any further
        // stores are ignored.
        if (templateStores.hasNext())
        {
            GameTemplateStore templateStore = templateStores.next();
            Iterables.addAll(gameTypes, transform(templateStore.getTemplates(), templateInfoToDto));
        }

        return gameTypes;
    }

    @DELETE
    @Path("gameTypes/{ownerId}/{gameType}")
    public Response deleteGameType(@Context HttpServletRequest request, @PathParam("ownerId") UUID ownerId,
                                   @PathParam("gameType") String gameTypeName)
    {
        CardsPrincipal principal = GameService.getPrincipal(request);
        Response response;
        if (!Objects.equal(principal.getId(), ownerId))
        {
            response = Response.status(Status.FORBIDDEN).build();
        }
        else
        {
            GameTemplateStore templateStore = ServiceLoader.load(GameTemplateStore.class).iterator().next();
            if (templateStore.removeTemplate(ownerId, gameTypeName))
            {
                getEventBus().post(new GameTypeListChangedMessage());
                response = Response.noContent().build();
            }
            else
            {
                response = Response.serverError().build();
            }
        }
        return response;
    }

    @GET
    @Path("newGame")
    @Produces(MediaType.TEXT_PLAIN)
    public UUID newGame(@Context ServletContext context, @Context HttpServletRequest request,
                        @QueryParam("gameType") final String gameType, @QueryParam("templateOwner") UUID templateOwner)
    {
        String licenseeId = null;
        if (serviceRegistry.getService(ActivationStore.class) != null) {
            Pair<UUID, String> playerIdAndPassword = new HeaderUtils(
                    serviceRegistry
            ).playerIdAndPassword(request.getHeader(HttpHeaders.AUTHORIZATION));
            if (playerIdAndPassword != null) {
                CardsPrincipal authenticatedPrincipal = userStore.getAuthenticatedPrincipal(playerIdAndPassword.first, playerIdAndPassword.second);
                if (authenticatedPrincipal != null) {
                    try {
                        // The session id stored by authenticate is an activation id. It is parsed
                        // back into a UUID to look up the licence.
                        Optional<String> sessionId = userStore.sessionId(playerIdAndPassword.first);
                        if (sessionId.isPresent()) {
                            licenseeId = serviceRegistry.getService(ActivationStore.class).licenseId(UUID.fromString(sessionId.get())).orNull();
                        }
                    } catch (UserStoreException | ActivationException e) {
                        throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
                    }
                }
            }
            if (licenseeId == null) {
                throw new WebApplicationException(HeaderUtils.unauthorizedNeedsLicence());
            }
        }
        HostedGame newGame;
        if (templateOwner != null)
        {
            GameTemplateStore templateStore = ServiceLoader.load(GameTemplateStore.class).iterator().next();
            try {
                newGame = HostedGame.loadTemplate(context, this, templateStore, templateOwner, gameType);
            } catch (IOException ex) {
                Logger.getLogger(CardServer.class.getName()).log(WARNING, "Unable to load template game", ex);
                throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
            }
        }
        else
        {
            DefaultGameFactory gameFactory = new DefaultGameFactory();
            // The SKU check runs only when a licence was found, so servers without an
            // ActivationStore skip it. An unknown game type makes getProvider throw
            // IllegalArgumentException, which becomes HTTP 400.
            if (licenseeId != null) {
                try {
                    GameProvider provider = gameFactory.getProvider(context.getClassLoader(), gameType);
                    SkuFeature skuFeature = provider.getRequiredSkuFeature();
                    if (skuFeature != null) {
                        if (!userHasSkuFeature(licenseeId).apply(provider)) {
                            throw new WebApplicationException(Status.FORBIDDEN);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    throw new WebApplicationException("Invalid game type", Status.BAD_REQUEST);
                }
            }
            newGame = new HostedGame(context, gameFactory, gameType, this);
        }
        // In single-game mode every existing game is reaped before the new one is added. The list
        // is copied first, so reaping works from a fixed set of games.
        if (Boolean.parseBoolean(context.getInitParameter("singleGame")))
        {
            List<HostedGame> gamesToClear = Lists.newArrayList(games);
            for (HostedGame game : gamesToClear)
            {
                game.reap();
            }
        }
        games.add(newGame);
        logger.log(INFO, "Added new game {0}, in {1}", new Object[] {newGame.getId(), this});
        fireGamesChanged();
        return newGame.getId();
    }

    /**
     * Looks in memory first, then asks the save provider. A restored game is added to memory and
     * the provider is told, so the next lookup finds it without going to storage. Read or provider
     * failures are logged and give null.
     */
    @Override
    public HostedGame getHostedGame(UUID id)
    {
        logger.log(FINER, "Searching {0}", this);
        HostedGame hostedGame = tryFind(games, withId(id)).orNull();
        if (hostedGame == null) {
            SaveGameProvider saveGameProvider = getServiceRegistry().getService(SaveGameProvider.class);
            if (saveGameProvider != null) {
                try {
                    InputStream savedGame = saveGameProvider.restoreGame(id);
                    if (savedGame != null) {
                        try {
                            hostedGame = restoreGame(savedGame);
                            games.add(hostedGame);
                            saveGameProvider.onGameRestored(id);
                        } catch (IOException ex) {
                            Logger.getLogger(CardServer.class.getName()).log(WARNING, "Unable to read saved game.",
                                    ex);
                            hostedGame = null;
                        }
                    }
                } catch (SaveGameProvider.SaveGameException e) {
                    logger.log(WARNING, "Unable to load saved game.", e);
                    hostedGame = null;
                }
            }
        }
        return hostedGame;
    }

    /**
     * Returns the live copy-on-write list, so callers iterate over a snapshot and cannot see later
     * additions.
     */
    public Iterable<? extends HostedGame> getAllHostedGames()
    {
        return games;
    }

    @Override
    public UserStore getUserStore()
    {
        return userStore;
    }

    /**
     * Instantiates the user store class named in the server configuration by reflection. A missing
     * or unloadable name fails startup. The store is installed before initialise is called, and a
     * shutdown hook that disposes it is registered last.
     */
    public void onStartup(ServletContext context)
    {
        String userStoreProvider = ServerConfiguration.get().getUserStoreProvider();
        if (Strings.isNullOrEmpty(userStoreProvider))
        {
            throw new IllegalStateException("User store implementation not configured");
        }
        try {
            setUserStore((UserStore) Class.forName(userStoreProvider).newInstance());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Unable to instantiate user store", e);
        }

        userStore.initialise(ServerConfiguration.get().getProperties());

        addShutdownHook(new Runnable()
        {
            @Override
            public void run()
            {
                dispose();
            }
        });
    }

    public void addShutdownHook(Runnable runnable)
    {
        shutdownHooks.add(runnable);
    }

    @Override
    public EventBus getEventBus()
    {
        return eventBus;
    }

    private void dispose()
    {
        this.userStore.dispose();
    }

    /**
     * Listeners receive the message before EventBus subscribers do, on the calling thread.
     */
    void fireGamesChanged()
    {
        logger.info("Firing GameListChangedMessage");
        GameListChangedMessage message = new GameListChangedMessage();
        for (CardServerListener l : listeners)
        {
            l.fireMessage(message);
        }
        eventBus.post(message);
    }

    @Override
    public void fireMessage(HostedGameChangedMessage message)
    {
        logger.info("Firing HostedGameChangedMessage");
        for (CardServerListener l : listeners)
        {
            l.fireMessage(message);
        }
        eventBus.post(message);
    }

    void addListener(CardServerListener listener)
    {
        listeners.add(listener);
    }

    void removeListener(CardServerListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * The lookup may first reload a saved game, so a game that exists only in storage is also
     * brought into memory and then removed. The game is disposed and the list change broadcast
     * only if removeIf actually took it out.
     */
    @Override
    public void remove(final UUID id)
    {
        HostedGame game = getHostedGame(id);
        if (game != null && Iterables.removeIf(games, compose(equalTo(id),
                Uuids.getId)))
        {
            game.dispose();
            fireGamesChanged();
        }
    }

    @Override
    public void suspend(UUID id) {
        HostedGame game = getHostedGame(id);
        if (game != null) {
            try {
                suspend(game);
            } catch (IOException | InterruptedException e) {
                Logger.getLogger(CardServer.class.getName()).log(WARNING, "Unable to save game.", e);
            }
        }
    }

    /**
     * A paused game is saved as is. A started game is paused on its own executor first and saved
     * only when the pause returns NO_CONTENT. Games in other states are left alone.
     */
    private void suspend(final HostedGame game) throws IOException, InterruptedException {
        if (game.getState() == HostedGameDTO.State.PAUSED ||
                (game.getState() == HostedGameDTO.State.STARTED && game.execute(game::pause) == Status.NO_CONTENT)) {
            saveGame(game);
        }
    }

    /**
     * Ids are collected first and removed afterwards, so that each removal goes through remove()
     * with its dispose and broadcast.
     */
    void onUserBanned(UUID userId) {
        List<UUID> gamesToRemove = Lists.newArrayList();
        for (HostedGame game : games) {
            if (userId.equals(game.getOwnerId())) {
                gamesToRemove.add(game.getId());
            }
        }
        for (UUID gameId : gamesToRemove) {
            remove(gameId);
        }
    }

    /**
     * Saves every paused game, and every started game that accepts a pause, before running the
     * shutdown hooks. A failed save is logged and the loop moves on, but an interrupt stops all
     * remaining saves. Each hook's runtime failure is logged without stopping the others, and the
     * list is then cleared, so a second call runs no hooks.
     */
    void onShutdown()
    {
        try {
            for (HostedGame game : games) {
                try {
                    if (game.getState() == HostedGameDTO.State.PAUSED ||
                            (game.getState() == HostedGameDTO.State.STARTED && game.execute(game::pause) == Status.NO_CONTENT)) {
                        saveGame(game);
                    }
                } catch (IOException ex) {
                    Logger.getLogger(CardServer.class.getName()).log(WARNING, "Unable to save game.", ex);
                }
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(CardServer.class.getName()).log(WARNING, "Interrupted while saving games.", ex);
        }

        for (Runnable r : shutdownHooks)
        {
            try
            {
                r.run();
            } catch (RuntimeException e)
            {
                Logger.getLogger(CardServer.class.getName()).log(WARNING, "Failed to shut down cleanly", e);
            }
        }
        shutdownHooks.clear();
    }

    /**
     * Called by the user store. The tracking id has the provider:user form built in authenticate,
     * and it is split to find the provider, which logs the principal out if it still knows them.
     */
    @Override
    public void userLoggedOut(String trackingId)
    {
        Pair<String, String> providerAndUserId = ServerAuthPrincipals.toProviderAndUserId(trackingId);
        ServerAuthProvider authProvider = getAuthProvider(providerAndUserId.first);
        assert (authProvider != null);
        ServerAuthPrincipal principal = authProvider.getPrincipal(providerAndUserId.second);
        if (principal != null)
        {
            authProvider.logOut(principal);
        }
    }
}
