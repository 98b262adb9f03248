/*
 * Checks that the manifest's launcher is StartActivity and that its drawer shows the Settings,
 * Trophy cabinet, About and Mods entries. The new game and join game buttons must start the game
 * type chooser and the game chooser respectively.
 */
package com.prilarex.cards.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilarex.cards.R;
import com.prilarex.cards.app.gamechooser.GameChooserActivity;
import com.prilarex.cards.app.gametypechooser.GameTypeChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
    /**
     * The launcher that the manifest names opens with its drawer and its ways to a single-player
     * game and to a game on the network.
     */
    @Test
    public void startsToTheStartScreen()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        DrawerLayout drawer = start.findViewById(R.id.start_drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // Idling lets the drawer finish opening before its texts are collected.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        // Every text under the drawer layout is collected, content included, so each entry only
        // has to appear somewhere in that tree.
        collectTexts(drawer, texts);
        for (String entry : new String[]{"Settings", "Trophy cabinet", "About", "Mods"})
            assertTrue(entry + " in " + texts, texts.contains(entry));

        start.findViewById(R.id.start_new_game_button).performClick();
        // getNextStartedActivity takes the intent off the queue, so the join button's check below
        // sees only its own start.
        assertEquals(GameTypeChooserActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.findViewById(R.id.start_join_game_button).performClick();
        assertEquals(GameChooserActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    private static void collectTexts(View view, List<String> texts)
    {
        // A TextView's text is added first, then a ViewGroup's children are visited in order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
