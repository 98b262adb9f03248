/*
 * Tests CardsClient against a server started by TestServer, over HTTP requests and a websocket,
 * with the Briscola mod's game. The static setup starts the server and prepares ClientProvider and
 * CardsClient with two executors. All tests share that client and the single BasicAuthFilter, so
 * before each server call a test first chooses whose credentials the filter sends. Requests go
 * through answer, which submits an Invocation with a typed Received callback and waits on the
 * returned future. Game signs in two players and joins them, and Listener collects event bus
 * messages for the websocket tests.
 */
package com.prilarex.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.eventbus.Subscribe;
import com.prilarex.android.jaxrs.ClientProvider;
import com.prilarex.android.jaxrs.XmlEntityProvider;
import com.prilarex.android.util.platform.AndroidClientPlatform;
import com.prilarex.cards.client.filters.BasicAuthFilter;
import com.prilarex.cards.rest.api.AvatarSettingsDTO;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.cards.rest.api.JoiningInfoDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.rest.api.PlayerDTO;
import com.prilarex.cards.rest.api.ServerStatusDTO;
import com.prilarex.cards.rest.api.StringEntityProvider;
import com.prilarex.cards.rest.api.UUIDEntityProvider;
import com.prilarex.cards.rest.api.actions.ActionInfoDTO;
import com.prilarex.cards.rest.api.actions.SimpleActionDTO;
import com.prilarex.cards.server.TestServer;
import com.prilarex.cards.websocket.api.PileChangedMessage;
import com.prilarex.utils.Callback;

import org.jboss.resteasy.plugins.providers.FormUrlEncodedProvider;
import org.jboss.resteasy.plugins.providers.InputStreamProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.Response;

/**
 * The project's client against the server of TestServer, built as ClientService builds it, with
 * the game of the war's Briscola mod: three cards dealt to each player, a turned-up briscola, a
 * stock and a trick pile, and the one move "Play" that puts the first card of a hand on the trick.
 */
public class CardsClientTest
{
    /**
     * The game type name the server must list and that newGame creates.
     */
    private static final String MOD = "com.prilarex.briscola";
    /**
     * Upper bound for every wait here: futures, latches and message polls.
     */
    private static final long WAIT_MS = 10000;
    /**
     * The cached pool is handed to ClientProvider; the single-thread executor is passed to
     * CardsClient.
     */
    private static ExecutorService networkExecutor;
    private static ExecutorService eventExecutor;
    /**
     * Created once for the class and closed in closeClient.
     */
    private static CardsClient client;

    /** A player signed in through the client: the id the server gave and the password. */
    private static class Player
    {
        final String id;
        final String password;

        Player(String id, String password) {
            this.id = id;
            this.password = password;
        }

        /** Makes this player the one the shared Basic auth filter speaks for. */
        void use() {
            // The filter is shared by all requests, so the last player to call use is the one
            // every later request authenticates as.
            BasicAuthFilter.get().setCredentials(id, password);
        }
    }

    @BeforeClass
    public static void startServerAndClient() throws Exception
    {
        // The client's root is the server's base URL plus the cards-server path.
        String base = TestServer.start();
        ClassLoader classLoader = CardsClientTest.class.getClassLoader();
        networkExecutor = Executors.newCachedThreadPool();
        eventExecutor = Executors.newSingleThreadExecutor();
        // What ClientService.get sets up, and the providers of ClientService.createCardsClient.
        ClientProvider.init(networkExecutor);
        ClientProvider.bindPackages(classLoader, Arrays.asList("com.prilarex.cards.websocket.api",
                "com.prilarex.cards.rest.api", "com.prilarex.cards.rest.api.actions"));
        CardsClient.init(new AndroidClientPlatform());
        client = new CardsClient(eventExecutor, base + "/cards-server/",
                Arrays.asList(new UUIDEntityProvider(), new StringEntityProvider(), new XmlEntityProvider(),
                        new FormUrlEncodedProvider(), new InputStreamProvider()),
                classLoader, null, null);
    }

    @AfterClass
    public static void closeClient()
    {
        // Clears the credentials so this class's last player stays out of the shared filter after
        // these tests.
        BasicAuthFilter.get().setCredentials(null, null);
        client.close();
        networkExecutor.shutdownNow();
        eventExecutor.shutdownNow();
    }

    /**
     * A callback typed as the app's SimpleMainThreadCallback subclasses are, from whose type
     * argument InvocationImpl picks what to read.
     */
    private abstract static class Received<T> implements InvocationCallback<T>
    {
        /**
         * Both methods do nothing: the result is read from the Future that submit returns, and a
         * failure shows up when Future.get is called.
         */
        @Override
        public void completed(T response) {
        }

        @Override
        public void failed(Throwable throwable) {
        }
    }

