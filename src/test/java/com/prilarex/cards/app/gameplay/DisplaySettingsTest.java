/*
 * Checks through AppDriver that the display settings of a dealt Solitaire game change what the
 * table draws and what the next game starts with. Colours are tested by drawing the table's root
 * view into a fresh bitmap and comparing single pixels within a small tolerance. Every other step
 * waits in the driver's idleUntil for a view, fragment, dialog or setting to appear. The second
 * test copies a deck from the test resources into the DLC folder before the driver exists, then
 * picks that deck in the settings' list.
 */
package com.prilarex.cards.app.gameplay;

import static com.prilarex.cards.app.gameplay.SinglePlayerGameTest.button;
import static com.prilarex.cards.app.gameplay.SinglePlayerGameTest.topCardOnScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import com.prilarex.cards.R;
import com.prilarex.cards.app.StandInDevice;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.gametypechooser.GameTypeChooserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * The display settings of a running single-player game: the card back and the background picked
 * there are what the table draws, and the next game starts with them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplaySettingsTest
{
    /** The colours of the war's cardbacks/triangles, cardbacks/default and backgrounds/slate pictures. */
    private static final int TRIANGLES = 0x961E28;
    /**
     * Opaque RGB values with no alpha byte; near compares only red, green and blue, so the missing
     * alpha does not matter.
     */
    private static final int DEFAULT = 0x1E3C96;
    private static final int SLATE = 0x3F5465;

    /** A deck of the internet server's war, as the sync downloads it. */
    private static final String SERVER_DECK = "src/test/resources/com/prilarex/cards/app/dlc/remote-war/WEB-INF/decks/jumbo";

    /**
     * Made inside each test, so setup such as the copied deck happens first; tearDown skips it
     * when a test failed before creating it.
     */
    private AppDriver driver;

    @After
    public void tearDown() throws Exception
    {
        if (driver != null) {
            driver.close();
        }
    }

    @Test
    public void pickedCardBackAndBackgroundAreDrawnAndKeptForTheNextGame() throws Exception
    {
        driver = new AppDriver();
        Activity start = driver.launch();
        start.findViewById(R.id.start_new_game_button).performClick();
        GameTypeChooserActivity chooser = driver.next(GameTypeChooserActivity.class);
        GamePlayActivity game = SinglePlayerGameTest.dealtSolitaire(driver, chooser);
        // The first deal's stock shows the triangles back before anything is picked.
        driver.idleUntil("the stock drawn with the triangles card back", () -> stockShows(game, TRIANGLES));

        // The settings' lists fill in at their first layout, after the fragment's view is made.
        View settings = openDisplaySettings(game);
        click(settings, "Default");
        click(settings, "Slate");
        driver.idleUntil("the table drawn with the default card back on slate", () -> stockShows(game, DEFAULT)
                && backgroundShows(game, SLATE));
        // The pick is stored as "default" under the Solitaire key of the default preferences.
        assertEquals("default", PreferenceManager.getDefaultSharedPreferences(game).getString("gamesetting.Solitaire.card_back", null));

        // The player closes the settings, leaves the game through the exit dialog and starts another.
        game.onBackPressed();
        // The first back closes the settings by popping their back stack entry; only the second
        // asks to leave the game.
        driver.idleUntil("the settings closed", () -> game.getFragmentManager().getBackStackEntryCount() == 0);
        game.onBackPressed();
        // The dialog fragment is shown asynchronously, so it is looked up by tag once it exists.
        driver.idleUntil("the exit dialog", () -> game.getFragmentManager().findFragmentByTag(ConfirmExitDialogFragment.TAG) != null);
        ConfirmExitDialogFragment exit = (ConfirmExitDialogFragment) game.getFragmentManager().findFragmentByTag(ConfirmExitDialogFragment.TAG);
        ((AlertDialog) exit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming finishes the game, and the driver's settle step closes it and brings the
        // chooser back to the front.
        driver.idleUntil("the game chooser", () -> driver.top() == chooser);
        GamePlayActivity next = SinglePlayerGameTest.dealtSolitaire(driver, chooser);
        // A new activity is checked, so the colours can only come from the saved settings.
        driver.idleUntil("the next table drawn with them", () -> stockShows(next, DEFAULT) && backgroundShows(next, SLATE));
    }

    /**
     * A deck the sync stored under the DLC folder is among the decks a running game offers, and
     * picking it makes it the game's deck.
     */
    @Test
    public void syncedDeckCanBeChosenInARunningGame() throws Exception
    {
        // The deck as DLCSyncService stores it from the server (see DlcSyncTest).
        File synced = new File(CardsApplication.get().getDlcFolder(), "decks/jumbo");
        // mkdirs returns false when the folder already exists, so the test fails on a folder left
        // from an earlier run.
        assertTrue(synced.mkdirs());
        // listFiles returns null when the resource folder is absent, which makes the loop throw.
        for (File file : new File(SERVER_DECK).listFiles()) {
            Files.copy(file.toPath(), new File(synced, file.getName()).toPath());
        }
        driver = new AppDriver();
        Activity start = driver.launch();
        start.findViewById(R.id.start_new_game_button).performClick();
        GamePlayActivity game = SinglePlayerGameTest.dealtSolitaire(driver, driver.next(GameTypeChooserActivity.class));

        View settings = openDisplaySettings(game);
        driver.idleUntil("Jumbo among the decks", () -> StandInDevice.findText(settings, "Jumbo") != null);
        View item = StandInDevice.findText(settings, "Jumbo");
        // Climbs from the text to the row that is a direct child of the RecyclerView, where the
        // row's image is found.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        // performClick returns true only when a click listener ran.
        assertTrue(item.findViewById(R.id.deck_chooser_list_item_image).performClick());
        // The game takes the deck asynchronously, so its setting is polled.
        driver.idleUntil("the game to take the deck", () -> "jumbo".equals(game.getSetting("deck", String.class)));
    }

    /** Clicks the settings button of the game's button bar and returns the settings' view once the drawer is open. */
    private View openDisplaySettings(GamePlayActivity game)
    {
        button(game, "_DISPLAY_SETTINGS").performClick();
        DrawerLayout drawer = game.findViewById(R.id.gameplay_activity_drawer_layout);
        // The fragment, its view and the open drawer each appear on a later looper pass, so all
        // three are waited for.
        driver.idleUntil("the display settings", () -> game.getFragmentManager().findFragmentByTag("display_settings") != null
                && game.getFragmentManager().findFragmentByTag("display_settings").getView() != null && drawer.isDrawerOpen(Gravity.LEFT));
        return game.getFragmentManager().findFragmentByTag("display_settings").getView();
    }

    /** Clicks the text once the settings show it. */
    private void click(View root, String text)
    {
        driver.idleUntil(text + " in the display settings", () -> StandInDevice.findText(root, text) != null);
        assertTrue(StandInDevice.findText(root, text).performClick());
    }

    /**
     * Whether the table draws the stock's top card, which lies face down, in the colour, above the
     * count in its middle.
     */
    private static boolean stockShows(GamePlayActivity game, int colour)
    {
        float[] stock = topCardOnScreen(game, "Stock");
        // Samples 12 pixels above the point topCardOnScreen returns: a card at (100, 200) is read
        // at (100, 188).
        return near(drawTable(game).getPixel((int) stock[0], (int) stock[1] - 12), colour);
    }

    /** Whether the table draws its bottom right corner, where no pile lies, in the colour. */
    private static boolean backgroundShows(GamePlayActivity game, int colour)
    {
        Bitmap table = drawTable(game);
        // Reads two pixels in from the corner: on a 1080 by 1920 table, pixel (1078, 1918).
        return near(table.getPixel(table.getWidth() - 2, table.getHeight() - 2), colour);
    }

    private static Bitmap drawTable(GamePlayActivity game)
    {
        View table = game.findViewById(R.id.gameplay_activity_root_container);
        // Drawn fresh on every call, so each check sees the current state; a table not yet laid
        // out has zero size and createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888);
        table.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colours are the same, give or take what JPEG and scaling change. */
    private static boolean near(int pixel, int colour)
    {
        // Each channel may differ by at most 7: 0x1E3C96 matches a pixel 0x233C90 (red +5, blue
        // -6) but not one whose red is off by 8.
        return Math.abs(Color.red(pixel) - Color.red(colour)) < 8
                && Math.abs(Color.green(pixel) - Color.green(colour)) < 8
                && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 8;
    }
}
