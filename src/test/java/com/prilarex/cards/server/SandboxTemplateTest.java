/*
 * Drives sandbox games inside Robolectric through the calls the REST services make, saves tables
 * as templates, and starts new games of the saved type. The war context is started once and shared
 * by every test, and each test's games are removed afterwards. Game state is read and changed only
 * through HostedGame.execute, on the game's thread, and await polls there. gameTypes asks for the
 * server's game-type list on a worker thread while the test thread runs the main looper and
 * GoogleIAPService, so the request can finish.
 */
package com.prilarex.cards.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.app.iap.GoogleIAPService;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.cards.security.CardsPrincipal;
import com.prilarex.utils.name.Names;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

/**
 * Sandbox tables saved as templates, in the app (Robolectric) where the GameTemplateStore that
 * ServiceLoader finds is the app's SQLiteTemplateStore. The server is set up with the war's
 * parameters but saveTemplates on, which the sandbox's Save action needs, and games are driven
 * through the calls its REST services make.
 */
@RunWith(RobolectricTestRunner.class)
public class SandboxTemplateTest
{
    /**
     * Static and checked in startServer, so the war is started once and reused by every later
     * test.
     */
    private static ServletContext context;
    /**
     * Every game a test creates is recorded here and removed after that test, so no game outlives
     * it.
     */
    private final List<HostedGame> games = new ArrayList<>();

    @Before
    public void startServer() throws Exception
    {
        if (context != null)
            return;
        // This lowers the root logger to WARNING for the whole JVM.
        Logger.getLogger("").setLevel(Level.WARNING);
        context = ServerGameTest.startWar(ImmutableMap.<String, String>builder()
                .put("serverName", "Cards")
                .put("serverVersion", "6.3.3")
                .put("userStoreProvider", "com.prilarex.cards.server.userstore.InMemoryUserStore")
                .put("servletContextPath", "/cards-server")
                .put("consoleEnabled", "true")
                .put("excludeSinglePlayerGames", "false")
                .put("cheatMode", "false")
                .put("saveTemplates", "true")
                .build());
    }

    @After
    public void removeGames()
    {
        for (HostedGame game : games)
            game.remove();
    }

    /**
     * A dealt sandbox whose stock was turned east, saved under a name, is listed as a game type of
     * its owner; a game of that type starts with a stock turned east and a dealt-cards pile for
     * each player, without the cards.
     */
    @Test
    public void savedTableIsOfferedAsAGameTypeAndItsGamesHaveTheSavedPiles() throws Exception
    {
        // A null template owner is passed, since Sandbox Mode is not a saved type.
        HostedGame sandbox = newGame("Sandbox Mode", null);
        Player ann = ServerGameTest.join(sandbox, "Ann");
        start(sandbox);
        act(sandbox, ann, ImmutableMap.of("name", "Deal"));
        // pile gives null until a pile exists, so this waits until the deal has made both piles.
        await(sandbox, () -> pile(sandbox, ann, "Dealt Cards") != null && pile(sandbox, null, "Stock") != null);
        TablePile dealtStock = sandbox.execute(() -> pile(sandbox, null, "Stock"));
        // The stock must not already face east, so the EAST found in the copy can only come from
        // the turn below.
        assertNotEquals(PileOrientation.EAST, sandbox.execute(() -> dealtStock.getOrientation()));
        turnStock(sandbox, ann, "orientation/east");
        // A named Save returns no message id; null shows it saved without prompting.
        assertEquals(null, act(sandbox, ann, ImmutableMap.of("name", "Save", "templateName", "Ann's table")));
        // Idling the main looper lets the toast posted by the save appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Game saved as a new game type.", ShadowToast.getTextOfLatestToast());

        GameTypeDTO type = gameType("Ann's table");
        assertEquals(ann.getId(), type.getOwnerId());
        // Ann's id is passed as the template owner, matching the owner id just checked.
        HostedGame copy = newGame("Ann's table", ann.getId());
        Player bob = ServerGameTest.join(copy, "Bob");
        Player carol = ServerGameTest.join(copy, "Carol");
        start(copy);
        TablePile stock = copy.execute(() -> pile(copy, null, "Stock"));
        assertEquals(PileOrientation.EAST, copy.execute(() -> stock.getOrientation()));
        assertEquals(0, copy.execute(() -> stock.size()).intValue());
        for (Player player : new Player[] {bob, carol})
            assertEquals(0, copy.execute(() -> pile(copy, player, "Dealt Cards").size()).intValue());
        assertEquals("Ann's table", copy.execute(() -> copy.getGame().getSetting("templateName")));
    }

