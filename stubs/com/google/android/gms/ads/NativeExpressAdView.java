/*
 * Stand-in for Google Mobile Ads' NativeExpressAdView (play-services-ads), which is not served.
 * Written from the app's calls: inflated from XML layouts, then loadAd(AdRequest).
 * No ad service can be reached here, so a load never fills the view: it stays an empty view.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class NativeExpressAdView extends View {
    private static final String TAG = "NativeExpressAdView";

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Logs the request; with no ad service there is no ad to show. */
    public void loadAd(AdRequest request) {
        Log.i(TAG, "ad request with test devices " + request.getTestDevices() + ": no ad service, nothing shown");
    }
}
