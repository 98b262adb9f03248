/*
 * Every service call goes through the volatile service field, which startSetup sets only after the
 * store reports in-app support and disposal clears. The blocking calls read it through
 * connectedService and turn any response but OK into an IabException. Purchase data from
 * queryInventory or from a finished purchase flow passes through verifiedPurchase, which checks
 * the RSA signature before parsing. The purchase flow is the one stateful exchange:
 * launchPurchaseFlow records a request code and listener, and handleActivityResult consumes them
 * once.
 */
package com.prilarex.android.iap.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.google.common.collect.Lists;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Talks to the Play Store's billing service about in-app products: owned purchases, product
 * details, the purchase flow and consumption. A purchase whose signature does not verify against
 * the app's public key is never taken as owned or bought. The query and consume calls block, so
 * they belong off the main thread.
 */
public class IabHelper {
    private static final Logger log = Logger.getLogger(IabHelper.class.getName());
    /**
     * Passed as the API version on every service call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int OK = InAppBillingService.BILLING_RESPONSE_RESULT_OK;
    /**
     * The helper's own failures, below the billing service's response codes.
     */
    private static final int RESULT_NOT_CONNECTED = -1;
    private static final int RESULT_BAD_RESPONSE = -2;
    private static final int RESULT_VERIFICATION_FAILED = -3;
    private static final int RESULT_SEND_INTENT_FAILED = -4;

