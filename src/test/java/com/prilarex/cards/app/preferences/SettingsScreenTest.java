/*
 * Robolectric tests that reach the settings screen as a user does. openSettings launches the
 * manifest's launcher activity, opens its drawer, clicks the Settings text and keeps the
 * preference fragment's ListView. The helpers click, type and pick find a row by preference key,
 * then act on the row or on the dialog it opens. After each step they idle the main looper, so the
 * stored values and their effects are in place before the tests read them back through Prefs or
 * the loggers.
 */
package com.prilarex.cards.app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilarex.cards.R;
import com.prilarex.cards.app.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The settings screen that the start drawer opens: what is changed there is what Prefs and the
 * logging set-up read.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest
{
    /**
     * Set by openSettings before each test; every helper searches this list.
     */
    private ListView list;

    /** Starts the launcher and opens Settings from its drawer. */
    @Before
    public void openSettings()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the package's launch intent, so the test follows whatever
        // the manifest names.
        Activity start = Robolectric.buildActivity(launcherClass(launch), launch).setup().get();
        DrawerLayout drawer = start.findViewById(R.id.start_drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        idle();
        // The drawer entry is found by its visible text anywhere in the drawer's view tree.
        TextView settingsItem = findText(drawer, "Settings");
        assertNotNull(settingsItem);
        settingsItem.performClick();
        idle();
        // The Settings click puts a PreferenceFragment into the start section container.
        PreferenceFragment settings = (PreferenceFragment) start.getFragmentManager().findFragmentById(R.id.start_section_container);
        list = settings.getView().findViewById(android.R.id.list);
    }

    /**
     * The port and the internet server typed into their dialogs are what Prefs reads back; a
     * server name that is no host falls back to the default server.
     */
    @Test
    public void typedSettingsAreReadBackByPrefs()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Before anything is typed, the stored port reads as 8080.
        assertEquals(8080, Prefs.getIntPref(prefs, Prefs.PREF_SERVER_PORT, Prefs.DEFAULT_SERVER_PORT));

        type(Prefs.PREF_SERVER_PORT, "9090");
        assertEquals(9090, Prefs.getIntPref(prefs, Prefs.PREF_SERVER_PORT, Prefs.DEFAULT_SERVER_PORT));

        type(Prefs.PREF_REMOTE_SERVER, "cards.example.org");
        // A bare host name becomes an https URI on port 8443 with the cards-server path.
        assertEquals(URI.create("https://cards.example.org:8443/cards-server/"), Prefs.getDefaultRemoteServerAppRootURI(prefs));

        type(Prefs.PREF_REMOTE_SERVER, "not a host");
        // Text with spaces is no host, so Prefs falls back; this reads the root URI, not the app
        // root URI.
        assertEquals(URI.create("https://localhost:8443/"), Prefs.getDefaultRemoteServerRootURI(prefs));
    }

    /** A ticked box is stored under the key its readers use. */
    @Test
    public void tickedBoxIsReadBackByPrefs()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The first click ticks the box and the second unticks it; each change is read back at
        // once.
        click(Prefs.PREF_SEND_ANONYMOUS_USAGE_STATS);
        assertEquals(true, Prefs.getSendAnonymousUsageStats(prefs));
        click(Prefs.PREF_SEND_ANONYMOUS_USAGE_STATS);
        assertEquals(false, Prefs.getSendAnonymousUsageStats(prefs));
    }

    /** A log level picked from the list takes effect at once, as configureLogging sets it. */
    @Test
    public void pickedLogLevelReachesTheLoggers()
    {
        // INFO before any pick; each later pick must change only its own logger, as the last
        // assertion shows.
        assertEquals(Level.INFO, Logger.getLogger("com.prilarex").getLevel());
        pick(Prefs.PREF_LOG_LEVEL, "FINE");
        assertEquals(Level.FINE, Logger.getLogger("com.prilarex").getLevel());
        pick(Prefs.PREF_JMDNS_LOG_LEVEL, "WARNING");
        assertEquals(Level.WARNING, Logger.getLogger("javax.jmdns").getLevel());
        assertEquals(Level.FINE, Logger.getLogger("com.prilarex").getLevel());
    }

    private static Class<? extends Activity> launcherClass(Intent launch)
    {
        try {
            return Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // A launcher class missing from the test class path fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    /** Clicks the row of the preference with the key, as a finger would. */
    private Preference click(String key)
    {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The first row whose item is a Preference with this key is clicked; other rows, such
            // as category headers, are skipped.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // performItemClick runs the list's item handler, which opens the preference's
                // dialog or toggles its box.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return (Preference) item;
            }
        }
        // No row in the adapter had the key.
        throw new AssertionError("No preference " + key);
    }

    private void type(String key, String text)
    {
        EditTextPreference preference = (EditTextPreference) click(key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text goes into the preference's own EditText, which the dialog shows; the positive
        // button then stores it.
        preference.getEditText().setText(text);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void pick(String key, String entry)
    {
        click(key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            // Entries are matched by their displayed text, such as FINE or WARNING; the row's
            // position also serves as its id.
            if (entry.equals(String.valueOf(choices.getItemAtPosition(i)))) {
                choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No entry " + entry);
    }

    private static TextView findText(View view, String text)
    {
        // Depth-first in child order: the first TextView whose text equals the string is returned,
        // or null if there is none.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle()
    {
        // Runs the tasks posted to the main looper, so clicks and dialog results finish before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
