/*
 * Holds the SKU string of one owned product, set once when constructed.
 */
package com.normelor.paletto.util;

/**
 * One owned product.
 */
public class Purchase {
    final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }
}
