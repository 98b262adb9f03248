/*
 * Handles in-app purchase bookkeeping as a background intent service with three actions, and each
 * one passes its start id to intentCompleted once its asynchronous work ends. The refresh action
 * replaces the local purchases table with the SKU list the server returns. The get-SKU-ids action
 * merges the SKUs owned in the Google Play inventory with that table and broadcasts the union. It
 * also queues a register-purchase intent for each owned SKU the table lacks. The register action
 * posts one purchase to the server and re-queues itself on some failures. Results go out as local
 * broadcasts with a boolean responseCode extra.
 */
package com.prilarex.cards.app.iap;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.prilarex.android.iap.google.util.IabException;
import com.prilarex.android.iap.google.util.IabHelper;
import com.prilarex.android.iap.google.util.IabResult;
import com.prilarex.android.iap.google.util.Inventory;
import com.prilarex.android.iap.google.util.Purchase;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.android.util.asyncintentservice.AsyncIntentService;
import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.R;
import com.prilarex.cards.app.ClientService;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.db.DorvoLiaDbHelper;
import com.prilarex.cards.app.db.PurchasesContract;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.client.SkuClient;
import com.prilarex.cards.rest.api.StringListDTO;
import com.prilarex.xml.bind.api.XmlBindException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;
import javax.xml.parsers.ParserConfigurationException;

public class GoogleIAPService extends AsyncIntentService implements PurchasesContract {

    /**
     * Action and extra names form the intent protocol callers fill in; IAPActivity builds
     * register-purchase intents with keys of the same string values, so these values must not
     * change on one side only.
     */
    public static final String ACTION_GET_SKU_IDS = "com.prilarex.android.iap.google.getSkuIds";
    public static final String EXTRA_PUBLIC_KEY = "publicKey";
    public static final String ACTION_REGISTER_PURCHASE = "com.prilarex.android.iap.google.registerPurchase";
    public static final String EXTRA_SIGNATURE = "signature";
    public static final String EXTRA_SIGNED_DATA = "signedData";
    public static final String EXTRA_SERVER_URI = "serverUri";
    public static final String EXTRA_NONCE = "nonce";
    public static final String EXTRA_SKU_ID = "skuId";
    public static final String ACTION_GET_SKU_IDS_RESPONSE = "com.prilarex.android.iap.google.getSkuIds.response";
    private static final Logger log = Logger.getLogger(GoogleIAPService.class.getName());
    public static final String ACTION_REGISTER_PURCHASE_RESPONSE = "com.prilarex.android.iap.google.registerPurchase.response";
    /**
     * Upper bound on the tries counter in registerPurchase; because the check is tries >
     * MAX_TRIES, one purchase is posted at most six times.
     */
    private static final int MAX_TRIES = 5;
    public static final String ACTION_REFRESH_SKUS = "com.prilarex.android.iap.google.refreshSkus";
    /**
     * Default written under _EXTRA_DELAY when a registration intent is re-queued.
     */
    private static final int SLEEP_MS = 2000;
    public static final String EXTRA_ORDER_ID = "orderId";
    public static final String ACTION_SKUS_REFRESHED = "com.prilarex.android.iap.google.skusRefreshed";
    public static final String EXTRA_SKU_IDS = "skuIds";
    /**
     * Underscore-prefixed extras are bookkeeping written onto re-queued registration intents, not
     * values callers supply.
     */
    private static final String _EXTRA_TRIES = "tries";
    private static final String _EXTRA_DELAY = "delay";

