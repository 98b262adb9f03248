package com.prilarex.cards.app.mods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.R;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.app.gameplay.AppDriver;
import com.prilarex.cards.app.gameplay.GamePlayActivity;
import com.prilarex.cards.app.gameplay.SimpleCardRenderable;
import com.prilarex.cards.app.gameplay.SinglePlayerGameTest;
import com.prilarex.cards.app.gametypechooser.GameTypeChooserActivity;
import com.prilarex.cards.app.joining.WaitForJoinersActivity;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.cards.server.HostedGame;
import com.prilarex.cards.server.ServerGameTest;
import com.prilarex.cards.websocket.api.BroadcastMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ModsActivityTest
{
    private File modsFolder;

    @Before
    public void mountStorage()
    {
        modsFolder = LocalMods.emptyFolder();
    }

    /**
     * A mod put in the local mods folder is listed on the mods screen by its title, and its info
     * names the folder it lives in.
     */
    @Test
    public void listsALocalModWithItsInfo() throws Exception
    {
        LocalMods.install(LocalMods.HIGH_CARD);
        RecyclerView list = openModsScreen();
        assertEquals(Arrays.asList("High Card Test Mod"), waitForTitles(list, 1));

        View row = list.getChildAt(0);
        row.findViewById(R.id.mod_info_imageview).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(info).getMessage()),
                shadowOf(info).getMessage().toString().contains(new File(modsFolder, LocalMods.HIGH_CARD).toString()));
    }

    /**
     * Only folders with a manifest and a valid name are listed, in the order of their names; an
     * invalid name is told to the user, and a manifest without a title gives "Untitled mod".
     */
    @Test
    public void listsOnlyFoldersWithAManifestAndAValidName() throws Exception
    {
        LocalMods.install(LocalMods.HIGH_CARD);
        write(new File(modsFolder, "com.prilarex.test.untitled/manifest.properties"), "# no title\n");
        write(new File(modsFolder, "com.prilarex.test.nomanifest/game_provider.lua"), "return {}\n");
        write(new File(modsFolder, "bad name!/manifest.properties"), "title=Bad Name\n");
        RecyclerView list = openModsScreen();
        assertEquals(Arrays.asList("High Card Test Mod", "Untitled mod"), waitForTitles(list, 2));
        assertEquals("Invalid mod name bad name!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A two-player game of the bundled Briscola, hosted from the start screen, played to its end:
     * Ann drags the last card of her hand onto the trick on the table, Bob his last card as his
     * app's drag does; a card Ann drags in Bob's turn is refused with the mod's message. Each
     * trick goes to its winner's pile, both draw from the stock, and the end page tells the result.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void briscolaIsPlayedToItsEndByDrags() throws Exception
    {
        AppDriver driver = new AppDriver();
        try {
            WaitForJoinersActivity wait = SinglePlayerGameTest.host(driver, "Briscola");
            HostedGame hosted = SinglePlayerGameTest.hostedGame(wait);
            Player bob = ServerGameTest.join(hosted, "Bob");
            driver.idleUntil("the start button", () -> wait.findViewById(R.id.start_game).isEnabled());
            wait.findViewById(R.id.start_game).performClick();
            driver.idleUntil("the game", () -> driver.top() instanceof GameTypeChooserActivity
                    && shadowOf(driver.top()).peekNextStartedActivity() != null);
            GamePlayActivity play = driver.next(GamePlayActivity.class);
            driver.idleUntil("the table", () -> play.getGameClient() != null);
            List<String> told = new ArrayList<>();
            play.getGameClient().getEventBus().register(new Object() {
                @Subscribe
                public void onBroadcastMessage(BroadcastMessage message) {
                    told.add(message.getMessage());
                }
            });
            Game game = hosted.getGame();
            Player ann = Iterables.find(game.getContext().getPlayers(), p -> !p.getId().equals(bob.getId()));
            Pile trick = game.getTable().getPile("trick");
            while (hosted.execute(() -> ann.getState() == PlayerState.PLAYING)) {
                Player mover = hosted.execute(() -> ann.isMyTurn() ? ann : bob);
                boolean leads = hosted.execute(() -> trick.isEmpty());
                if (mover == bob && told.isEmpty()) {
                    dragLastCard(driver, play, hosted, ann, trick);
                    driver.idleUntil("Ann told", () -> !told.isEmpty());
                    assertEquals(Arrays.asList("Wait for your turn to play one card of your hand."), told);
                }
                int cards = hosted.execute(() -> mover.getHand().size());
                if (mover == ann) {
                    dragLastCard(driver, play, hosted, ann, trick);
                } else {
                    assertNull(ServerGameTest.drag(hosted, bob, bob.getHand(), cards - 1, cards, trick));
                }
                driver.idleUntil("the card played", () -> hosted.execute(() -> leads ? !mover.isMyTurn() : trick.isEmpty()));
            }
            // The six cards dealt and the 34 drawn from the stock were all won in tricks.
            assertEquals(40, (int) hosted.execute(() -> Iterables.getOnlyElement(game.getTable().getPilesForPlayer(ann)).size()
                    + Iterables.getOnlyElement(game.getTable().getPilesForPlayer(bob)).size()));
            driver.idleUntil("the end page", () -> play.findViewById(R.id.message_webview) != null
                    && shadowOf((WebView) play.findViewById(R.id.message_webview)).getLastLoadedUrl() != null);
            AppDriver.Page end = AppDriver.load(play.findViewById(R.id.message_webview));
            assertEquals(end.html, 200, end.status);
            Matcher won = Pattern.compile("<p>(Ann|Bob) wins with (\\d+) points to (\\d+) for (Ann|Bob)\\.</p>").matcher(end.html);
            assertTrue(end.html, won.find() ? Integer.parseInt(won.group(2)) + Integer.parseInt(won.group(3)) == 120
                    : end.html.contains("<p>A draw: 60 points each.</p>"));
        } finally {
            driver.close();
        }
    }

    /** Ann drags the last card of her hand, shown in place, onto the trick shown on the table. */
    private static void dragLastCard(AppDriver driver, GamePlayActivity play, HostedGame hosted, Player ann, Pile trick)
    {
        int cards = hosted.execute(() -> ann.getHand().size());
        driver.idleUntil("the hand and the trick shown", () -> play.getHandRenderable().isPresent()
                && play.getHandRenderable().get().getCards().size() == cards
                && SinglePlayerGameTest.pile(play, "trick").getCards().size() == hosted.execute(trick::size));
        SimpleCardRenderable last = play.getHandRenderable().get().getCards().get(cards - 1);
        driver.idleUntilSteady("the hand in place", () -> SinglePlayerGameTest.onScreen(last));
        float[] card = SinglePlayerGameTest.onScreen(last);
        AppDriver.drag(play.getView(), card, new float[]{card[0], card[1] - 40}, SinglePlayerGameTest.centreOnScreen(play, "trick"));
    }

    private RecyclerView openModsScreen()
    {
        ModsActivity activity = Robolectric.buildActivity(ModsActivity.class).setup().get();
        return activity.findViewById(R.id.mods_recyclerview);
    }

    /** Runs the mods service until the list shows the given number of mods, and returns their titles. */
    private static List<String> waitForTitles(RecyclerView list, int count) throws Exception
    {
        Map<String, Service> services = new HashMap<>();
        long end = System.currentTimeMillis() + 10000;
        while (list.getChildCount() < count && System.currentTimeMillis() < end) {
            LocalMods.runStartedServices(services);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.mod_name_textview)).getText().toString());
        }
        return titles;
    }

    private static void write(File file, String text) throws IOException
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
