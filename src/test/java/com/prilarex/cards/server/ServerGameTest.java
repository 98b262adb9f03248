/*
 * Sets up the game server once per JVM on a servlet context over the war folder, then lets
 * subclasses create a hosted game, sign players in, start it and play it through server and
 * service calls. Every read or change of game state goes through HostedGame.execute, so it runs on
 * the game's own thread, and await polls that way until a condition holds. The game a test creates
 * is kept in hostedGame and removed after each test, while the servlet context is static and
 * shared by every subclass. A test must call newGame before join, start, act or the pile helpers,
 * since they all work on that game.
 */
package com.prilarex.cards.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.ErrorDTO;
import com.prilarex.cards.security.CardsPrincipal;
import com.prilarex.cards.server.auth.ServerAuthProvider;
import com.prilarex.cards.server.decks.WarFolderDeckProvider;
import com.prilarex.utils.name.Names;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.BeforeClass;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

/**
 * Starts the game server as its war's web.xml does (card backs, the war's decks, then
 * ServerConfigurationServlet with the war's init parameters), and drives hosted games through the calls
 * that its REST services make.
 */
public abstract class ServerGameTest
{
    /**
     * Static so every subclass in the JVM shares one set-up server; null until startServer has
     * run.
     */
    private static ServletContext context;
    /**
     * The current test's game; JUnit makes a fresh instance per test, so it stays null unless that
     * test called newGame.
     */
    private HostedGame hostedGame;

    @BeforeClass
    public static synchronized void startServer() throws Exception
    {
        // JUnit runs @BeforeClass once per test class, so later subclasses find the context set
        // and skip setup; synchronized keeps two classes from setting it up at once.
        if (context != null)
            return;
        // The server logs every message it sends at INFO.
        Logger.getLogger("").setLevel(Level.WARNING);
        // This map is what getInitParameter and getInitParameterNames answer for all three
        // servlets that startWar initialises.
        context = startWar(ImmutableMap.of(
                "serverName", "Cards",
                "serverVersion", "6.3.3",
                "userStoreProvider", "com.prilarex.cards.server.userstore.InMemoryUserStore",
                "servletContextPath", "/cards-server"));
    }

    /**
     * Runs the war's servlets that set the server up, with these init parameters, on a servlet
     * context of the war folder, and returns that context.
     */
    static ServletContext startWar(final Map<String, String> params) throws Exception
    {
        // The handler is never started; it only supplies a servlet context whose resource base is
        // the war folder, a path relative to the working directory.
        ServletContextHandler handler = new ServletContextHandler();
        handler.setResourceBase("src/main/assets/war");
        final ServletContext jettyContext = handler.getServletContext();
        // Jetty's own getClassLoader asks for a permission that only Android grants without asking.
        final ServletContext warContext = (ServletContext) Proxy.newProxyInstance(ServerGameTest.class.getClassLoader(),
                new Class<?>[] {ServletContext.class},
                (proxy, method, args) -> "getClassLoader".equals(method.getName())
                        ? ServerGameTest.class.getClassLoader() : method.invoke(jettyContext, args));
        // One config serves all three servlets, so each sees the same servlet name, context and
        // parameters.
        ServletConfig config = new ServletConfig()
        {
            @Override public String getServletName() { return "ServerConfigurationServlet"; }
            @Override public ServletContext getServletContext() { return warContext; }
            @Override public String getInitParameter(String name) { return params.get(name); }
            @Override public Enumeration<String> getInitParameterNames() { return Collections.enumeration(params.keySet()); }
        };
        // Each servlet is created and initialised but never mapped to a path; only what its init
        // sets up is used.
        new CardBackStoreProviderServlet().init(config);
        new WarFolderDeckProvider().init(config);
        new ServerConfigurationServlet().init(config);
        // The proxy rather than the Jetty context is returned, so newGame later hands the server
        // the same class loader override.
        return warContext;
    }

    @After
    public void removeGame()
    {
        // Frees the game on the shared server so games do not accumulate across tests.
        if (hostedGame != null)
            hostedGame.remove();
    }

