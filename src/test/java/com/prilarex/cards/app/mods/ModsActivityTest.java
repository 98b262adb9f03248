package com.prilarex.cards.app.mods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilarex.cards.R;
import com.prilarex.cards.app.iap.IAPActivity;
import com.prilarex.cards.app.start.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
     * The drawer's mods entry opens the mods screen, or, while mods are locked, offers their
     * purchase.
     */
    @Test
    public void drawerEntryLeadsToModsOrTheirPurchase()
    {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        DrawerLayout drawer = start.findViewById(R.id.start_drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        shadowOf(Looper.getMainLooper()).idle();
        textView(drawer, start.getString(R.string.mods)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(start).getNextStartedActivity();
        if (next != null) {
            // The mods screen, or the offer of the SKU that enables mods.
            assertTrue(next.toString(), Arrays.asList(ModsActivity.class.getName(), IAPActivity.class.getName())
                    .contains(next.getComponent().getClassName()));
        } else {
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue("no mods screen and no purchase offer", offer != null && offer.isShowing());
            assertEquals(start.getString(R.string.start_mods_locked), shadowOf(offer).getMessage().toString());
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

    private static TextView textView(View view, String text)
    {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
