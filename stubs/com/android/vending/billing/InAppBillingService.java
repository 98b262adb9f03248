// Stand-in for the Google Play in-app billing service, which is not available here: it answers
// unpaid, unless a test says otherwise.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store's billing service. Billing is supported and every product asked
 * about is on sale, but no purchase is owned (only {@link #ownForTests} says otherwise), every
 * purchase is answered as cancelled by the user, and a consume finds nothing owned.
 */
public final class InAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static volatile String ownedPurchaseData;
    private static volatile String ownedSignature;

    private InAppBillingService() {
    }

    /**
     * For tests only, nothing in the app calls it: makes the store answer that the purchase with
     * this data and signature is owned. Null data makes it answer unpaid again.
     */
    public static void ownForTests(String purchaseData, String signature) {
        ownedPurchaseData = purchaseData;
        ownedSignature = signature;
    }

    public static InAppBillingService connect(Context context) {
        return new InAppBillingService();
    }

    /**
     * Answers OK for any API version and type; the Play billing service answers by the version and
     * type asked.
     */
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Answers the details of the products in skusBundle's ITEM_ID_LIST: each is on sale under its
     * id as title, with no price, as the purchase of it never completes.
     */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList(ITEM_ID_LIST)) {
            details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"title\":" + JSONObject.quote(sku) + "}");
        }
        Bundle response = new Bundle();
        response.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        response.putStringArrayList(DETAILS_LIST, details);
        return response;
    }

    /**
     * Answers with no BUY_INTENT: the purchase is cancelled.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle response = new Bundle();
        response.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        return response;
    }

    /**
     * Answers the owned purchases with their signatures: none, unless a test has set one.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type) {
        ArrayList<String> purchases = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // The type is not checked, so a purchase set by ownForTests is answered for every type.
        String purchaseData = ownedPurchaseData;
        if (purchaseData != null) {
            purchases.add(purchaseData);
            signatures.add(ownedSignature);
        }
        Bundle response = new Bundle();
        response.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        response.putStringArrayList(INAPP_PURCHASE_DATA_LIST, purchases);
        response.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return response;
    }

    /**
     * Always not-owned, ignoring the token, so even a purchase set by ownForTests stays owned;
     * Play's service consumes an owned purchase and answers OK.
     */
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
