/*
 * Names the purchases table and its SKU key column.
 */
package com.prilarex.cards.app.db;

public interface PurchasesContract {
    String TABLE_NAME_PURCHASES = "purchases";
    String COLUMN_NAME_PURCHASES_SKU_ID = "sku_id";
}