    /**
     * Saving without a name asks the owner for one (the save prompt is the answer and the only
     * action left), and the name then given is the game type's.
     */
    @Test
    public void saveWithoutANameAsksForOne() throws Exception
    {
        HostedGame sandbox = newGame("Sandbox Mode", null);
        Player dan = ServerGameTest.join(sandbox, "Dan");
        start(sandbox);
        act(sandbox, dan, ImmutableMap.of("name", "Deal"));
        await(sandbox, () -> offers(sandbox, dan, "Collect Cards"));

        // A Save without templateName returns the id of the prompt message it raises.
        UUID prompt = act(sandbox, dan, ImmutableMap.of("name", "Save"));
        assertNotNull(prompt);
        assertEquals(ImmutableList.of(prompt), sandbox.execute(() -> sandbox.getGame().getMessages(dan)));
        // While the prompt is open, only Save and Sort are enabled. Collect Cards returns after
        // the named Save below.
        assertEquals(ImmutableList.of("Save", "Sort"), sandbox.execute(() -> names(sandbox.getGame().getActions(dan))));
        assertEquals(null, act(sandbox, dan, ImmutableMap.of("name", "Save", "templateName", "Dan's table")));
        assertTrue(sandbox.execute(() -> offers(sandbox, dan, "Collect Cards")));
        assertEquals(dan.getId(), gameType("Dan's table").getOwnerId());
    }

    /**
     * A table saved for two to six players is listed so, and its game will not start with one.
     */
    @Test
    public void templateForTwoDoesNotStartWithOne() throws Exception
    {
        HostedGame sandbox = newGame("Sandbox Mode", null);
        Player eve = ServerGameTest.join(sandbox, "Eve");
        ServerGameTest.join(sandbox, "Fay");
        // The player limits are set on the game's thread before start, and the saved type takes
        // its minimum and maximum from them.
        sandbox.execute(() -> {
            sandbox.getGame().putSetting("max_players", 6);
            sandbox.getGame().putSetting("min_players", 2);
            return null;
        });
        start(sandbox);
        act(sandbox, eve, ImmutableMap.of("name", "Deal"));
        await(sandbox, () -> offers(sandbox, eve, "Collect Cards"));
        act(sandbox, eve, ImmutableMap.of("name", "Save", "templateName", "Pairs"));

        GameTypeDTO type = gameType("Pairs");
        assertEquals(2, type.getMinPlayers());
        assertEquals(6, type.getMaxPlayers());
        HostedGame copy = newGame("Pairs", eve.getId());
        ServerGameTest.join(copy, "Gus");
        // With one player and a minimum of two, start answers CONFLICT and the game stays
        // unstarted until a second player joins.
        assertEquals(Response.Status.CONFLICT, copy.execute(() -> copy.start()));
        ServerGameTest.join(copy, "Hal");
        start(copy);
    }

