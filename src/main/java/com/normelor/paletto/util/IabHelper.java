/*
 * Binds the billing service, keeps it only when it reports billing as supported, and later lists
 * the owned product ids into an Inventory. startSetup has to come first: queryInventoryAsync uses
 * whatever service the last setup left, and without one it reports billing unavailable. Results
 * carry response codes that getResponseDesc turns into text.
 */
package com.normelor.paletto.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.StoreBillingStandIn;

/**
 * Talks to the store's in-app billing service: sets the connection up, then reads which products the
 * user owns. Listeners are called on the main thread, after the call that started them has returned.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InAppBillingService mService;

    public IabHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mService = StoreBillingStandIn.bind(mContext);
        // A failed bind counts as billing unavailable; any code other than OK drops the service,
        // so later queries report unavailable.
        final int response = mService == null
                ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                : mService.isBillingSupported(mContext.getPackageName());
        if (response != BILLING_RESPONSE_RESULT_OK) {
            mService = null;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(response, null));
            }
        });
    }

    /**
     * Without a working setup the listener gets the unavailable result and no inventory.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Captured at call time: a setup run after this call does not change what the posted query
        // uses.
        final InAppBillingService service = mService;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (service == null) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null), null);
                    return;
                }
                Inventory inventory = new Inventory();
                // Each owned id becomes a Purchase keyed by that id; a repeated id replaces the
                // earlier entry.
                for (String sku : service.getPurchasedSkus(mContext.getPackageName())) {
                    inventory.addPurchase(new Purchase(sku));
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, null), inventory);
            }
        });
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return "OK";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return "Billing Unavailable";
            default:
                // Any other code is shown with its number, so 7 gives Unknown response code: 7.
                return "Unknown response code: " + code;
        }
    }
}
