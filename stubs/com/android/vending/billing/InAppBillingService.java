// Stand-in for the Google Play in-app billing service, which is not available here: it answers
// unpaid.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store's billing service. Billing is supported, but the store offers no
 * product, no purchase is owned, every purchase is answered as cancelled by the user, and a
 * consume finds nothing owned.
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

    private InAppBillingService() {
    }

    public static InAppBillingService connect(Context context) {
        return new InAppBillingService();
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Answers the details of the products in skusBundle's ITEM_ID_LIST that are on sale: none.
     */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle response = new Bundle();
        response.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        response.putStringArrayList(DETAILS_LIST, new ArrayList<String>());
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
     * Answers the owned purchases with their signatures: none.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type) {
        Bundle response = new Bundle();
        response.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        response.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        response.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
        return response;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
