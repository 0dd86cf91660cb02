/*
 * Stand-in for Tapjoy's Tapjoy entry point (Tapjoy SDK, not served).
 * Written from the app's calls: Tapjoy.connect(context, sdkKey, TapjoyConnectFlag.CONNECT_FLAG_DEFAULTS, listener).
 * The Tapjoy service cannot be reached from here, so every connect ends in onConnectFailure(),
 * delivered on the main looper as an asynchronous connect would be.
 */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

public final class Tapjoy {
    private static final String TAG = "Tapjoy";

    private Tapjoy() {
    }

    public static void connect(Context context, String sdkKey, Map<String, ?> flags, final TJConnectListener listener) {
        Log.i(TAG, "connect with key " + sdkKey + " and flags " + flags + ": no Tapjoy service, connect fails");
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectFailure();
            }
        });
    }
}