    /** Submits the invocation as the app does and waits for what its callback receives. */
    private static <T> T answer(Invocation invocation, Received<T> callback) throws Exception
    {
        // Each caller passes a new anonymous subclass, which keeps its type argument; get throws
        // TimeoutException after WAIT_MS.
        return invocation.submit(callback).get(WAIT_MS, TimeUnit.MILLISECONDS);
    }

    /** Signs in as GameContext does: authenticate, then the id and password go to the filter. */
    private static Player signIn(String name) throws Exception
    {
        // Cleared first, so authenticate is not sent with the previous player's credentials.
        BasicAuthFilter.get().setCredentials(null, null);
        JoiningInfoDTO joiningInfo = new JoiningInfoDTO();
        joiningInfo.setName(name);
        joiningInfo.setTrackingId(UUID.randomUUID().toString());
        joiningInfo.setPassword("pw-" + name);
        // The server answers with the new player's id as text; trim strips surrounding whitespace
        // before it becomes the filter's user name.
        String playerId = answer(client.authenticate(joiningInfo), new Received<String>() {}).trim();
        Player player = new Player(playerId, joiningInfo.getPassword());
        // The player just signed in becomes current for the calls that follow.
        player.use();
        return player;
    }

    /** A game of the mod that ann and then bob joined; the first to join owns it. */
    private static class Game
    {
        final UUID id;
        final GameClient gameClient;
        final Player owner;
        final Player other;

        Game() throws Exception {
            owner = signIn("ann");
            // Ann is current at this point, so she becomes the game's owner.
            id = client.newGame(null, MOD);
            gameClient = client.createGameClient(id);
            AvatarSettingsDTO avatar = new AvatarSettingsDTO();
            // Each join must return the id of the player who is current at that moment.
            assertEquals(owner.id, answer(gameClient.join(avatar), new Received<PlayerDTO>() {}).getId().toString());
            other = signIn("bob");
            assertEquals(other.id, answer(gameClient.join(avatar), new Received<PlayerDTO>() {}).getId().toString());
        }
    }

    private static PileDTO tablePile(GameClient gameClient, String name) throws Exception
    {
        // The piles are fetched fresh on each call, and the first one with the name is returned.
        for (PileDTO pile : answer(gameClient.getTablePiles(), new Received<List<PileDTO>>() {})) {
            if (name.equals(pile.getName())) {
                return pile;
            }
        }
        throw new AssertionError("No table pile " + name);
    }

    @Test
    public void listsGameTypesAndAServerItCanTalkTo() throws Exception
    {
        List<GameTypeDTO> gameTypes = answer(client.getGameInfo(), new Received<List<GameTypeDTO>>() {});
        boolean modListed = false;
        for (GameTypeDTO gameType : gameTypes) {
            // The OR-assign keeps the flag true once any game type matches.
            modListed |= MOD.equals(gameType.getName());
        }
        assertTrue(String.valueOf(gameTypes.size()), modListed);

        ServerStatusDTO status = answer(client.getStatus(), new Received<ServerStatusDTO>() {});
        assertEquals("Cards", status.getServerName());
        assertTrue(status.getAuthProviders().toString(), status.getAuthProviders().contains("anonymous"));
        // What VersionCheck asks before the app lists a server's games.
        assertFalse(CardsClient.isServerTooNew(ClientConfiguration.get(), status));
        assertFalse(CardsClient.isServerTooOld(ClientConfiguration.get(), status));
    }

    @Test
    public void twoPlayersStartAGameAndPlayAMove() throws Exception
    {
        Game game = new Game();
        UUID annId = UUID.fromString(game.owner.id);
        // The joins left Bob current, and only the owner may start, so Ann is made current first.
        game.owner.use();
        client.start(game.id);

        PileDTO hand = answer(game.gameClient.getHand(annId), new Received<PileDTO>() {});
        // After the deal: three cards in Ann's hand, one face-up briscola and an empty trick.
        assertEquals(3, hand.getCards().size());
        assertEquals(1, tablePile(game.gameClient, "briscola").getCards().size());
        assertEquals(0, tablePile(game.gameClient, "trick").getCards().size());
        List<ActionInfoDTO> actions = answer(game.gameClient.getPlayerActions(), new Received<List<ActionInfoDTO>>() {});
        // Exactly one action is offered, so actions.get(0) is the play move.
        assertEquals(1, actions.size());

        Response move = game.gameClient.submitAction(new SimpleActionDTO(actions.get(0).getName())).get(WAIT_MS, TimeUnit.MILLISECONDS);
        // The move is accepted with 204 and no body.
        assertEquals(204, move.getStatus());
        // One card leaves the hand, from 3 to 2, and the trick's first card is the hand's former
        // first card.
        assertEquals(2, answer(game.gameClient.getHand(annId), new Received<PileDTO>() {}).getCards().size());
        assertEquals(hand.getCards().get(0).getName(), tablePile(game.gameClient, "trick").getCards().get(0).getName());
    }