    /**
     * Saving again without a name saves under the name given before, replacing that template: the
     * game type is listed once, and its games have the later layout.
     */
    @Test
    public void savingAgainReplacesTheTemplate() throws Exception
    {
        HostedGame sandbox = newGame("Sandbox Mode", null);
        Player ivy = ServerGameTest.join(sandbox, "Ivy");
        start(sandbox);
        act(sandbox, ivy, ImmutableMap.of("name", "Deal"));
        await(sandbox, () -> offers(sandbox, ivy, "Collect Cards"));
        act(sandbox, ivy, ImmutableMap.of("name", "Save", "templateName", "Ivy's table"));
        turnStock(sandbox, ivy, "orientation/west");
        // No templateName is given this time, so the earlier name is reused. null shows that no
        // prompt was raised.
        assertEquals(null, act(sandbox, ivy, ImmutableMap.of("name", "Save")));

        // The entries are counted rather than found, so a duplicate listing fails the test.
        int listed = 0;
        for (GameTypeDTO type : gameTypes())
            if (type.getName().equals("Ivy's table"))
                listed++;
        assertEquals(1, listed);
        HostedGame copy = newGame("Ivy's table", ivy.getId());
        ServerGameTest.join(copy, "Jo");
        start(copy);
        assertEquals(PileOrientation.WEST, copy.execute(() -> pile(copy, null, "Stock").getOrientation()));
    }

    /** Turns the table's stock as the pile's menu does (PUT games/{id}/allPiles/{pileId}/action). */
    private static void turnStock(HostedGame game, Player player, String action)
    {
        // The stock's id is needed for PileService and is read on the game's thread.
        UUID stockId = game.execute(() -> pile(game, null, "Stock").getId());
        // PileService gets a request whose session yields the player's principal. A 204 status
        // means the action was applied.
        assertEquals(Response.Status.NO_CONTENT.getStatusCode(),
                new PileService(game.getId(), stockId).submitAction(request(player), action).getStatus());
    }

    private HostedGame newGame(String gameType, UUID templateOwner)
    {
        CardServer server = CardServer.get();
        // newGame returns an id that getHostedGame resolves. Recording the game lets removeGames
        // remove it after the test.
        HostedGame game = server.getHostedGame(server.newGame(context, null, gameType, templateOwner));
        games.add(game);
        return game;
    }

    private static void start(HostedGame game)
    {
        // NO_CONTENT is start's success answer; templateForTwoDoesNotStartWithOne relies on
        // CONFLICT as the refusal.
        assertEquals(Response.Status.NO_CONTENT, game.execute(() -> game.start()));
    }

    /**
     * Performs an offered action with its form fields, as POST games/{id}/actions does, and gives
     * the id of the message that answers it.
     */
    private static UUID act(HostedGame game, Player player, Map<String, String> form) throws Exception
    {
        // This waits until the named action is enabled, so a call made right after start or a deal
        // does not fail on timing.
        await(game, () -> offers(game, player, form.get("name")));
        // Each field becomes a one-element list, the multi-valued form shape createAction takes,
        // so name=Save becomes {name=[Save]}.
        final Map<String, List<String>> params = new HashMap<>();
        for (Map.Entry<String, String> field : form.entrySet())
            params.put(field.getKey(), Collections.singletonList(field.getValue()));
        return game.execute(() -> {
            Game g = game.getGame();
            // messageId is null when the action raises no message, as a named Save shows.
            return g.execute(player.getId(), g.createAction(player, params)).messageId;
        });
    }

    /** Whether the player is offered the action; read on the game's thread. */
    private static boolean offers(HostedGame game, Player player, String name)
    {
        // This does not call execute itself; callers run it inside execute or await.
        return names(game.getGame().getActions(player)).contains(name);
    }

    private static List<String> names(List<? extends CardActionInfo> actions)
    {
        List<String> names = new ArrayList<>();
        // Disabled actions are skipped, so offers and the action lists in assertions see only what
        // the player can use now.
        for (CardActionInfo info : actions)
            if (info.isEnabled())
                names.add(info.getName());
        return names;
    }

