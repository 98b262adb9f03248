/*
 * Robolectric tests of what the app does when its licence is refused. The first test drives the
 * real screens from the start screen to the game type chooser with a local server. It then checks
 * four things: the collector logged a failed activation, no session keys exist, the about page
 * shows an empty install id, and a purchase is stopped with a toast. The second test runs a
 * LicenseChecker directly, with SimpleLicenseValidatorFactory and PrefsPolicy sharing one
 * CardsClient, against a JDK HttpServer that only answers nonce requests, and checks that a seeded
 * session is removed. Each test builds its own StandInDevice, and they share no state.
 */
package com.prilarex.cards.app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.vending.licensing.AuthzResponse;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.prilarex.cards.R;
import com.prilarex.cards.app.ClientService;
import com.prilarex.cards.app.StandInDevice;
import com.prilarex.cards.app.gametypechooser.GameTypeChooserActivity;
import com.prilarex.cards.app.iap.IAPActivity;
import com.prilarex.cards.app.serverbrowser.ActivatingServiceCollector;
import com.prilarex.cards.app.start.StartActivity;
import com.prilarex.cards.client.CardsClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest
{
    /**
     * The game type chooser checks the licence against the internet server it finds; refused,
     * the server is still listed, no session is kept, the about page shows no install id and a
     * purchase is stopped with the message that the app must be activated.
     */
    @Test
    public void refusedCheckLeavesTheAppUnlicensedAndSaysSo() throws Exception
    {
        // Opened before the device and screens exist, so every message ActivatingServiceCollector
        // logs during the flow is captured; the try block closes it even when an assertion fails.
        try (StandInDevice.LogWatcher collectorLog = new StandInDevice.LogWatcher(ActivatingServiceCollector.class)) {
            StandInDevice device = new StandInDevice().withLocalServer();
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            start.findViewById(R.id.start_new_game_button).performClick();
            GameTypeChooserActivity chooser = device.next(start, GameTypeChooserActivity.class);
            ListView list = chooser.findViewById(R.id.game_type_chooser_fragment);
            // More than three rows means the server's game types have arrived; the collector's log
            // is only read after that point.
            device.idleUntil("the game types of the server", () -> list.getAdapter().getCount() > 3);
            // Refused: no internet server answers for a nonce here, so the check ends as RETRY.
            assertTrue(collectorLog.messages.toString(), collectorLog.messages.stream().anyMatch(m -> m.startsWith("Activation failed responseCode")));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
            // Either key alone would mean a session was kept, so both must be absent.
            assertFalse(prefs.contains("session_id") || prefs.contains("session_token"));
            DrawerLayout drawer = start.findViewById(R.id.start_drawer_layout);
            // Passing false opens the drawer without animation, so the About entry can appear
            // without waiting out a slide.
            drawer.openDrawer(GravityCompat.START, false);
            device.idleUntil("the drawer", () -> StandInDevice.findText(drawer, "About") != null);
            StandInDevice.findText(drawer, "About").performClick();
            device.idleUntil("the about page", () -> start.findViewById(R.id.licence_id_textview) != null);
            // The view exists but holds an empty string, since no install id was obtained.
            assertEquals("", ((TextView) start.findViewById(R.id.licence_id_textview)).getText().toString());

            IAPActivity.showDialog(chooser, "lic.cribbage", Uri.parse("https://127.0.0.1:8443/cards-server/"));
            Activity purchase = device.next(chooser, IAPActivity.class);
            device.idleUntil("the purchase's message", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("DorvoLia must be activated before beginning in-app purchase", ShadowToast.getTextOfLatestToast());
            // Finishing shows the purchase was stopped, not only warned about.
            assertTrue(purchase.isFinishing());
        }
    }

    /**
     * With a nonce from the server the licence server stand-in answers: not licensed. The policy
     * then forgets the session an earlier activation left, and access is refused.
     */
    @Test
    public void licenceServerRefusalClearsTheSession() throws Exception
    {
        AtomicInteger nonceRequests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back when the client is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to this path, whatever its method or query, gets the same plain-text body.
        server.createContext("/cards-server/activation/nonce", exchange -> {
            nonceRequests.incrementAndGet();
            byte[] nonce = "4711".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, nonce.length);
            exchange.getResponseBody().write(nonce);
            exchange.close();
        });
        server.start();
        try {
            StandInDevice device = new StandInDevice();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
            // Seeds the session an earlier activation would have left; commit writes at once, so
            // the policy sees these values.
            prefs.edit().putString("session_id", "7e57ab1e-0000-4000-8000-000000000001")
                    .putString("session_token", "expired").putLong("session_token_expiry", 1)
                    .putString("account_category", "basic").commit();
            CardsClient client = ClientService.get().createCardsClient(device.app,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/cards-server");
            // A thread-safe list, since the callback may run on another thread than the one
            // polling it in idleUntil.
            List<Policy.ResponseCode> refused = new CopyOnWriteArrayList<>();
            new LicenseChecker(new SimpleLicenseValidatorFactory(device.app, client), device.app,
                    new PrefsPolicy(device.app, client)).checkAccess(new LicenseCheckerCallback() {
                @Override
                public void allow(Policy.ResponseCode rc, String token) {
                    // Any answer but a refusal fails the test.
                    throw new AssertionError("allowed " + rc);
                }

                @Override
                public void dontAllow(Policy.ResponseCode rc, AuthzResponse ar) {
                    refused.add(rc);
                }

                @Override
                public void applicationError(int errorCode) {
                    throw new AssertionError("error " + errorCode);
                }
            });
            device.idleUntil("the licence check", () -> !refused.isEmpty());
            // Comparing the list's text checks both the count and the code: exactly one refusal,
            // with NOT_LICENSED.
            assertEquals("[NOT_LICENSED]", refused.toString());
            // Exactly one nonce was fetched for the one check.
            assertEquals(1, nonceRequests.get());
            for (String key : new String[]{"session_id", "session_token", "session_token_expiry", "account_category"})
                assertFalse(key, prefs.contains(key));
        } finally {
            // stop(0) closes at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
