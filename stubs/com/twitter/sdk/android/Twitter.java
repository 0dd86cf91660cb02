/*
 * Stand-in for Twitter Kit's Twitter kit (not served).
 * Written from the app's calls: Twitter(TwitterAuthConfig) passed to Fabric.with as a Kit.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
    private final TwitterAuthConfig authConfig;

    public Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