    /** Polls on the game's thread until the condition holds, for at most ten seconds. */
    private static void await(HostedGame game, Callable<Boolean> condition) throws InterruptedException
    {
        // The deadline is 10 s from the call, and the condition is run on the game's thread every
        // 50 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!game.execute(condition)) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(50);
        }
    }

    /**
     * A table pile by name, or the one of that name belonging to a player; null when missing. Read
     * on the game's thread.
     */
    private static TablePile pile(HostedGame game, Player owner, String name)
    {
        // A null owner searches every table pile; otherwise only that player's piles are searched.
        Iterable<? extends TablePile> piles = owner == null ? game.getGame().getTable().getPiles()
                : game.getGame().getTable().getPilesForPlayer(owner);
        // tryFind gives the first pile with that name, and orNull turns no match into null.
        return Iterables.tryFind(piles, Names.withName(name)).orNull();
    }

    /** The game type of that name in GET /server/gameTypes. */
    private static GameTypeDTO gameType(String name) throws Exception
    {
        for (GameTypeDTO type : gameTypes())
            if (name.equals(type.getName()))
                return type;
        // The missing name is put in the failure message.
        throw new AssertionError(name + " not among the game types");
    }

    /**
     * GET /server/gameTypes, asked off the main thread as a request is. Meanwhile the main looper
     * runs and GoogleIAPService, over the billing stand-in, answers the server's question for
     * purchases.
     */
    private static List<GameTypeDTO> gameTypes() throws Exception
    {
        // Every method of this proxied request returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(SandboxTemplateTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null);
        // The request runs on a separate thread because its reply needs the main looper and the
        // billing service, which this thread drives in the loop below.
        ExecutorService requestThread = Executors.newSingleThreadExecutor();
        Application app = RuntimeEnvironment.getApplication();
        GoogleIAPService iap = null;
        List<GameTypeDTO> types;
        try {
            Future<List<GameTypeDTO>> reply = requestThread.submit(() -> CardServer.get().getGameTypes(request));
            long end = System.currentTimeMillis() + 10000;
            while (!reply.isDone()) {
                // Each service start the app asked for is taken in turn. Only GoogleIAPService
                // intents are handled, by one service instance created when the first such intent
                // arrives.
                Intent intent = shadowOf(app).getNextStartedService();
                if (intent != null && GoogleIAPService.class.getName().equals(intent.getComponent().getClassName())) {
                    if (iap == null)
                        iap = Robolectric.buildService(GoogleIAPService.class).create().get();
                    // onStartCommand is called with start id 1, handing the intent to the service
                    // as Android would.
                    iap.onStartCommand(intent, 0, 1);
                }
                // Running queued main-thread work lets the service's answers reach the waiting
                // request.
                shadowOf(Looper.getMainLooper()).idle();
                // The timeout is checked on every pass, even while work keeps arriving, so a stuck
                // request fails after 10 s.
                if (System.currentTimeMillis() > end)
                    fail("timed out asking for the game types");
                Thread.sleep(20);
            }
            types = reply.get();
        } finally {
            // The worker is shut down in finally, so its thread is released even after a timeout
            // or failure.
            requestThread.shutdown();
        }
        return types;
    }

    private static HttpServletRequest request(Player player)
    {
        // The player must be a PlayerPrincipal; its CardsPrincipal is what the session below hands
        // out.
        final CardsPrincipal principal = ((PlayerPrincipal) player).getPrincipal();
        // The session answers getAttribute("Principal") with that principal and null to everything
        // else.
        final HttpSession session = (HttpSession) Proxy.newProxyInstance(SandboxTemplateTest.class.getClassLoader(),
                new Class<?>[] {HttpSession.class},
                (proxy, method, args) -> "getAttribute".equals(method.getName()) && "Principal".equals(args[0]) ? principal : null);
        // The request returns that session from every getSession call and null from every other
        // method.
        return (HttpServletRequest) Proxy.newProxyInstance(SandboxTemplateTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getSession".equals(method.getName()) ? session : null);
    }
}