    private final Context context;
    private final String base64PublicKey;
    /**
     * Written by setup and disposal and read by blocking calls on other threads; null means not
     * connected, so calls before a successful setup or after disposal fail with
     * RESULT_NOT_CONNECTED.
     */
    private volatile InAppBillingService service;
    /**
     * Belongs to the single pending purchase flow, marked by a non-null purchaseListener; a second
     * launch before the first result replaces both.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;
    private boolean disposeAfterPurchase;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * The purchase is null unless the result is a success.
         */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context, which outlives any activity the helper is built from.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Connects to the billing service; the setup succeeds only where it supports in-app products.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        InAppBillingService billing = InAppBillingService.connect(context);
        int response = billing.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
        if (response != OK) {
            listener.onIabSetupFinished(new IabResult(response, "In-app billing not supported"));
            return;
        }
        // Kept only after support is confirmed, so after a failed setup every later call finds the
        // service null.
        service = billing;
        listener.onIabSetupFinished(new IabResult(OK, "Setup successful"));
    }

    /**
     * The owned purchases whose signature verifies.
     */
    public Inventory queryInventory() throws IabException {
        Bundle owned = connectedService().getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
        // A bundle without a response code counts as RESULT_BAD_RESPONSE and so throws.
        checkResponse(owned.getInt(InAppBillingService.RESPONSE_CODE, RESULT_BAD_RESPONSE), "Unable to get owned purchases");
        List<String> purchaseData = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
        List<String> signatures = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
        // The lists pair by index, data i with signature i; three data entries with two signatures
        // throws rather than guessing which belong together.
        if (purchaseData == null || signatures == null || purchaseData.size() != signatures.size()) {
            throw new IabException(RESULT_BAD_RESPONSE, "Malformed owned purchases");
        }
        Inventory inventory = new Inventory();
        for (int i = 0; i < purchaseData.size(); ++i) {
            // A purchase failing verification or parsing is logged and skipped rather than failing
            // the whole query.
            Purchase purchase = verifiedPurchase(purchaseData.get(i), signatures.get(i));
            if (purchase != null) {
                inventory.addPurchase(purchase);
            }
        }
        return inventory;
    }

    /**
     * The details of those of the given products that are on sale.
     */
    public List<SkuDetails> querySkuDetails(Iterable<String> skuIds) throws IabException {
        Bundle request = new Bundle();
        request.putStringArrayList(InAppBillingService.ITEM_ID_LIST, Lists.newArrayList(skuIds));
        Bundle details = connectedService().getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, request);
        checkResponse(details.getInt(InAppBillingService.RESPONSE_CODE, RESULT_BAD_RESPONSE), "Unable to get product details");
        List<String> detailsList = details.getStringArrayList(InAppBillingService.DETAILS_LIST);
        if (detailsList == null) {
            throw new IabException(RESULT_BAD_RESPONSE, "Malformed product details");
        }
        List<SkuDetails> result = new ArrayList<>();
        try {
            // Products not on sale are absent from the answer, so the result can be shorter than
            // the request or empty; one unreadable entry, though, fails the whole query.
            for (String json : detailsList) {
                result.add(new SkuDetails(json));
            }
        } catch (JSONException e) {
            throw new IabException(RESULT_BAD_RESPONSE, "Malformed product details: " + e.getMessage());
        }
        return result;
    }

    /**
     * Starts the store's purchase screen from the activity with the request code; its result must
     * be handed to {@link #handleActivityResult}. When the store starts no purchase the listener is
     * called at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
        // Reads the volatile field once so the check and the use see the same service.
        InAppBillingService billing = service;
        if (billing == null) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_NOT_CONNECTED, "Billing service not connected"), null);
            return;
        }
        Bundle buy = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
        int response = buy.getInt(InAppBillingService.RESPONSE_CODE, RESULT_BAD_RESPONSE);
        PendingIntent buyIntent = buy.getParcelable(InAppBillingService.BUY_INTENT);
        if (response != OK || buyIntent == null) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
            return;
        }
        // Recorded before the screen starts, since handleActivityResult matches the later result
        // against them.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        try {
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so a later result with the same request code is not taken for this flow.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(RESULT_SEND_INTENT_FAILED, "Unable to start the purchase"), null);
        }
    }

    /**
     * Finishes the purchase flow started with this request code.
     *
     * @return false when the result is not the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Also false when no flow is pending, as for a second result with the same code.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so each flow reports once and a listener that launches
        // a new flow keeps the new one.
        purchaseListener = null;
        int response = data == null ? RESULT_BAD_RESPONSE : data.getIntExtra(InAppBillingService.RESPONSE_CODE, RESULT_BAD_RESPONSE);
        // RESULT_OK with a non-OK response code reaches the last branch and reports that code;
        // RESULT_CANCELED reports a user cancellation whatever the response code says.
        if (resultCode == Activity.RESULT_OK && response == OK) {
            Purchase purchase = verifiedPurchase(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA),
                    data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE));
            if (purchase != null) {
                listener.onIabPurchaseFinished(new IabResult(OK, "Purchase successful"), purchase);
            } else {
                listener.onIabPurchaseFinished(new IabResult(RESULT_VERIFICATION_FAILED, "Purchase not verified"), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase cancelled"), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
        }
        // A disconnect deferred by disposeWhenFinished happens here, after the pending flow has
        // reported.
        if (disposeAfterPurchase) {
            service = null;
        }
        return true;
    }

    public void consume(String purchaseToken) throws IabException {
        int response = connectedService().consumePurchase(API_VERSION, context.getPackageName(), purchaseToken);
        checkResponse(response, "Unable to consume purchase");
    }

    /**
     * Disconnects from the billing service, after the purchase flow in progress if there is one.
     */
    public void disposeWhenFinished() {
        if (purchaseListener != null) {
            disposeAfterPurchase = true;
        } else {
            service = null;
        }
    }

    private InAppBillingService connectedService() throws IabException {
        InAppBillingService billing = service;
        if (billing == null) {
            throw new IabException(RESULT_NOT_CONNECTED, "Billing service not connected");
        }
        return billing;
    }

    private static void checkResponse(int response, String message) throws IabException {
        if (response != OK) {
            throw new IabException(response, message);
        }
    }

    /**
     * @return the purchase, or null when its signature does not verify or its data cannot be read.
     */
    private Purchase verifiedPurchase(String purchaseData, String signature) {
        // The signature is checked over the raw string before parsing, so nothing from unverified
        // data is read.
        if (purchaseData == null || signature == null || !verifySignature(purchaseData, signature)) {
            log.log(Level.WARNING, "Purchase signature not verified");
            return null;
        }
        try {
            return new Purchase(purchaseData, signature);
        } catch (JSONException e) {
            log.log(Level.WARNING, "Malformed purchase data", e);
            return null;
        }
    }

    private boolean verifySignature(String signedData, String signature) {
        try {
            // The key is decoded anew on every check; Base64.decode throws
            // IllegalArgumentException on bad input, which is caught with the key and signature
            // errors so a bad key or signature yields false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers these exact UTF-8 bytes, so the string must reach here
            // unchanged from the service.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.log(Level.WARNING, "Unable to verify signature", e);
            return false;
        }
    }
}