    /** Creates a game as GET /server/newGame does. */
    void newGame(String gameType)
    {
        CardServer server = CardServer.get();
        // newGame answers the new game's id, which is looked up at once to get the HostedGame
        // every helper works through.
        hostedGame = server.getHostedGame(server.newGame(context, null, gameType, null));
    }

    /** Signs a person in as /server/createAdHocUser does and joins them to the game. */
    Player join(final String name) throws Exception
    {
        return join(hostedGame, name);
    }

    /** Signs a person in as /server/createAdHocUser does and joins them to the given game. */
    public static Player join(HostedGame game, String name) throws Exception
    {
        CardServer server = CardServer.get();
        // Each call logs in a fresh random id, so two players with the same name stay distinct
        // users.
        ServerAuthProvider auth = server.getAuthProviders(ServerGameTest.class.getClassLoader()).get("anonymous");
        String userId = UUID.randomUUID().toString();
        auth.login(userId, name, null);
        // The stored user is tied to that login by the "anonymous:" prefix plus the id, with a
        // fixed password that the next line uses to get an authenticated principal back.
        UUID id = server.getUserStore().addUser(Optional.<String>absent(), name, "anonymous:" + userId, "secret");
        final CardsPrincipal principal = server.getUserStore().getAuthenticatedPrincipal(id, "secret");
        // Joining runs on the game thread; the Player it returns is what request later casts to
        // PlayerPrincipal.
        return game.execute(() -> game.join(principal, null));
    }

    /** Adds AI players as POST games/{id}/addAIPlayer does. */
    void addAIPlayers(int n)
    {
        // Each AI player is added in its own game-thread task, one after another.
        for (int i = 0; i < n; i++)
            hostedGame.execute(() -> hostedGame.addAIPlayer());
    }

    /** Starts the game as PUT server/hostedGames/{id}/start does. */
    void start()
    {
        // Any status other than 204 from start fails the test here.
        assertEquals(Response.Status.NO_CONTENT, hostedGame.execute(() -> hostedGame.start()));
    }

    Game game()
    {
        return hostedGame.getGame();
    }

    /** Reads game state on the game's own thread. */
    <T> T read(Callable<T> c)
    {
        // Game objects are read only on the game thread; every view helper below funnels through
        // here.
        return hostedGame.execute(c);
    }

    /** Polls on the game's thread until the condition holds, for at most ten seconds. */
    void await(String what, Callable<Boolean> condition) throws InterruptedException
    {
        await(what, 10, condition);
    }

