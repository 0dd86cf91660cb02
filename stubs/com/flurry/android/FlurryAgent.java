/*
 * Stand-in for Flurry Analytics' FlurryAgent (served versions lack onPageView()).
 * Written from the app's calls: Builder().withLogEnabled(b).build(context, apiKey), onStartSession,
 * onEndSession, logEvent(name), logEvent(name, params), onPageView().
 * Nothing is sent anywhere: with logging enabled, each call is written to android.util.Log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context) {
        log("session started");
    }

    public static void onEndSession(Context context) {
        log("session ended");
    }

    public static void logEvent(String eventId) {
        log("event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("event " + eventId + " " + parameters);
    }

    public static void onPageView() {
        log("page view");
    }

    private static void log(String message) {
        if (logEnabled) Log.i(TAG, message);
    }

    public static final class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean enabled) {
            logEnabled = enabled;
            return this;
        }

        /** Starts the agent for apiKey with this builder's settings. */
        public void build(Context context, String apiKey) {
            FlurryAgent.logEnabled = logEnabled;
            log("started with key " + apiKey);
        }
    }
}
