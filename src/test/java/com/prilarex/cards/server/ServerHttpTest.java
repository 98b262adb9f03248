/*
 * Runs end-to-end checks against the Jetty server that TestServer starts once, sending real HTTP
 * requests with HttpURLConnection and listening on a websocket. XML bodies are marshalled and read
 * back through the first XmlBindProvider that ServiceLoader finds, set up for the REST API
 * packages. Most tests create a game of the MOD type with newJoinedGame, which makes two ad hoc
 * users and joins them, then start it as the first user and check status codes and bodies. Users
 * authenticate with HTTP Basic credentials built from their id and password.
 */
package com.prilarex.cards.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;
import com.prilarex.cards.rest.api.JoiningInfoDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.xml.bind.api.XmlBindProvider;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Talks to the server of TestServer over HTTP and websockets.
 */
public class ServerHttpTest
{
    /**
     * Game type id passed to newGame and looked for in the list of game types.
     */
    private static final String MOD = "com.prilarex.briscola";
    /**
     * Server root from TestServer.start, without a trailing slash, so every path here begins with
     * /cards-server.
     */
    private static String base;
    /**
     * Shared by all tests; it must be initialised in startServer before read or newUser run.
     */
    private static XmlBindProvider xml;

    /** An HTTP answer: status and body. */
    static class Reply
    {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** An ad hoc user's id and password, as the Basic credentials AuthFilter reads. */
    static class User
    {
        final UUID id;
        final String password;

        User(UUID id, String password) {
            this.id = id;
            this.password = password;
        }

