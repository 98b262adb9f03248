/*
 * Robolectric tests that in-app purchases unlock nothing unless a purchase truly completes and
 * verifies, and that the mods SKU is offered with its promotion. Each test drives a StartActivity
 * through StandInDevice, which picks up the activities it launches and idles until a condition
 * holds. A shared helper opens the owned-purchases browser and the drawer's Mods entry and checks
 * that both still show nothing unlocked. The cancelled-purchase test answers SKU and nonce
 * requests from a JDK HttpServer, marshalling SkuDTO with an XmlBindProvider found through
 * ServiceLoader. The promotion test instead uses the device's local server.
 */
package com.prilarex.cards.app.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import com.android.vending.billing.InAppBillingService;
import com.prilarex.android.iap.google.util.IabHelper;
import com.prilarex.cards.R;
import com.prilarex.cards.api.SkuFeature;
import com.prilarex.cards.app.StandInDevice;
import com.prilarex.cards.app.start.StartActivity;
import com.prilarex.cards.rest.api.SkuDTO;
import com.prilarex.cards.server.iap.ServerIAPService;
import com.prilarex.utils.serviceregistry.ServiceRegistry;
import com.prilarex.xml.bind.api.XmlBindProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.ServiceLoader;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
    /**
     * The purchases browser shows none owned and the drawer's mods entry is locked, offering the
     * purchase. A purchase, offered by the internet server and the store, is cancelled by the
     * store: nothing is registered, and the browser and the mods entry stay as they were.
     */
    @Test
    public void purchaseThatDoesNotCompleteUnlocksNothing() throws Exception
    {
        // Port 0 lets the system choose a free loopback port, which is read back through
        // getAddress when the server URI is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer matches contexts by path prefix, so the nonce request
        // ".../lic.cribbage/nonce" also reaches this handler, and its path ending tells it apart
        // from the SKU request.
        server.createContext("/cards-server/skus/lic.cribbage", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/nonce")) {
                reply(exchange, "text/plain", "nonce-1");
            } else {
                // The title and text set here are what the offer dialog must show for the
                // assertions below to pass.
                SkuDTO sku = new SkuDTO();
                sku.setSkuId("lic.cribbage");
                sku.setPromoTitle("Cribbage");
                sku.setPromoText("Play Cribbage against friends or the computer.");
                reply(exchange, "application/xml", xml(sku));
            }
        });
        server.start();
        // The finally stops the server even when an assertion fails, so its port and thread do not
        // outlive the test.
        try {
            StandInDevice device = new StandInDevice();
            // What an activation would have left; the licence stand-in never grants one.
            PreferenceManager.getDefaultSharedPreferences(device.app).edit()
                    .putString("session_id", "7e57ab1e-0000-4000-8000-000000000002")
                    .putString("session_token", "token").commit();
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            // The state is checked before any purchase, so that the same check afterwards shows
            // the purchase changed nothing.
            assertNothingOwnedAndModsLocked(device, start);

            Uri serverUri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/cards-server/");
            IAPActivity.showDialog(start, "lic.cribbage", serverUri);
            // device.next returns the IAPActivity that showDialog launched from start.
            IAPActivity purchase = device.next(start, IAPActivity.class);
            // The dialog appears only after the server answers, so the test polls until the latest
            // dialog is showing with the SKU's title.
            device.idleUntil("the purchase offer", () -> shows(ShadowAlertDialog.getLatestAlertDialog(), "Cribbage"));
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(StandInDevice.findText(offer.getWindow().getDecorView(), "Play Cribbage against friends or the computer."));
            ((CheckBox) offer.findViewById(R.id.terms_checkbox)).performClick();
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // When the store cancels, the purchase activity finishes, and isFinishing is the
            // signal waited for.
            device.idleUntil("the end of the purchase", purchase::isFinishing);
            // iapActions lists the actions sent to the IAP service and is printed on failure; a
            // register action would mean the cancelled purchase was counted.
            assertFalse(device.iapActions.toString(), device.iapActions.contains(GoogleIAPService.ACTION_REGISTER_PURCHASE));

            // A newly built StartActivity reads the state again, so an unchanged result cannot
            // come from the first instance.
            StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
            assertNothingOwnedAndModsLocked(device, again);
        } finally {
            server.stop(0);
        }
    }

    /**
     * A purchase that the store reports as owned counts only when its signature verifies against
     * the app's key. This one does not: none is shown owned, and mods stay locked.
     */
    @Test
    public void ownedPurchaseThatDoesNotVerifyIsNotOwned() throws Exception
    {
        // ownForTests makes the billing service report this purchase as owned, with a signature
        // that does not verify. It is static state, so the finally resets it with nulls and later
        // tests see nothing owned.
        InAppBillingService.ownForTests("{\"orderId\":\"GPA.1\",\"productId\":\"lic.cribbage\",\"purchaseTime\":1,\"purchaseToken\":\"token-1\"}",
                "bm90IGEgc2lnbmF0dXJl");
        // The watcher collects IabHelper's log messages while it is open, and the
        // try-with-resources closes it.
        try (StandInDevice.LogWatcher billingLog = new StandInDevice.LogWatcher(IabHelper.class)) {
            StandInDevice device = new StandInDevice();
            assertNothingOwnedAndModsLocked(device, Robolectric.buildActivity(StartActivity.class).setup().get());
            // The log line shows that the purchase was seen and then rejected for its signature,
            // not simply missing.
            assertTrue(billingLog.messages.toString(), billingLog.messages.contains("Purchase signature not verified"));
        } finally {
            InAppBillingService.ownForTests(null, null);
        }
    }

    /**
     * The SKU that enables mods is offered with its promotion, which the app's own server reads
     * from its SKU list.
     */
    @Test
    public void modsSkuIsOfferedWithItsPromotion() throws Exception
    {
        // Here the device's local server answers the SKU request, so the promotion is read from
        // the app's own server and not from a scripted reply.
        StandInDevice device = new StandInDevice().withLocalServer();
        PreferenceManager.getDefaultSharedPreferences(device.app).edit()
                .putString("session_id", "7e57ab1e-0000-4000-8000-000000000003")
                .putString("session_token", "token").commit();
        Uri serverUri = Uri.parse(device.startLocalServer());
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        IAPActivity.showDialog(start, ServerIAPService.SKU_PREMIUM, serverUri);
        device.next(start, IAPActivity.class);
        device.idleUntil("the purchase offer", () -> shows(ShadowAlertDialog.getLatestAlertDialog(), "Premium"));
        assertNotNull(StandInDevice.findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                "Unlock mods, Briscola and the California and A Todos Alumbra decks."));
    }

    /**
     * Opens the Purchases entry and waits until the browser logs zero items before checking that
     * its list is empty. It then clicks Mods and checks that the click offers a SKU whose features
     * include MODS.
     */
    private static void assertNothingOwnedAndModsLocked(StandInDevice device, StartActivity start) throws Exception
    {
        DrawerLayout drawer = start.findViewById(R.id.start_drawer_layout);
        // Passing false opens the drawer without animation, so its entries can be found after a
        // short idle.
        drawer.openDrawer(GravityCompat.START, false);
        device.idleUntil("the drawer", () -> StandInDevice.findText(drawer, "Purchases") != null);
        try (StandInDevice.LogWatcher browserLog = new StandInDevice.LogWatcher(IAPBrowserActivity.class)) {
            StandInDevice.findText(drawer, "Purchases").performClick();
            IAPBrowserActivity browser = device.next(start, IAPBrowserActivity.class);
            // The browser fills its list asynchronously, so its log line is awaited before the
            // adapter count is read.
            device.idleUntil("the owned purchases", () -> browserLog.messages.contains("Got 0 items"));
            assertEquals(0, ((RecyclerView) browser.findViewById(R.id.iap_recycler_view)).getAdapter().getItemCount());
        }
        StandInDevice.findText(drawer, "Mods").performClick();
        // Mods stay locked: the entry offers the SKU that enables them.
        Intent offer = shadowOf(start).getNextStartedActivity();
        assertEquals(IAPActivity.class.getName(), offer.getComponent().getClassName());
        // The offered skuId is checked against ServerIAPService's feature list, so the check holds
        // for whichever SKU enables mods.
        assertTrue(ServiceRegistry.get().getService(ServerIAPService.class)
                .getEnabledFeatures(offer.getStringExtra("skuId")).contains(SkuFeature.MODS));
    }

    /**
     * Returns false while no dialog exists yet or once it is dismissed, so the polling callers
     * simply keep waiting.
     */
    private static boolean shows(AlertDialog dialog, String text)
    {
        return dialog != null && dialog.isShowing() && StandInDevice.findText(dialog.getWindow().getDecorView(), text) != null;
    }

    /**
     * Marshals a DTO of the rest API package with the first XmlBindProvider on the class path. Any
     * checked failure is rethrown as IllegalStateException, so callers need not declare it.
     */
    private static String xml(Object dto)
    {
        try {
            XmlBindProvider provider = ServiceLoader.load(XmlBindProvider.class, PurchaseTest.class.getClassLoader()).iterator().next();
            provider.init(PurchaseTest.class.getClassLoader(), Collections.singletonList("com.prilarex.cards.rest.api"));
            StringWriter out = new StringWriter();
            provider.createMarshaller().marshal(dto, out);
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The body length is counted in UTF-8 bytes, not characters, because sendResponseHeaders needs
     * the exact length. Closing the exchange ends the response.
     */
    private static void reply(HttpExchange exchange, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
