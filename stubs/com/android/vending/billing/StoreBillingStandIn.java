// A stand-in for the Play Store's in-app billing service (the host), written from util/IabHelper's calls.
// It answers unpaid: billing is supported and nothing is owned. Only a test's own call (givePurchase) gives
// it a purchase, and setUnavailable makes the store unreachable. The state belongs to one application.
package com.android.vending.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class StoreBillingStandIn implements InAppBillingService {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static final Map<Context, StoreBillingStandIn> stores = new WeakHashMap<>();

    private final List<String> purchasedSkus = new ArrayList<>();
    private boolean available = true;

    private static synchronized StoreBillingStandIn of(Context context) {
        Context app = context.getApplicationContext();
        StoreBillingStandIn store = stores.get(app);
        if (store == null) {
            store = new StoreBillingStandIn();
            stores.put(app, store);
        }
        return store;
    }

    /** The connection IabHelper binds to, or null when the store can't be reached. */
    public static InAppBillingService bind(Context context) {
        StoreBillingStandIn store = of(context);
        return store.available ? store : null;
    }

    /** Test use only: the account owns sku from now on. */
    public static void givePurchase(Context context, String sku) {
        of(context).purchasedSkus.add(sku);
    }

    /** Test use only: the store can no longer be reached. */
    public static void setUnavailable(Context context) {
        of(context).available = false;
    }

    @Override
    public int isBillingSupported(String packageName) {
        return available ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public List<String> getPurchasedSkus(String packageName) {
        return new ArrayList<>(purchasedSkus);
    }
}