        String authorization() {
            // Encodes id, a colon and the password as UTF-8, then Base64. Example: id u and
            // password p give "Basic " followed by the Base64 of "u:p".
            return "Basic " + Base64.getEncoder().encodeToString((id + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
        // TestServer.start returns the running server's root when it is already up, so classes
        // sharing the JVM reuse one server.
        base = TestServer.start();
        ClassLoader classLoader = ServerHttpTest.class.getClassLoader();
        // next() throws when no provider is on the class path, which fails the class setup.
        xml = ServiceLoader.load(XmlBindProvider.class, classLoader).iterator().next();
        // Only classes in these two packages can be marshalled or read back.
        xml.init(classLoader, Arrays.asList("com.prilarex.cards.rest.api", "com.prilarex.cards.rest.api.actions"));
    }

    private static Reply call(String method, String path, String contentType, String body, User user) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Timeouts keep a hung server from stalling the run: 5 seconds to connect and 10 seconds
        // per read.
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setRequestMethod(method);
        if (user != null) {
            c.setRequestProperty("Authorization", user.authorization());
        }
        // Any non-null body, even an empty one, sends content; the PUTs here send an empty
        // text/plain body that way.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and reads the status line.
        int status = c.getResponseCode();
        // For error statuses the body is on the error stream, which may be null; getInputStream
        // would throw for them.
        InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream();
        String text = is == null ? "" : new String(ByteStreams.toByteArray(is), StandardCharsets.UTF_8);
        return new Reply(status, text);
    }

    private static Reply get(String path, User user) throws IOException
    {
        return call("GET", path, null, null, user);
    }

    private static <T> T read(Reply reply, Class<T> type) throws Exception
    {
        return xml.createUnmarshaller().unmarshal(new ByteArrayInputStream(reply.body.getBytes(StandardCharsets.UTF_8)), type);
    }

    private static User newUser(String name) throws Exception
    {
        JoiningInfoDTO info = new JoiningInfoDTO();
        info.setName(name);
        info.setTrackingId(UUID.randomUUID().toString());
        info.setPassword("pw-" + name);
        StringWriter body = new StringWriter();
        xml.createMarshaller().marshal(info, body);
        Reply reply = call("POST", "/cards-server/server/createAdHocUser", "application/xml", body.toString(), null);
        assertEquals(reply.body, 200, reply.status);
        // The reply body is the new user's UUID as text; trim drops surrounding whitespace such as
        // a trailing newline.
        return new User(UUID.fromString(reply.body.trim()), info.getPassword());
    }

    /** Creates a game of the mod, joined by two new users; the first to join owns it. */
    private static User[] newJoinedGame(UUID[] gameIdOut) throws Exception
    {
        // Created without credentials; the reply body is the new game's id.
        Reply created = get("/cards-server/server/newGame?gameType=" + MOD, null);
        assertEquals(created.body, 200, created.status);
        UUID gameId = UUID.fromString(created.body.trim());
        User[] users = {newUser("ann"), newUser("bob")};
        for (User user : users) {
            // Each user joins with its own credentials, and each join must answer 204.
            Reply joined = call("PUT", "/cards-server/games/" + gameId + "/join", "text/plain", "", user);
            assertEquals(joined.body, 204, joined.status);
        }
        // The array carries the game id out, since the return value is the users.
        gameIdOut[0] = gameId;
        return users;
    }

    private static void start(UUID gameId, User owner) throws IOException
    {
        Reply started = call("PUT", "/cards-server/server/hostedGames/" + gameId + "/start", "text/plain", "", owner);
        assertEquals(started.body, 204, started.status);
    }

    @Test
    public void listsGameTypesWithTheMod() throws Exception
    {
        Reply reply = get("/cards-server/server/gameTypes", null);
        assertEquals(reply.body, 200, reply.status);
        assertTrue(reply.body, reply.body.contains(MOD));
        // A second known type is checked too, so the list holds more than the mod.
        assertTrue(reply.body, reply.body.contains("Hearts"));
    }

    @Test
    public void listsOneEntryPerIconAndObject() throws Exception
    {
        String war = "src/main/assets/war/";
        for (String list : new String[] {"icons", "objects"}) {
            Reply reply = get("/cards-server/" + list, null);
            assertEquals(reply.body, 200, reply.status);
            // Reads the war folder itself, so each file there must appear as a name element in the
            // reply.
            String[] assets = new java.io.File(war + list).list();
            for (String asset : assets) {
                assertTrue(asset + " in " + reply.body, reply.body.contains("<name>" + asset + "</name>"));
            }
            // Counts name elements: split gives one more piece than there are separators, e.g. two
            // names give three pieces, so 2; with the loop above this rules out extra entries.
            assertEquals(reply.body, assets.length, reply.body.split("<name>").length - 1);
        }
    }

    @Test
    public void modGameDealsThreeCardsEach() throws Exception
    {
        UUID[] gameId = new UUID[1];
        User[] users = newJoinedGame(gameId);
        start(gameId[0], users[0]);
        // The second user asks for its own hand with its own credentials.
        Reply hand = get("/cards-server/games/" + gameId[0] + "/players/" + users[1].id + "/hand", users[1]);
        assertEquals(hand.body, 200, hand.status);
        // Right after the start the second player holds three cards.
        assertEquals(3, read(hand, PileDTO.class).getCards().size());
    }

    @Test
    public void listenerHearsTheMove() throws Exception
    {
        UUID[] gameId = new UUID[1];
        User[] users = newJoinedGame(gameId);
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // The websocket URL is the HTTP root with ws: in place of http:; every callback except
        // onMessage does nothing.
        WebSocketClient listener = new WebSocketClient(
                URI.create(base.replace("http:", "ws:") + "/cards-server/server/hostedGames/" + gameId[0] + "/listen"), new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                // Runs on the client's thread; the queue hands each message to the test thread.
                messages.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        try {
            // connectBlocking waits for the handshake and answers false when it fails.
            assertTrue(listener.connectBlocking());
            // The listener logs in by sending id:password as its first message, and the answer
            // must carry loggedIn and true.
            listener.send(users[1].id + ":" + users[1].password);
            assertTrue(poll(messages, "loggedIn").contains("true"));
            // Starting only after the login is confirmed means the messages caused by the move
            // reach a logged-in listener.
            start(gameId[0], users[0]);
            // The owner plays with the form field name=Play.
            Reply move = call("POST", "/cards-server/games/" + gameId[0] + "/actions", "application/x-www-form-urlencoded", "name=Play", users[0]);
            assertEquals(move.body, 204, move.status);
            String pileChange = poll(messages, "pileChanged");
            // The pile change message must name the game.
            assertTrue(pileChange, pileChange.contains(gameId[0].toString()));
        } finally {
            // Closed in finally so a failed assertion does not leave the socket open.
            listener.closeBlocking();
        }
    }

    /** Waits at most ten seconds for a message whose text contains the marker. */
    private static String poll(BlockingQueue<String> messages, String marker) throws InterruptedException
    {
        // One deadline covers all messages together, not each message.
        long end = System.currentTimeMillis() + 10000;
        // left is recomputed after every message, so unrelated messages use up the ten seconds;
        // the loop stops when none remain.
        for (long left = 10000; left > 0; left = end - System.currentTimeMillis()) {
            String message = messages.poll(left, TimeUnit.MILLISECONDS);
            // Matching ignores case, so the marker loggedIn also matches loggedin.
            if (message != null && message.toLowerCase().contains(marker.toLowerCase())) {
                return message;
            }
        }
        // Reached only when the deadline passes without a matching message.
        throw new AssertionError("No message with " + marker);
    }

    /**
     * The owner of a game that a player has quit pauses it, finds it among her paused games,
     * rejoins and resumes it, and plays on.
     */
    @Test
    public void ownerResumesAPausedGameThatAPlayerQuit() throws Exception
    {
        UUID[] gameId = new UUID[1];
        User[] users = newJoinedGame(gameId);
        String game = "/cards-server/games/" + gameId[0];
        start(gameId[0], users[0]);
        // The second player quits with DELETE on the game.
        assertEquals(204, call("DELETE", game, null, null, users[1]).status);
        // Only after the quit does the owner pause the game.
        assertEquals(204, call("PUT", game + "/pause", "text/plain", "", users[0]).status);

        // Asked without credentials, by the owner's id.
        Reply paused = get("/cards-server/server/pausedGameIds?playerId=" + users[0].id, null);
        assertEquals(paused.body, 200, paused.status);
        assertTrue(paused.body, paused.body.contains(gameId[0].toString()));

        // The owner rejoins the paused game, then starts it again with the same call that first
        // started it.
        Reply rejoined = call("PUT", game + "/join", "text/plain", "", users[0]);
        assertEquals(rejoined.body, 204, rejoined.status);
        start(gameId[0], users[0]);
        Reply move = call("POST", game + "/actions", "application/x-www-form-urlencoded", "name=Play", users[0]);
        assertEquals(move.body, 204, move.status);
    }

    /** An icon the server does not have is not found, also when asked at a given density. */
    @Test
    public void unknownIconIsNotFound() throws Exception
    {
        assertEquals(404, get("/cards-server/icons/no-such-icon/image?density=160", null).status);
    }

    @Test
    public void refusesBadCredentialsAndUnknownGames() throws Exception
    {
        UUID[] gameId = new UUID[1];
        User[] users = newJoinedGame(gameId);
        // Same id as the owner but a wrong password, so the Basic credentials no longer match and
        // start answers 401.
        User impostor = new User(users[0].id, "wrong");
        assertEquals(401, call("PUT", "/cards-server/server/hostedGames/" + gameId[0] + "/start", "text/plain", "", impostor).status);
        // A random UUID names no game, so joining answers 404 even with valid credentials.
        assertEquals(404, call("PUT", "/cards-server/games/" + UUID.randomUUID() + "/join", "text/plain", "", users[0]).status);
    }
}
