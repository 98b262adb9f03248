package com.prilarex.cards.app.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.StandInDevice;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.server.RemoteTestServer;
import com.prilarex.cards.server.decks.AbstractDeckProvider;
import com.prilarex.cards.server.decks.DeckProvider;
import com.prilarex.utils.name.Names;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.ServiceLoader;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Decks come from the internet server that the remote_server setting names: this project's
 * server, run by RemoteTestServer.
 */
@RunWith(RobolectricTestRunner.class)
public class DlcSyncTest
{
    static {
        // The app's asset: URLs (see jettyandroid.asset.Handler), found as on Android.
        StandInDevice.actAsAndroid();
    }

    /**
     * A path relative to the directory the tests run in, handed to RemoteTestServer.start.
     */
    private static final String EXTRA_WAR = "src/test/resources/com/prilarex/cards/app/dlc/remote-war";
    private static final String DECK = "jumbo";

    private final UUID sessionId = UUID.randomUUID();
    /**
     * JUnit builds one instance per test, so each test gets a new session and no two tests share
     * one.
     */
    private final String sessionToken = "token-" + UUID.randomUUID();
    private CardsApplication app;
    private SharedPreferences prefs;
    private SSLSocketFactory platformSockets;
    private RemoteTestServer server;
    private DLCSyncService service;
    private IDLCSyncService installing;
    /**
     * Grows across run calls, so every start the service sees has a new id.
     */
    private int startId;

    @Before
    public void pointAtTheServer() throws Exception
    {
        app = CardsApplication.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The activation session an earlier licence check left, which the server takes as licensed.
        prefs.edit().putString(Prefs.PREF_REMOTE_SERVER, "127.0.0.1")
                .putString(Prefs.PREF_LICENSE_SESSION_ID, sessionId.toString())
                .putString(Prefs.PREF_LICENSE_SESSION_TOKEN, sessionToken)
                .commit();
        // Kept because the default factory is JVM-wide and would otherwise stay changed for later
        // tests.
        platformSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(RemoteTestServer.trustingSocketFactory());
    }

    @After
    public void stopTheServer() throws Exception
    {
        HttpsURLConnection.setDefaultSSLSocketFactory(platformSockets);
        // null when the test stopped the server itself.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * A deck installed from the deck shop is unpacked under the DLC folder, where the app's deck
     * provider finds it among the decks to choose from.
     */
    @Test
    public void installedDeckIsStoredUnderTheDlcFolderAndListedAmongTheDecks() throws Exception
    {
        // Started with the session stored in the preferences, so the licence is accepted.
        server = RemoteTestServer.start(EXTRA_WAR, sessionId, sessionToken);
        run(new Intent(app, DLCSyncService.class).setAction(DLCSyncService.ACTION_INSTALL_DECK)
                .setData(appServerRoot()).putExtra(DLCSyncService.EXTRA_ASSET_NAME, DECK));

        assertTrue(new File(app.getDlcFolder(), "decks/" + DECK + "/info.xml").isFile());
        assertTrue(new File(app.getDlcFolder(), "decks/" + DECK + "/thumbnail_xxhdpi.png").isFile());
        DeckProvider decks = ServiceLoader.load(DeckProvider.class, app.getClassLoader()).iterator().next();
        assertTrue(deckNames(decks).contains(DECK));
        assertEquals("Jumbo", decks.getMetadata(DECK).label);
        assertEquals(54, Iterables.size(decks.getDeck(DECK).getCards()));
    }

    /**
     * With the server down the sync fails and the decks stored before stay; a server that refuses
     * the session's licence takes them away.
     */
    @Test
    public void syncWithTheServerDownKeepsTheStoredDecks() throws Exception
    {
        server = RemoteTestServer.start(EXTRA_WAR, sessionId, sessionToken);
        run(new Intent(app, DLCSyncService.class).setAction(DLCSyncService.ACTION_INSTALL_DECK)
                .setData(appServerRoot()).putExtra(DLCSyncService.EXTRA_ASSET_NAME, DECK));
        // Cleared so stopTheServer does not stop it a second time.
        server.stop();
        server = null;

        // Nothing listens now, so this sync fails, and the stored deck must survive it.
        run(syncRequest());
        DeckProvider decks = ServiceLoader.load(DeckProvider.class, app.getClassLoader()).iterator().next();
        assertTrue(new File(app.getDlcFolder(), "decks/" + DECK + "/info.xml").isFile());
        assertTrue(deckNames(decks).contains(DECK));

        // A random session id and another token do not match the stored session, so this server
        // refuses the licence.
        server = RemoteTestServer.start(EXTRA_WAR, UUID.randomUUID(), "another session");
        run(syncRequest());
        // The whole deck folder goes, not only its files.
        assertFalse(new File(app.getDlcFolder(), "decks/" + DECK).exists());
        // The same provider instance as before must now leave the deck out, without being loaded
        // again.
        assertFalse(deckNames(decks).contains(DECK));
    }

    /**
     * A server that refuses the session's licence refuses the deck; the app goes on without it.
     */
    @Test
    public void refusedInstallLeavesTheDeckOut() throws Exception
    {
        server = RemoteTestServer.start(EXTRA_WAR, UUID.randomUUID(), "another session");
        run(new Intent(app, DLCSyncService.class).setAction(DLCSyncService.ACTION_INSTALL_DECK)
                .setData(appServerRoot()).putExtra(DLCSyncService.EXTRA_ASSET_NAME, DECK));

        assertFalse(new File(app.getDlcFolder(), "decks/" + DECK).exists());
        DeckProvider decks = ServiceLoader.load(DeckProvider.class, app.getClassLoader()).iterator().next();
        assertFalse(deckNames(decks).contains(DECK));
    }

    private Uri appServerRoot()
    {
        // Derived from the preferences, so it follows the remote server set before each test, and
        // turned into an android Uri through its text.
        return Uri.parse(Prefs.getDefaultRemoteServerAppRootURI(prefs).toString());
    }

    /** The request the app sends when purchases or SKUs change. */
    private Intent syncRequest()
    {
        return new Intent(app, DLCSyncService.class).setAction(DLCSyncService.ACTION_SYNC_DLC).setData(appServerRoot());
    }

    private static List<String> deckNames(DeckProvider decks)
    {
        // Names.getName maps each deck in the current version's list to its name.
        return Lists.newArrayList(Iterables.transform(decks.getAvailableDecks(AbstractDeckProvider.VERSION_CURRENT), Names.getName));
    }

    /**
     * Hands the intent, and every intent the service starts itself with, to the service, and waits
     * at most half a minute until it has handled them all.
     */
    private void run(Intent intent) throws InterruptedException
    {
        // Built and bound once per test; later calls reuse it, so all intents reach the same
        // service and binder.
        if (service == null) {
            service = Robolectric.buildService(DLCSyncService.class, intent).create().get();
            installing = (IDLCSyncService) service.onBind(intent);
        }
        service.onStartCommand(intent, 0, ++startId);
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs what the service posted to the main looper, which may start further services.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric records startService calls instead of running them; each one must target
            // this service and is handed on here.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                assertNotNull(next.getComponent());
                assertEquals(DLCSyncService.class.getName(), next.getComponent().getClassName());
                service.onStartCommand(next, 0, ++startId);
            } else if (!installing.isInstalling()) {
                return;
            } else if (System.currentTimeMillis() > end) {
                // The deadline is checked only while an install still runs; 30000 ms is the half
                // minute.
                throw new AssertionError("The sync did not end");
            } else {
                // A short pause lets background install work go on before polling again.
                Thread.sleep(20);
            }
        }
    }
}