    private LocalBroadcastManager broadcastManager;
    /**
     * Absent until onCreate acquires the database, and stays absent if acquisition fails; handlers
     * check isPresent before touching the purchases table.
     */
    private Optional<SQLiteDatabase> db = Optional.absent();

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Requests redelivery of intents not yet completed, so a queued purchase registration is
        // not dropped with the process.
        setIntentRedelivery(true);
        // A database failure does not stop the service: it is reported to analytics and toasted,
        // and handlers that need the table then broadcast failure or skip their writes.
        try {
            db = Optional.of(DorvoLiaDbHelper.acquireDatabase());
        } catch (SQLException e) {
            CardsApplication.getAnalytics().sendException(e, e.getMessage());
            new Toaster().toast(this, getString(R.string.error_unable_to_open_database, e.getMessage()));
        }
    }

    public void onDestroy() {
        // Balances the acquireDatabase call made in onCreate.
        DorvoLiaDbHelper.releaseDatabase();
        db = null;
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent, final int startId) {
        // Each branch passes startId on, and the called method reports completion itself, usually
        // later from a callback.
        switch(intent.getAction()) {
            case ACTION_REFRESH_SKUS:
            {
                Uri serverUri = intent.getParcelableExtra(EXTRA_SERVER_URI);
                refreshSkus(serverUri, startId);
                break;
            }
            case ACTION_GET_SKU_IDS:
            {
                String publicKey = intent.getStringExtra(EXTRA_PUBLIC_KEY);
                getSkuIds(publicKey, startId);
                break;
            }
            case ACTION_REGISTER_PURCHASE:
            {
                registerPurchase(intent, startId);
                break;
            }
        }
    }

    /**
     * Connects to Google Play billing with the given public key; all work runs in the setup
     * callback, whose finally block completes startId whichever branch returns.
     */
    private void getSkuIds(String publicKey, final int startId) {
        final IabHelper helper = new IabHelper(this, publicKey);
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                try {
                    // A failed setup broadcasts responseCode false and disposes the helper.
                    if (result.isFailure()) {
                        sendFailure(helper, ACTION_GET_SKU_IDS_RESPONSE);
                        return;
                    }
                    ArrayList<String> responseSkus = new ArrayList<String>();
                    Inventory inv;
                    try {
                        // Store-owned SKUs come first in the response list; the local table only
                        // adds the ones the store did not report.
                        inv = helper.queryInventory();
                        responseSkus.addAll(inv.getAllOwnedSkus());
                    } catch (IabException ex) {
                        log.log(Level.WARNING, "Unexpected async exception using IabHelper", ex);
                        sendFailure(helper, ACTION_GET_SKU_IDS_RESPONSE);
                        return;
                    }

                    // A set, so duplicate sku_id rows collapse before the merge.
                    Set<String> dbSkus = Sets.newHashSet();
                    try {
                        // An absent database becomes an SQLiteException, so it shares the failure
                        // broadcast of a failed query.
                        if (!db.isPresent()) throw new SQLiteException("Unable to open database");
                        Cursor cursor = db.get().query("purchases", new String[]{"sku_id"}, null, null, null, null, null);
                        try {
                            while (cursor.moveToNext()) {
                                dbSkus.add(cursor.getString(0));
                            }
                        }
                        finally {
                            cursor.close();
                        }
                    }
                    catch (SQLiteException e) {
                        log.log(Level.WARNING, "Unable to open SKU database", e);
                        sendFailure(helper, ACTION_GET_SKU_IDS_RESPONSE);
                        return;

                    }

                    // Example: store SKUs [a, b] and table rows {b, c} give the broadcast list [a,
                    // b, c].
                    for (String dbSku : dbSkus) {
                        if (!responseSkus.contains(dbSku)) {
                            responseSkus.add(dbSku);
                        }
                    }
                    // Only queues register intents and does not wait for them, so listeners get
                    // the list before any registration finishes.
                    reconcileLocalAndRemoteSkus(inv, dbSkus);
                    Intent response = new Intent(ACTION_GET_SKU_IDS_RESPONSE);
                    response.putExtra("responseCode", true);
                    response.putStringArrayListExtra(EXTRA_SKU_IDS, responseSkus);
                    broadcastManager.sendBroadcast(response);
                    // Disposed after the success broadcast; failure paths dispose inside
                    // sendFailure.
                    helper.disposeWhenFinished();
                }
                finally {
                    intentCompleted(startId);
                }
            }
        });
    }

    /**
     * For each SKU the store reports as owned but the table lacks, starts a register-purchase
     * intent to this service. It carries the store's order id, the original JSON as signed data,
     * the signature, the SKU and the developer payload as nonce. The server URI comes from
     * preferences, not from the triggering intent. With store SKUs {a, b} and table {b}, one
     * intent for a is started.
     */
    private void reconcileLocalAndRemoteSkus(Inventory inv, Set<String> dbSkus) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Uri serverUri = Uri.parse(Prefs.getDefaultRemoteServerAppRootURI(prefs).toString());
        for(String sku : inv.getAllOwnedSkus()) {
            if (!dbSkus.contains(sku)) {
                Purchase purchase = inv.getPurchase(sku);
                String orderId = purchase.getOrderId();
                String signedData = purchase.getOriginalJson();
                String signature = purchase.getSignature();
                String skuId = purchase.getSku();
                String nonce = purchase.getDeveloperPayload();
                startService(new Intent(this, GoogleIAPService.class)
                        .setAction(ACTION_REGISTER_PURCHASE)
                        .putExtra(EXTRA_ORDER_ID, orderId)
                        .putExtra(EXTRA_SIGNED_DATA, signedData)
                        .putExtra(EXTRA_SIGNATURE, signature)
                        .putExtra(EXTRA_SKU_ID, skuId)
                        .putExtra(EXTRA_NONCE, nonce)
                        .putExtra(EXTRA_SERVER_URI, serverUri));
            }
        }
    }

    /**
     * The failure broadcast carries only responseCode false and no SKU list; completing the start
     * id is left to the caller's finally block.
     */
    private void sendFailure(IabHelper helper, String action) {
        Intent result = new Intent(action);
        result.putExtra("responseCode", false);
        broadcastManager.sendBroadcast(result);
        helper.disposeWhenFinished();
    }

    /**
     * Posts a purchase to the server under the session stored in preferences; startId is completed
     * from the response callbacks, not on return.
     */
    private void registerPurchase(Intent intent, final int startId) {
        try {
            Uri serverUri = intent.getParcelableExtra(EXTRA_SERVER_URI);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String sessionId = prefs.getString("session_id", "");
            String sessionToken = prefs.getString("session_token", "");
            SkuClient skuClient = ClientService.get().createCardsClient(this, serverUri).getSkuClient(sessionId, sessionToken);
            String skuId = intent.getStringExtra(EXTRA_SKU_ID);
            String purchaseData = intent.getStringExtra(EXTRA_SIGNED_DATA);
            String signature = intent.getStringExtra(EXTRA_SIGNATURE);
            // Only the SKU, signed data and signature are sent; the order id and nonce extras
            // travel in the intent but are not read here.
            Invocation invocation = skuClient.registerPurchase(skuId, purchaseData, signature);
            invocation.submit(new SimpleMainThreadCallback<Response>(this) {
                protected void completedImpl(Response response) {
                    // Any 2xx status counts as registered.
                    if (Response.Status.Family.familyOf(response.getStatus()) == Response.Status.Family.SUCCESSFUL) {
                        Intent responseIntent = new Intent(ACTION_REGISTER_PURCHASE_RESPONSE);
                        responseIntent.putExtra("responseCode", true);
                        broadcastManager.sendBroadcast(responseIntent);
                        intentCompleted(startId);
                    } else {
                        // The first delivery has no tries extra, so it reads 0 and becomes 1 here.
                        int tries = intent.getIntExtra(_EXTRA_TRIES, 0);
                        ++tries;
                        // Status 401 or 400 ends retrying at once; any other non-2xx status is
                        // retried until tries passes MAX_TRIES, e.g. the sixth failure reads 5,
                        // makes 6 and stops.
                        if (response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode() ||
                                response.getStatus() == Response.Status.BAD_REQUEST.getStatusCode() ||
                                tries > MAX_TRIES) {
                            // request error or too many attempts, do not repeat
                            log.log(Level.WARNING, "Unable to register purchase, got response code {0}", response.getStatus());
                            intentCompleted(startId);
                        } else {
                            // retry after a delay
                            intent.putExtra(_EXTRA_DELAY, intent.getIntExtra(_EXTRA_DELAY, SLEEP_MS));
                            intent.putExtra(_EXTRA_TRIES, tries);
                            // Re-sends the same intent object carrying the updated counters, so
                            // the next delivery reads them back.
                            startService(intent);
                        }
                    }
                }

                protected void failedImpl(Throwable throwable) {
                    // Transport failures are not retried; the start id is completed after the
                    // superclass handles the error.
                    super.failedImpl(throwable);
                    intentCompleted(startId);
                }
            });
        } catch (ParserConfigurationException | XmlBindException e) {
            log.log(Level.WARNING, "Unable to register purchase", e);
            new Toaster().toast(this, "Unable to register purchase, please contact support for a refund.");
            Intent responseIntent = new Intent(ACTION_REGISTER_PURCHASE_RESPONSE);
            responseIntent.putExtra("responseCode", false);
            broadcastManager.sendBroadcast(responseIntent);
        }
    }

    /**
     * Replaces the purchases table with the server's list of purchased SKUs, then broadcasts
     * ACTION_SKUS_REFRESHED.
     */
    private void refreshSkus(Uri serverUri, final int startId) {
        PreferenceManager.getDefaultSharedPreferences(this);
        CardsClient client;
        try {
            client = ClientService.get().createCardsClient(this, serverUri);
            client.getPurchasedSkus().submit(new SimpleMainThreadCallback<StringListDTO>(this) {
                @Override
                protected void completedImpl(StringListDTO response) {
                    List<String> skus = response.getStrings();
                    try {
                        if (db.isPresent()) {
                            // The delete and all inserts share one transaction: if an insert
                            // returns -1, setTransactionSuccessful is skipped and endTransaction
                            // rolls back, so the previous rows stay.
                            db.get().beginTransaction();
                            try {
                                db.get().delete("purchases", null, null);
                                boolean commit = true;
                                // One ContentValues is reused; put replaces sku_id on each pass,
                                // so every insert carries a single column.
                                ContentValues row = new ContentValues();

                                for(String skuId : skus) {
                                    row.put("sku_id", skuId);
                                    if (db.get().insert("purchases", null, row) == -1) {
                                        log.log(Level.WARNING, "Problem updating SKUs, unable to insert row");
                                        commit = false;
                                        break;
                                    }
                                }
                                if (commit)
                                    db.get().setTransactionSuccessful();
                            }
                            finally {
                                db.get().endTransaction();
                            }
                        }
                    }
                    finally {
                        intentCompleted(startId);
                    }
                    // Sent after the finally block, so it goes out even when the database is
                    // absent or an insert failed.
                    broadcastManager.sendBroadcast(new Intent(ACTION_SKUS_REFRESHED));
                }

                @Override
                protected void failedImpl(Throwable throwable) {
                    super.failedImpl(throwable);
                    intentCompleted(startId);
                }
            });
        } catch (ParserConfigurationException | XmlBindException e) {
            // Client creation failed before any request was made, so neither callback runs.
            new Toaster().toast(this, "Unable to refresh SKU list:" + e.getMessage());
        }
    }

}
