/*
 * Robolectric tests of hosting a game on the local network and of finding and joining it, with
 * host and joiner in one process. AppDriver holds the host's screens and server port, and
 * SinglePlayerGameTest.host brings the host to the wait-for-joiners screen. The second player's
 * screens are built by open and kept in joinerScreens, so tearDown can destroy them before closing
 * the driver. The tests wait on the game chooser until serverRow finds this server resolved by
 * mDNS and gameRow finds the hosted game, then check the rows, the join and the deal. Both players
 * share one set of preferences, so the joiner's identity is made by removing the player id and
 * password, and the host's credentials are set again before the host acts.
 */
package com.prilarex.cards.app.gamechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.prilarex.cards.R;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.auth.AuthResult;
import com.prilarex.cards.app.auth.ClientAuthenticationActivity;
import com.prilarex.cards.app.gameplay.AppDriver;
import com.prilarex.cards.app.gameplay.GamePlayActivity;
import com.prilarex.cards.app.gameplay.SinglePlayerGameTest;
import com.prilarex.cards.app.gametypechooser.GameTypeChooserActivity;
import com.prilarex.cards.app.joining.WaitForJoinersActivity;
import com.prilarex.cards.client.filters.BasicAuthFilter;
import com.prilarex.cards.server.CardServer;
import com.prilarex.cards.server.HostedGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/**
 * A game hosted for others on the local network, as two people use the app: the host from the
 * game type chooser through the wait-for-joiners screen, the second player from the game chooser,
 * both on this machine. The host's server runs on 127.0.0.1 and mDNS stays on the loopback
 * interface.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalNetworkGameTest
{
    /**
     * A new driver per test, closed in tearDown after every joiner screen.
     */
    private AppDriver driver;
    /** The second player's screens, opened beside the host's. */
    private final Deque<ActivityController<? extends Activity>> joinerScreens = new ArrayDeque<>();

    @Before
    public void setUp() throws Exception
    {
        driver = new AppDriver();
        // The internet server is named by another name of this machine, so the host's server on
        // 127.0.0.1 counts as one on the local network.
        PreferenceManager.getDefaultSharedPreferences(driver.app).edit()
                .putString(Prefs.PREF_REMOTE_SERVER, "localhost").commit();
    }

    @After
    public void tearDown() throws Exception
    {
        // Screens are closed most recently opened first; those already destroyed are skipped, so
        // none is destroyed twice.
        while (!joinerScreens.isEmpty()) {
            ActivityController<? extends Activity> screen = joinerScreens.pop();
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        driver.close();
    }

    /**
     * The host's server announces itself by mDNS, and the game chooser lists it, resolved to the
     * server's address, and lists its game, found by scanning this machine's server.
     */
    @Test
    public void hostedGameIsFoundByTheBrowserAndTheScan() throws Exception
    {
        // The host's game exists before the chooser opens, so it must be found among servers
        // already announced.
        WaitForJoinersActivity host = SinglePlayerGameTest.host(driver, "Hearts");
        // push opens the chooser among the host's screens in the driver, unlike open, which keeps
        // it with the joiner's.
        GameChooserActivity chooser = driver.push(GameChooserActivity.class, new Intent(driver.app, GameChooserActivity.class));
        ListView servers = chooser.findViewById(R.id.server_chooser);
        // Waits for a resolved entry on the driver's port; the address is checked only after that.
        driver.idleUntil("the host's server resolved", () -> serverRow(servers) >= 0);
        ServerInfo server = (ServerInfo) servers.getAdapter().getItem(serverRow(servers));
        assertEquals("127.0.0.1", server.address.getHostAddress());
        // The service name ends with the host's player name in parentheses, then the service type
        // on the local domain.
        assertTrue(server.getName().endsWith("(Ann)._dorvolia._tcp.local."));
        // getView renders the row as the list would, so its status text can be read.
        View row = servers.getAdapter().getView(serverRow(servers), null, servers);
        assertEquals("Ready to join", ((TextView) row.findViewById(R.id.statusTextView)).getText().toString());

        ListView games = chooser.findViewById(android.R.id.list);
        driver.idleUntil("the hosted game listed", () -> gameRow(games, "Hearts") >= 0);
        View game = games.getAdapter().getView(gameRow(games, "Hearts"), null, games);
        assertEquals("Hosted by Ann", ((TextView) game.findViewById(R.id.hostedByTextView)).getText().toString());
        // The listed game has the id the host's wait screen was opened for.
        assertEquals(gameId(host), ((HostedGameInfo) games.getAdapter().getItem(gameRow(games, "Hearts"))).hostedGame.getId());
        // Row 0 is a header item, not a game, which gameRow skips by type.
        assertEquals(getString(R.string.local_games), ((TextListItem) games.getAdapter().getItem(0)).text);
    }

    /**
     * A game hosted while the game chooser is already open comes into it: the host's server, found
     * by the browser and resolved, and its game.
     */
    @Test
    public void gameHostedWhileTheChooserIsOpenIsFoundByTheBrowser() throws Exception
    {
        // The chooser starts browsing as it opens, before the server announces anything.
        GameChooserActivity chooser = open(GameChooserActivity.class, new Intent(driver.app, GameChooserActivity.class));
        WaitForJoinersActivity host = SinglePlayerGameTest.host(driver, "Hearts");
        ListView servers = chooser.findViewById(R.id.server_chooser);
        driver.idleUntil("the host's server resolved", () -> serverRow(servers) >= 0);
        ServerInfo server = (ServerInfo) servers.getAdapter().getItem(serverRow(servers));
        assertEquals("127.0.0.1", server.address.getHostAddress());
        assertTrue(server.getName().endsWith("(Ann)._dorvolia._tcp.local."));
        ListView games = chooser.findViewById(android.R.id.list);
        driver.idleUntil("the hosted game listed", () -> gameRow(games, "Hearts") >= 0);
        assertEquals(gameId(host), ((HostedGameInfo) games.getAdapter().getItem(gameRow(games, "Hearts"))).hostedGame.getId());
    }

    /**
     * A second player picks the game in the game chooser and shows in the host's players list;
     * the host starts it for all, and both tables show the dealt hands.
     */
    @Test
    public void secondPlayerJoinsAndBothSeeTheDeal() throws Exception
    {
        WaitForJoinersActivity host = SinglePlayerGameTest.host(driver, "Hearts");
        // The server's own record of the game, looked up on the host's class loader, so players
        // can be counted directly.
        HostedGame hosted = CardServer.get(host.getClassLoader()).getHostedGame(gameId(host));
        for (int n = 2; n <= 3; n++) {
            host.findViewById(R.id.wait_for_joiners_add_ai_player).performClick();
            // An effectively final copy of n for the lambda; with the host as player 1, the two
            // clicks bring the count to 2 and then 3.
            int players = n;
            driver.idleUntil("player " + n, () -> Iterables.size(hosted.getPlayers()) == players);
        }

        // The second player's device: an identity of its own.
        PreferenceManager.getDefaultSharedPreferences(driver.app).edit()
                .remove(Prefs.PREF_PLAYER_ID).remove(Prefs.PREF_PLAYER_PASSWORD).commit();
        // Opened with open, so the chooser belongs to the joiner's screens and finds the game as
        // another device would.
        GameChooserActivity chooser = open(GameChooserActivity.class, new Intent(driver.app, GameChooserActivity.class));
        ListView games = chooser.findViewById(android.R.id.list);
        driver.idleUntil("the hosted game listed", () -> gameRow(games, "Hearts") >= 0);
        int position = gameRow(games, "Hearts");
        // The row is rendered with getView to give the click a view.
        games.performItemClick(games.getAdapter().getView(position, null, games), position, games.getAdapter().getItemId(position));
        driver.idleUntil("the joiner's wait-for-joiners screen", () -> shadowOf(chooser).peekNextStartedActivityForResult() != null);
        // Builds the wait screen the chooser started for its result.
        WaitForJoinersActivity joiner = open(chooser, WaitForJoinersActivity.class);
        // Four players means the host, two AI players and the joiner, and each screen must show
        // the other's name.
        driver.idleUntil("the joiner in the host's players list", () -> Iterables.size(hosted.getPlayers()) == 4
                && SinglePlayerGameTest.shows(host.findViewById(android.R.id.content), "P2P Player")
                && SinglePlayerGameTest.shows(joiner.findViewById(android.R.id.content), "Ann"));
        AppDriver.screenshot(host, "target/local-network-host-players.png");

        driver.idleUntil("the start button", () -> host.findViewById(R.id.start_game).isEnabled());
        // Each device has its own credentials; here both share one process, so the host's are
        // set again as the host acts.
        AuthResult hostAuth = (AuthResult) host.getIntent().getSerializableExtra(WaitForJoinersActivity.EXTRA_AUTH_RESULT);
        // The shared filter is set to the host's userId and password, so the start is sent as the
        // host.
        BasicAuthFilter.get().setCredentials(hostAuth.userId, hostAuth.password);
        host.findViewById(R.id.start_game).performClick();
        // Starting the game makes the host's top screen, the game type chooser, start the table,
        // and finishes the joiner's wait screen.
        driver.idleUntil("both tables", () -> driver.top() instanceof GameTypeChooserActivity
                && shadowOf(driver.top()).peekNextStartedActivity() != null && joiner.isFinishing());
        GamePlayActivity hostTable = driver.next(GamePlayActivity.class);
        driver.idleUntil("the deal button", () -> SinglePlayerGameTest.button(hostTable, "Deal") != null);
        SinglePlayerGameTest.button(hostTable, "Deal").performClick();
        // A hand of 13 is the deal split over the four players: 52 / 4.
        driver.idleUntil("the host's hand dealt", () -> handSize(hostTable) == 13);

        // The second player's table opens a moment later.
        shadowOf(chooser).receiveResult(joiner.getIntent(), shadowOf(joiner).getResultCode(), shadowOf(joiner).getResultIntent());
        GamePlayActivity joinerTable = open(chooser, GamePlayActivity.class);
        driver.idleUntil("the joiner's hand dealt", () -> handSize(joinerTable) == 13);
        // Index 12 is the last of the 13 cards, so the whole hand has been laid out.
        driver.idleUntilSteady("the joiner's cards in place", () -> SinglePlayerGameTest.onScreen(joinerTable.getHandRenderable().get().getCards().get(12)));
        AppDriver.screenshot(joinerTable, "target/local-network-joiner-table.png");
        // The host's table plays as the game's owner; the joiner has a player id of its own.
        assertEquals(hostTable.getPlayerId(), hosted.getOwnerId());
        assertNotEquals(hostTable.getPlayerId(), joinerTable.getPlayerId());
    }

    /**
     * An invitation to a game that the host's server does not hold: the join is refused by the
     * server, and the player is told.
     */
    @Test
    public void joinToAGameTheServerDoesNotHoldShowsTheServersError() throws Exception
    {
        SinglePlayerGameTest.host(driver, "Hearts");
        // The host's port is right but the game id is random, so the server holds no such game.
        Uri invite = Uri.parse("http://127.0.0.1:" + driver.port + "/cards-server/?gameId=" + UUID.randomUUID());
        // ACTION_VIEW with the link is how an invitation opens the chooser.
        GameChooserActivity chooser = open(GameChooserActivity.class, new Intent(Intent.ACTION_VIEW, invite, driver.app, GameChooserActivity.class));
        driver.idleUntil("the player told", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(getString(R.string.cannot_join), ShadowToast.getTextOfLatestToast());
        // No screen is started for the refused join.
        assertNull(shadowOf(chooser).peekNextStartedActivity());
        // The failed join is over: the player may pick another game.
        driver.idleUntil("the join given up", () -> chooser.getGameContext() == null);
    }

    /** Opens the activity that the second player's screen started, beside the host's screens. */
    private <T extends Activity> T open(Activity from, Class<T> type)
    {
        // The start's for-result record is taken too, so a later open reads the next start, not
        // this one.
        shadowOf(from).getNextStartedActivityForResult();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent)
    {
        // setup runs the activity to resumed; pushing it lets tearDown destroy it.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        joinerScreens.push(screen);
        return screen.get();
    }

    private static UUID gameId(WaitForJoinersActivity wait)
    {
        // The wait screen's data URI carries the game id as a query parameter.
        return UUID.fromString(wait.getIntent().getData().getQueryParameter(WaitForJoinersActivity.PARAM_GAMEID));
    }

    private String getString(int id)
    {
        return driver.app.getString(id);
    }

    /** The number of cards that the table shows in the player's own hand. */
    private static int handSize(GamePlayActivity play)
    {
        // Returns 0 until the table shows a hand, so waits for 13 keep polling.
        return play.getHandRenderable().isPresent() ? play.getHandRenderable().get().getCards().size() : 0;
    }

    /** The position of this test's server, resolved, in the game chooser's server list, or -1. */
    private int serverRow(ListView servers)
    {
        for (int i = 0; i < servers.getAdapter().getCount(); i++) {
            ServerInfo server = (ServerInfo) servers.getAdapter().getItem(i);
            // Only resolved entries count; the port picks this test's server out of any others the
            // browser lists.
            if (server.isResolved() && server.port == driver.port) {
                return i;
            }
        }
        return -1;
    }

    /** The position of the hosted game in the game chooser's list, or -1. */
    private static int gameRow(ListView list, String title)
    {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // instanceof skips header rows such as TextListItem.
            if (item instanceof HostedGameInfo && title.equals(((HostedGameInfo) item).hostedGame.getTitle())) {
                return i;
            }
        }
        return -1;
    }
}
