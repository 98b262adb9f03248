package com.prilarex.cards.app.gameplay;

import static com.prilarex.cards.app.gameplay.SinglePlayerGameTest.tableShowsTheServersCards;
import static com.prilarex.cards.app.gameplay.SinglePlayerGameTest.topCardOnScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilarex.cards.R;
import com.prilarex.cards.app.StandInDevice;
import com.prilarex.cards.app.jettyandroid.JettyService;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.server.CardServer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A single-player game left part-way, as the start screen's drawer offers it again among the
 * recent games.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedGameTest
{
    private AppDriver driver;

    @After
    public void tearDown() throws Exception
    {
        driver.close();
    }

    /**
     * Solitaire with a card turned from the stock is saved when the player switches away; after
     * the app has gone, the drawer lists it under the recent games, and a tap there opens the
     * table again with every pile as it was.
     */
    @Test
    public void gameLeftPartWayIsListedAndResumedWithItsPiles() throws Exception
    {
        driver = new AppDriver();
        GamePlayActivity play = SinglePlayerGameTest.openSolitaire(driver);
        float[] stock = topCardOnScreen(play, "Stock");
        AppDriver.touch(play.getView(), stock[0], stock[1], stock[0], stock[1]);
        driver.idleUntil("a card on the discard pile", () -> pile(play, "Discard") > 0 && tableShowsTheServersCards(play, 52));
        TreeMap<String, List<String>> before = piles(play);

        driver.leaveApp();
        // The server shows its saving notice until the save is written.
        driver.idleUntil("the game saved", () -> shadowOf(driver.jetty).isForegroundStopped()
                && JettyService.isSavedGamePresent(driver.app.getCacheDir()));
        // Android ends the app in the background; its games and its server go with it.
        CardServer.get(play.getClassLoader()).remove(GamePlayActivity.gameId(play.getIntent()));
        driver.close();
        driver.jetty.onDestroy();

        driver = new AppDriver();
        Activity start = driver.launch();
        DrawerLayout drawer = start.findViewById(R.id.start_drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        driver.idleUntil("the drawer open", () -> drawer.isDrawerOpen(GravityCompat.START));
        assertNotNull(StandInDevice.findText(drawer, "Recent games"));
        View saved = StandInDevice.findText(drawer, "Saved single player game");
        assertNotNull(saved);
        // The label sits in the row, whose whole width takes the tap.
        ((View) saved.getParent().getParent()).performClick();
        driver.idleUntil("the game", () -> shadowOf(start).peekNextStartedActivity() != null);
        GamePlayActivity resumed = driver.next(GamePlayActivity.class);
        driver.idleUntil("the table", () -> tableShowsTheServersCards(resumed, 52));
        assertEquals(before, piles(resumed));
    }

    private static int pile(GamePlayActivity play, String name)
    {
        return SinglePlayerGameTest.pile(play, name).getCards().size();
    }

    /** The cards the table shows, pile by pile. */
    private static TreeMap<String, List<String>> piles(GamePlayActivity play)
    {
        TreeMap<String, List<String>> piles = new TreeMap<>();
        for (PileDTO pile : play.getTablePiles()) {
            List<String> cards = new ArrayList<>();
            for (CardDTO card : pile.getCards()) {
                cards.add(card.getName());
            }
            piles.put(pile.getName(), cards);
        }
        return piles;
    }
}
