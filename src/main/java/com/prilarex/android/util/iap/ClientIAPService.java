package com.prilarex.android.util.iap;

import android.app.Activity;

import com.prilarex.utils.Callback;
import com.prilarex.utils.Pair;
import com.prilarex.utils.name.HasName;

import java.util.Date;

/**
 * Client-side in-app purchase service; every result is delivered through a callback, not a return
 * value.
 */
public interface ClientIAPService extends HasName
{
    /**
     * Obtain a list of purchasable SKUs from the server.
     *
     * If obtaining the SKU data fails, the success parameter will be false and the data item will be null.
     *
     * @param callback the callback to call when SKUs are available for purchase.
     * @param skuIds the ids of the SKUs to query.
     */
    void getSKUAvailableForPurchase(Callback<Pair<Boolean, Iterable<SKU>>> callback, Iterable<String> skuIds);

    /**
     *
     * Launch a SKU purchase.
     *
     * Upon completion the provided callback is called with a result code and the purchased SKU.
     *
     *
     * @param callback the callback that is called upon completion of the purchase.
     * @param activity the activity that will be parent to the checkout fragment.
     */
    void buySKU(Activity activity, String sku, String payload, Callback<Pair<Integer, ClientIAPService.PurchasedSKU>> callback);

    /**
     * Obtain a list of purchased SKUs from the server.
     *
     * If obtaining the SKU data fails, the success parameter will be false and the data item will be null.
     *
     * @param callback the callback to call when the purchased SKUs are available.
     */
    void getPurchasedSKUs(Callback<Pair<Boolean, Iterable<PurchasedSKU>>> callback);

    /**
     * Consumes a purchased SKU; the callback receives whether the consume succeeded.
     */
    void consumeSKU(PurchasedSKU sku, Callback<Boolean> callback);

    /**
     * A SKU offered for sale. The price is a string, so any formatting comes from the service.
     */
    public interface SKU
    {
        String getTitle();
        String getSkuId();
        String getPrice();
    }

    public interface PurchasedSKU
    {
        /**
         * @return The order id of the purchase.
         */
        public String getOrderId();

        /**
         * @return The id of the purchased SKU.
         */
        public String getSKUId();

        /**
         * The time the order was placed.
         */
        public Date getOrderTimestamp();

        /**
         * @return The token that can be used to query the purchase of this particular item.
         */
        public String getPurchaseToken();

        /**
         * @return The signature of the purchase data.
         */
        public String getSignature();

        /**
         * @return The data that was signed to produce the signature.
         */
        public String getSignedData();

        /**
         * Extra data attached to the purchase.
         */
        public String getExtraData();
    }
}
