/*
 * Parses the purchase JSON once when built and keeps the raw string and signature beside the
 * parsed fields.
 */
package com.prilarex.android.iap.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON purchase data and the signature over it.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final String developerPayload;
    private final String token;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        // productId and purchaseToken are required, and getString throws JSONException when either
        // is missing, so verifiedPurchase drops such data; a missing orderId or developerPayload
        // becomes an empty string.
        JSONObject o = new JSONObject(originalJson);
        orderId = o.optString("orderId");
        sku = o.getString("productId");
        // A missing purchaseTime reads as 0.
        purchaseTime = o.optLong("purchaseTime");
        developerPayload = o.optString("developerPayload");
        token = o.getString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
