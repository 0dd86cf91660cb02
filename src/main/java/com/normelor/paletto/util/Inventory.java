package com.normelor.paletto.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The products the user owns, by product id.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    void addPurchase(Purchase purchase) {
        // Package-private so only IabHelper fills it; a second purchase of the same product
        // replaces the first.
        mPurchaseMap.put(purchase.mSku, purchase);
    }

    /** The purchase of sku, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
