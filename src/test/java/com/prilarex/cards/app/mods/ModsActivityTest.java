package com.prilarex.cards.app.mods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.prilarex.cards.R;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.app.gameplay.AppDriver;
import com.prilarex.cards.app.gameplay.GamePlayActivity;
import com.prilarex.cards.app.gameplay.SinglePlayerGameTest;
import com.prilarex.cards.app.gametypechooser.GameTypeChooserActivity;
import com.prilarex.cards.app.joining.WaitForJoinersActivity;
import com.prilarex.cards.server.CardServer;
import com.prilarex.cards.server.HostedGame;
import com.prilarex.cards.server.ServerGameTest;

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
import java.util.UUID;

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
     * A two-player game of the bundled Briscola, hosted from the start screen: after each move the
     * turn passes, so Ann and Bob play in turn.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void briscolaPassesTheTurnAfterEachMove() throws Exception
    {
        AppDriver driver = new AppDriver();
        try {
            WaitForJoinersActivity wait = SinglePlayerGameTest.host(driver, "Briscola");
            HostedGame hosted = CardServer.get(wait.getClassLoader()).getHostedGame(
                    UUID.fromString(wait.getIntent().getData().getQueryParameter("gameId")));
            Player bob = ServerGameTest.join(hosted, "Bob");
            driver.idleUntil("the start button", () -> wait.findViewById(R.id.start_game).isEnabled());
            wait.findViewById(R.id.start_game).performClick();
            driver.idleUntil("the game", () -> driver.top() instanceof GameTypeChooserActivity
                    && shadowOf(driver.top()).peekNextStartedActivity() != null);
            GamePlayActivity play = driver.next(GamePlayActivity.class);
            driver.idleUntil("Ann's turn", () -> SinglePlayerGameTest.button(play, "Play") != null);
            SinglePlayerGameTest.button(play, "Play").performClick();

            Game game = hosted.getGame();
            driver.idleUntil("Bob's turn", () -> hosted.execute(() -> !game.getActions(bob).isEmpty()));
            hosted.execute(() -> game.execute(bob.getId(), game.createAction(bob, "Play")));
            driver.idleUntil("Ann's turn again", () -> SinglePlayerGameTest.pile(play, "trick").getCards().size() == 2
                    && SinglePlayerGameTest.button(play, "Play") != null);
            assertEquals(2, (int) hosted.execute(() -> bob.getHand().size()));
        } finally {
            driver.close();
        }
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
