/*
 * Store requests for one SKU id: details, a purchase nonce, and purchase registration with signed
 * data.
 */
package com.prilarex.cards.client;

import javax.ws.rs.client.Invocation;

public interface SkuClient
{
    Invocation getPurchaseNonceData(String skuId);

    Invocation getSkuDetails(String skuId);

    Invocation registerPurchase(String skuId, String signedData, String signature);
}