    /** Collects what the game client's event bus hands its subscribers. */
    public static class Listener
    {
        /**
         * next can wait on this queue with a timeout for messages added from the bus's delivering
         * thread.
         */
        final BlockingQueue<Object> messages = new LinkedBlockingQueue<>();

        @Subscribe
        public void onMessage(Object message) {
            messages.add(message);
        }

        /** Waits for the first message of the type, or fails. */
        <T> T next(Class<T> type) throws InterruptedException {
            long end = System.currentTimeMillis() + WAIT_MS;
            while (true) {
                // The wait shrinks with each pass, and Math.max keeps it from going negative;
                // messages of other types are dropped. Example: with 3 seconds left, this poll
                // waits at most 3 seconds.
                Object message = messages.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                // poll returns null when time runs out, and the failure names the type waited for.
                assertNotNull("No " + type.getSimpleName(), message);
                if (type.isInstance(message)) {
                    return type.cast(message);
                }
            }
        }
    }

    @Test
    public void websocketHearsThePileChangeOfTheMove() throws Exception
    {
        Game game = new Game();
        Listener listener = new Listener();
        game.gameClient.getEventBus().register(listener);
        final CountDownLatch connected = new CountDownLatch(1);
        try {
            // bob listens: connect logs in with the password that the filter holds.
            game.gameClient.connect(game.other.id, new Callback<Void>() {
                @Override
                public void call(Void value) {
                    connected.countDown();
                }
            });
            assertTrue(connected.await(WAIT_MS, TimeUnit.MILLISECONDS));
            assertEquals(NetworkStatus.NORMAL, game.gameClient.getNetworkStatus());

            // Ann takes over the filter to start the game and move; Bob's websocket is already
            // logged in.
            game.owner.use();
            client.start(game.id);
            // Pile changes name their destination by id, so the trick's id is needed to spot the
            // move.
            UUID trickId = tablePile(game.gameClient, "trick").getId();
            Response move = game.gameClient.submitAction(new SimpleActionDTO("Play")).get(WAIT_MS, TimeUnit.MILLISECONDS);
            assertEquals(204, move.getStatus());
            // The deal's pile changes come first.
            PileChangedMessage pileChange;
            do {
                pileChange = listener.next(PileChangedMessage.class);
                assertEquals(game.id, pileChange.getGameId());
            } while (!trickId.equals(pileChange.getDestPileId()));
            // The move's change carries only the one card played.
            assertEquals(1, pileChange.getCards().size());
        } finally {
            game.gameClient.close();
        }
    }

    @Test
    public void websocketOfAGameTheServerDoesNotKnowEndsAsGameTerminated() throws Exception
    {
        Player cy = signIn("cy");
        // A random id, so the server does not know this game.
        GameClient gameClient = client.createGameClient(UUID.randomUUID());
        Listener listener = new Listener();
        gameClient.getEventBus().register(listener);
        try {
            // No callback; the test follows the connection through ConnectionStatusMessage events
            // instead.
            gameClient.connect(cy.id, null);
            // Opened, then logging in, then closed by the server as a bad request.
            assertEquals(NetworkStatus.WAITING, listener.next(ConnectionStatusMessage.class).networkStatus);
            assertEquals(NetworkStatus.GAME_TERMINATED, listener.next(ConnectionStatusMessage.class).networkStatus);
            assertEquals(NetworkStatus.GAME_TERMINATED, gameClient.getNetworkStatus());
        } finally {
            gameClient.close();
        }
    }

    @Test
    public void refusalsReachTheCallerAsResponseStatusException() throws Exception
    {
        Game game = new Game();
        BasicAuthFilter.get().setCredentials(game.owner.id, "wrong");
        // The wrong password is refused as unauthenticated.
        assertEquals(401, refusedStart(game.id));
        // Right password, but bob does not own the game.
        game.other.use();
        assertEquals(403, refusedStart(game.id));
        try {
            // An unknown type name must end in a non-success status.
            client.newGame(null, "no.such.game");
            fail("Created a game of an unknown type");
        } catch (ResponseStatusException e) {
            // GameContext.newGame catches it as the ProcessingException it is.
            assertNotEquals(Response.Status.Family.SUCCESSFUL, e.getStatusInfo().getFamily());
        }
        // The owner with the right password still starts it.
        game.owner.use();
        // Any exception here fails the test, which shows that the refusals left the game able to
        // start.
        client.start(game.id);
    }

    private static int refusedStart(UUID gameId)
    {
        try {
            client.start(gameId);
        } catch (ResponseStatusException e) {
            return e.getStatusInfo().getStatusCode();
        }
        throw new AssertionError("Started " + gameId);
    }
}
