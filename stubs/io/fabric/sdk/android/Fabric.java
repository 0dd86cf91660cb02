/*
 * Stand-in for Fabric (io.fabric.sdk.android, not served).
 * Written from the app's calls: Fabric.with(context, kits...).
 * Fabric's services cannot be reached from here: with() only logs which kits the app started.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "kit " + kit.getClass().getName() + " started without a Fabric service");
        }
    }
}
