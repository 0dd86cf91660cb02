// A stand-in for the Play Store's in-app billing service (the host), written from util/IabHelper's calls:
// the two questions the app asks the store. StoreBillingStandIn answers them here.
package com.android.vending.billing;

import java.util.List;

public interface InAppBillingService {
    /** A billing response code: 0 when the store sells in-app products to this package. */
    int isBillingSupported(String packageName);

    /** The product ids this package owns. */
    List<String> getPurchasedSkus(String packageName);
}
