/*
 * Stand-in for OneSignal 3.x's OSNotificationPayload (not served: its firebase-messaging range is not).
 * Written from the app's calls: result.notification.payload.launchURL.
 */
package com.onesignal;

public class OSNotificationPayload {
    /** The link the push carries; null when it has none. */
    public String launchURL;
}
