/*
 * Stand-in for Twitter Kit's TwitterAuthConfig (not served).
 * Written from the app's calls: TwitterAuthConfig(consumerKey, consumerSecret), handed to Twitter(config).
 */
package com.twitter.sdk.android.core;

public final class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
