package com.prilarex.cards.app.gameplay;

import static com.prilarex.cards.app.gameplay.SinglePlayerGameTest.tableShowsTheServersCards;
import static com.prilarex.cards.app.gameplay.SinglePlayerGameTest.topCardOnScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.prilarex.cards.R;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.app.StandInDevice;
import com.prilarex.cards.app.jettyandroid.JettyService;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.server.CardServer;
import com.prilarex.cards.server.HostedGame;
import com.prilarex.utils.name.Names;

import java.util.ArrayList;
import java.util.Collections;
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
     * table again with every pile as it was. The owner of the restored game may still set the
     * match type that it has.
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

        GamePlayActivity resumed = resumeFromTheDrawer(play);
        driver.idleUntil("the table", () -> tableShowsTheServersCards(resumed, 52));
        assertEquals(before, piles(resumed));
        HostedGame restored = SinglePlayerGameTest.hostedGame(resumed);
        assertEquals(204, resumed.getCardsClient().setMatchType(restored.getId(), restored.getMatchType()).invoke().getStatus());
    }

    /**
     * Hearts against the computer players, saved in play with the player to move, resumes with
     * the piles, the hand and the turn as they were, and the player's card is then taken.
     */
    @Test
    public void heartsInPlayResumesWithItsTurnAndIsPlayedOn() throws Exception
    {
        driver = new AppDriver();
        GamePlayActivity play = SinglePlayerGameTest.dealtHeartsAgainstTheComputer(driver);
        Game game = SinglePlayerGameTest.serverGame(play);
        Player ann = SinglePlayerGameTest.player(game, play.getPlayerId());
        // Ann passes three cards through the game's own pile moves on the server.
        HostedGame hosted = SinglePlayerGameTest.hostedGame(play);
        driver.idleUntil("the pass pile", () -> hosted.execute(() -> Iterables.any(game.getTable().getPilesForPlayer(
                PlayerRelativePosition.LEFT.playerRelativeTo(game, ann)), Names.withName("Pass"))));
        hosted.execute(() -> {
            Pile pass = Iterables.find(game.getTable().getPilesForPlayer(PlayerRelativePosition.LEFT.playerRelativeTo(game, ann)), Names.withName("Pass"));
            for (int n = 0; n < 3; n++) {
                SinglePlayerGameTest.move(game, ann, ann.getHand(), 0, pass);
            }
            return null;
        });
        driver.idleUntil("the player to move in play", () -> showsTheTrick(play, game)
                && ann.isMyTurn() && play.getHand(ann.getId()).getCards().size() == ann.getHand().size());
        TreeMap<String, List<String>> before = piles(play);
        before.put("hand", names(play.getHand(ann.getId()).getCards()));

        GamePlayActivity resumed = resumeFromTheDrawer(play);
        Game again = SinglePlayerGameTest.serverGame(resumed);
        Player annAgain = SinglePlayerGameTest.player(again, ann.getId());
        // The resumed game takes moves once the app has rejoined and started it again.
        driver.idleUntil("the hand", () -> resumed.getHand(ann.getId()) != null && resumed.getHandRenderable().isPresent()
                && resumed.getHand(ann.getId()).getCards().size() == annAgain.getHand().size() && showsTheTrick(resumed, again)
                && Player.isActive.apply(annAgain));
        TreeMap<String, List<String>> after = piles(resumed);
        after.put("hand", names(resumed.getHand(ann.getId()).getCards()));
        assertEquals(before, after);
        assertTrue(annAgain.isMyTurn());

        Pile trick = again.getTable().getPile("Trick");
        List<Card> cards = annAgain.getHand().getView();
        Card card = Iterables.find(cards, c -> trick.offerWithReason(Collections.singletonList(c), annAgain.getHand(),
                cards.indexOf(c), trick.size()).first);
        String name = Cards.toCardDTO().apply(card).getName();
        List<? extends SimpleCardRenderable> shownHand = resumed.getHandRenderable().get().getCards();
        SimpleCardRenderable shown = Iterables.find(shownHand, r -> r.getCard().getName().equals(name));
        driver.idleUntil("the hand laid out", () -> SinglePlayerGameTest.onScreen(shown)[1] != 0);
        driver.idleUntilSteady("the hand in place", () -> SinglePlayerGameTest.onScreen(shown));
        float[] from = uncovered(shownHand, shown);
        AppDriver.drag(resumed.getView(), from, new float[]{from[0], from[1] - 40}, SinglePlayerGameTest.centreOnScreen(resumed, "Trick"));
        driver.idleUntil("the card played", () -> annAgain.getHand().size() == before.get("hand").size() - 1);
    }

    /**
     * Leaves the app so that its game is saved, ends the app, starts it again and opens the saved
     * game from the drawer's recent games.
     */
    private GamePlayActivity resumeFromTheDrawer(GamePlayActivity play) throws Exception
    {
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
        return resumed;
    }

    /** True when the table shows the trick with the server's cards. */
    private static boolean showsTheTrick(GamePlayActivity play, Game game)
    {
        PileDTO shown = SinglePlayerGameTest.pile(play, "Trick");
        return shown != null && game.getTable().getPile("Trick") != null
                && shown.getCards().size() == game.getTable().getPile("Trick").size();
    }

    /** A point of the card that no card laid over it in the hand covers, where a touch takes it. */
    static float[] uncovered(List<? extends SimpleCardRenderable> hand, SimpleCardRenderable card)
    {
        RectF box = SinglePlayerGameTest.box(card);
        for (float x = box.left + 2; x < box.right; x += 2) {
            boolean covered = false;
            for (SimpleCardRenderable over : hand.subList(hand.indexOf(card) + 1, hand.size())) {
                covered |= SinglePlayerGameTest.box(over).contains(x, box.centerY());
            }
            if (!covered) {
                return new float[]{x, box.centerY()};
            }
        }
        throw new AssertionError("the card is covered");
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
            piles.put(pile.getName(), names(pile.getCards()));
        }
        return piles;
    }

    private static List<String> names(List<CardDTO> cards)
    {
        List<String> names = new ArrayList<>();
        for (CardDTO card : cards) {
            names.add(card.getName());
        }
        return names;
    }
}
