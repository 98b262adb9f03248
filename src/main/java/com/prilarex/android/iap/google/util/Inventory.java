/*
 * Collects the verified purchases queryInventory finds, in the order they were added.
 */
package com.prilarex.android.iap.google.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases owned, keyed by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    void addPurchase(Purchase purchase) {
        // A second purchase with the same SKU replaces the first but keeps its place in the order.
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        // Returns a copy, so changing the list leaves the inventory as it is.
        return new ArrayList<>(purchases.keySet());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }
}
