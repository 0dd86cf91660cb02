/*
 * Stand-in for Fabric's Kit base type (io.fabric.sdk.android, not served).
 * Written from the app's calls: Fabric.with(context, Twitter(config), Crashlytics()) takes kits of one base type.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
