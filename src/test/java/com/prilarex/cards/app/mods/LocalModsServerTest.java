/*
 * Runs a Jetty server on a free loopback port, serving the war with a test override descriptor,
 * after refilling the local mods folder with one working and one broken mod, and drives it over
 * HTTP. Each request runs on a single-thread executor while the test thread keeps running started
 * app services and the Robolectric main looper, because server calls wait on them. The order of
 * setup matters: the folder is filled and permissions granted before the server starts and the web
 * app reads its mods. The tests check the offered game types, and a game's deal and move through
 * its console.
 */
package com.prilarex.cards.app.mods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.os.Looper;

import com.google.common.io.ByteStreams;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.JoiningInfoDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.server.CardServer;
import com.prilarex.cards.server.TestServer;
import com.prilarex.xml.bind.api.XmlBindProvider;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Mods of the local mods folder on the game server, started from the war of src/main/assets/war as
 * ServerHttpTest starts it (without websockets), but inside the app, whose mods folder
 * LocalModStore reads. The web app's class path gets a services file naming LocalModStore as a
 * ModStore, the registration that LuaJModProvider reads.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalModsServerTest
{
    private Server server;
    private String base;
    private XmlBindProvider xml;
    /**
     * A single thread, so requests are sent one at a time, off the test thread that keeps the
     * looper running; it is shut down in stopServer.
     */
    private final ExecutorService client = Executors.newSingleThreadExecutor();
    /**
     * Kept across calls so that the same map is handed to LocalMods.runStartedServices on every
     * pass of the wait loop in call.
     */
    private final Map<String, Service> services = new HashMap<>();

    @Before
    public void startServer() throws Exception
    {
        // Emptying first leaves exactly these two mods, so offersLocalModsButNotABrokenOne can
        // tell the broken one is left out.
        LocalMods.emptyFolder();
        LocalMods.install(LocalMods.HIGH_CARD);
        LocalMods.install(LocalMods.BROKEN);
        TestServer.grantAllPermissions();
        ClassLoader classLoader = LocalModsServerTest.class.getClassLoader();
        // Takes the first XmlBindProvider found on the class path; with none, next throws
        // NoSuchElementException and setup fails.
        xml = ServiceLoader.load(XmlBindProvider.class, classLoader).iterator().next();
        // Both packages are registered so the request and answer DTOs, and the action types, can
        // be marshalled and unmarshalled.
        xml.init(classLoader, Arrays.asList("com.prilarex.cards.rest.api", "com.prilarex.cards.rest.api.actions"));

        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; the real one is known only after server.start,
        // which is why base is built last.
        connector.setPort(0);
        server.setConnectors(new Connector[]{connector});
        CardServer.get(classLoader);
        WebAppContext webapp = new WebAppContext();
        webapp.setDefaultsDescriptor("src/main/assets/war/WEB-INF/webdefault.xml");
        webapp.addOverrideDescriptor("src/test/resources/com/prilarex/cards/server/war-folder-decks.xml");
        webapp.setContextPath("/");
        webapp.setWar("src/main/assets/war");
        // A startup failure of the web app then makes server.start throw, so setup fails at once
        // instead of each request failing later.
        webapp.setThrowUnavailableOnStartupException(true);
        webapp.setConfigurations(new Configuration[]{
                new WebInfConfiguration(),
                new WebXmlConfiguration(),
                new MetaInfConfiguration(),
                new FragmentConfiguration()
        });
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/cards-server";
    }

    @After
    public void stopServer() throws Exception
    {
        // shutdownNow interrupts a request still pending, before the server is stopped under it.
        client.shutdownNow();
        server.stop();
    }

    /**
     * The local mod is offered as a game type beside the war's mod; the local mod whose
     * game_provider.lua fails is not.
     */
    @Test
    public void offersLocalModsButNotABrokenOne() throws Exception
    {
        String gameTypes = call("GET", "/server/gameTypes", null, null);
        // Matches the exact XML fragment, so the title, the empty skuId and the folder name must
        // all appear in this order.
        assertTrue(gameTypes, gameTypes.contains("<title>High Card</title><skuId/><name>" + LocalMods.HIGH_CARD + "</name>"));
        assertTrue(gameTypes, gameTypes.contains("<name>com.prilarex.briscola</name>"));
        assertFalse(gameTypes, gameTypes.contains(LocalMods.BROKEN));
    }

    /**
     * A game of the local mod deals two cards each through its game.lua, which the hands take
     * without the offsets they were dealt with, and a player's move takes a card from their hand;
     * the mod's console lines tell both.
     */
    @Test
    public void gameOfTheLocalModDealsAndTakesAMove() throws Exception
    {
        // The answer body is the new game's id as text; trim drops the whitespace around it before
        // UUID parsing.
        UUID gameId = UUID.fromString(call("GET", "/server/newGame?gameType=" + LocalMods.HIGH_CARD, null, null).trim());
        String[] ann = newUser("ann");
        String[] bob = newUser("bob");
        // Both players join before Ann, the first to join, starts the hosted game.
        for (String[] user : new String[][]{ann, bob}) {
            call("PUT", "/games/" + gameId + "/join", "", user);
        }
        call("PUT", "/server/hostedGames/" + gameId + "/start", "", ann);
        List<CardDTO> dealt = hand(gameId, bob).getCards();
        assertEquals(2, dealt.size());
        for (CardDTO card : dealt) {
            assertEquals(card.getName(), Arrays.asList(0, 0), Arrays.asList(card.getOffsetX(), card.getOffsetY()));
        }

        // The form body makes request send it as application/x-www-form-urlencoded.
        call("POST", "/games/" + gameId + "/actions", "name=Play", ann);
        assertEquals(1, hand(gameId, ann).getCards().size());
        String console = call("GET", "/games/" + gameId + "/console", null, ann);
        assertTrue(console, console.contains("Dealt 2 cards to each player."));
        assertTrue(console, console.contains("ann played a card."));
    }

    private PileDTO hand(UUID gameId, String[] user) throws Exception
    {
        String hand = call("GET", "/games/" + gameId + "/players/" + user[0] + "/hand", null, user);
        // The body is turned back into UTF-8 bytes for the unmarshaller.
        return xml.createUnmarshaller().unmarshal(new ByteArrayInputStream(hand.getBytes(StandardCharsets.UTF_8)), PileDTO.class);
    }

    /** A new ad hoc user: id and password. */
    private String[] newUser(String name) throws Exception
    {
        JoiningInfoDTO info = new JoiningInfoDTO();
        info.setName(name);
        info.setTrackingId(UUID.randomUUID().toString());
        info.setPassword("pw-" + name);
        StringWriter body = new StringWriter();
        xml.createMarshaller().marshal(info, body);
        // The id comes from the answer body, trimmed; it is used both as the Basic auth name and
        // in player paths such as the hand's.
        return new String[]{call("POST", "/server/createAdHocUser", body.toString(), null).trim(), info.getPassword()};
    }

    /**
     * Sends the request from another thread and returns the answer's body, failing on an error
     * status. The app's services and main looper run meanwhile, for the server calls on them.
     */
    private String call(final String method, final String path, final String body, final String[] user) throws Exception
    {
        Future<String> answer = client.submit(new Callable<String>() {
            @Override
            public String call() throws IOException {
                return request(method, path, body, user);
            }
        });
        // The deadline is 15000 ms; each 10 ms pass runs the started services and idles the main
        // looper so the server's work on them can finish.
        long end = System.currentTimeMillis() + 15000;
        while (!answer.isDone() && System.currentTimeMillis() < end) {
            LocalMods.runStartedServices(services);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If the request is still running at the deadline, get waits one more second and then
        // throws TimeoutException; a failure inside request, including a failed assertion, arrives
        // wrapped in an ExecutionException.
        return answer.get(1, TimeUnit.SECONDS);
    }

    private String request(String method, String path, String body, String[] user) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Both timeouts stay under the 15 second wait in call, so a stuck connection fails inside
        // request first.
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setRequestMethod(method);
        if (user != null) {
            // For a user {"id", "pw-ann"} the header is "Basic " followed by the Base64 of
            // "id:pw-ann".
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user[0] + ":" + user[1]).getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            c.setDoOutput(true);
            // Picks the type from the body: one starting with "<" is XML, an empty one such as a
            // join's is text/plain, and anything else such as "name=Play" is a form.
            c.setRequestProperty("Content-Type", body.startsWith("<") ? "application/xml" : body.isEmpty() ? "text/plain" : "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // Error statuses give their body through the error stream, which can be null; then the
        // text is empty.
        InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream();
        String text = is == null ? "" : new String(ByteStreams.toByteArray(is), StandardCharsets.UTF_8);
        // Any status of 300 or above fails, redirects included, and the message carries the
        // method, path, status and body.
        assertTrue(method + " " + path + ": " + status + " " + text, status < 300);
        return text;
    }
}
