/*
 * Stand-in for Crashlytics' kit (com.crashlytics.android, not served).
 * Written from the app's calls: Crashlytics() passed to Fabric.with as a Kit. Nothing is reported anywhere.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