    /** Polls on the game's thread until the condition holds, for at most the given time. */
    void await(String what, int seconds, Callable<Boolean> condition) throws InterruptedException
    {
        // The 1000L makes the product a long, so large timeouts cannot overflow int. Example: 10
        // seconds puts the end 10000 ms after now.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition runs on the game thread each pass; between passes the test thread sleeps
        // 50 ms, leaving the game free to advance.
        while (!hostedGame.execute(condition)) {
            // fail throws, so once the deadline has passed the loop ends with the test failed.
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * Only enabled actions count; it reads game state directly, so call it on the game thread as
     * await and act do.
     */
    boolean hasAction(Player player, String name)
    {
        for (CardActionInfo info : game().getActions(player))
            if (info.getName().equals(name) && info.isEnabled())
                return true;
        return false;
    }

    /** Waits until the player is offered the action, then performs it as POST games/{id}/actions does. */
    void act(final Player player, final String name) throws InterruptedException
    {
        // Waiting first lets the game reach the state where the action is offered, which may
        // happen on the game thread after this call.
        await(player.getName() + " to be offered " + name, () -> hasAction(player, name));
        // createAction and execute run in the same game-thread task, so the game cannot change
        // between them.
        hostedGame.execute(() -> game().execute(player.getId(), game().createAction(player, name)));
    }

    /** Answers a game message as POST games/{id}/messages/{messageId}/submitAction does. */
    void answer(final Player player, final UUID messageId, final String param, final String value)
    {
        hostedGame.execute(() -> {
            // Parameters take the form-map shape, a name mapped to an array of values, here
            // holding one value.
            game().performMessageAction(player.getId(), messageId, ImmutableMap.of(param, new String[] {value}));
            return null;
        });
    }

    /** A table pile by name, or the one of that name belonging to a player. */
    Pile pile(final Player owner, final String name)
    {
        // A null owner selects a shared table pile; otherwise Iterables.find throws when the
        // player has no pile of that name.
        return read(() -> owner == null ? game().getTable().getPile(name)
                : Iterables.find(game().getTable().getPilesForPlayer(owner), Names.withName(name)));
    }

    /** Performs a pile's default action as PUT games/{id}/allPiles/{pileId}/action does. */
    int clickPile(Player player, Pile pile, String actionName)
    {
        // Goes through PileService as an HTTP request would, so the answer is a status such as 204
        // when the action ran.
        return new PileService(hostedGame.getId(), pile.getId()).submitAction(request(player), actionName).getStatus();
    }

    /**
     * Drags cards [start, end) of one pile onto the top of another as POST games/{id}/allPiles/{destId}/{index}
     * does. Returns null when the move was made, or the refusal with its reason (HTTP status when no reason).
     */
    String drag(final Player player, final Pile source, final int start, final int end, final Pile dest)
    {
        return drag(hostedGame, player, source, start, end, dest);
    }

    /** Drags cards of one pile onto the top of another in the given game, as drag above. */
    public static String drag(HostedGame hostedGame, Player player, Pile source, int start, int end, Pile dest)
    {
        CardExpressionDTO dragged = new CardExpressionDTO();
        // Both sequence numbers and the destination size are read in one game-thread task, so they
        // describe the same moment.
        String[] seqNos = hostedGame.execute(() -> new String[] {source.getSeqNo().toString(), dest.getSeqNo().toString(),
                Integer.toString(dest.size())});
        dragged.setSourcePileId(source.getId());
        dragged.setSourceSeqNo(seqNos[0]);
        dragged.setSourceCardStartIndex(start);
        dragged.setSourceCardEndIndex(end);
        // Passing dest.size() as the drop index places the dragged cards after the destination's
        // last card, that is on top.
        Response response = new PileService(hostedGame.getId(), dest.getId()).pileGesture(request(player), dragged,
                Integer.parseInt(seqNos[2]), false, UUID.randomUUID(), seqNos[1]);
        if (response.getStatus() == Response.Status.NO_CONTENT.getStatusCode())
            return null;
        // A refusal carrying an ErrorDTO yields its user message, which tests compare with
        // resource strings; any other failure yields text such as "HTTP 409".
        return response.getEntity() instanceof ErrorDTO ? ((ErrorDTO) response.getEntity()).getUserMessage()
                : "HTTP " + response.getStatus();
    }

    /** A pile's cards as they lie, read on the game's thread. */
    List<Card> view(final Pile pile)
    {
        // Copied into a new list on the game thread, so the test can still read it after the game
        // changes the pile.
        return read(() -> Lists.newArrayList(pile.getView()));
    }

    /** The faces of a pile's cards, whichever way up they lie. */
    List<Card> cards(Pile pile)
    {
        // Mapping every card through Cards.faceUp makes lists compare equal whichever way their
        // cards lie.
        return Lists.newArrayList(Lists.transform(view(pile), Cards.faceUp));
    }

    private static HttpServletRequest request(Player player)
    {
        // The cast holds for players returned by join, which come from HostedGame.join.
        final CardsPrincipal principal = ((PlayerPrincipal) player).getPrincipal();
        // The session answers only getAttribute("Principal"), with the player's principal; every
        // other call answers null.
        final HttpSession session = (HttpSession) Proxy.newProxyInstance(ServerGameTest.class.getClassLoader(),
                new Class<?>[] {HttpSession.class},
                (proxy, method, args) -> "getAttribute".equals(method.getName()) && "Principal".equals(args[0]) ? principal : null);
        // Any getSession call yields that session; every other call on the request answers null.
        return (HttpServletRequest) Proxy.newProxyInstance(ServerGameTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getSession".equals(method.getName()) ? session : null);
    }
}
