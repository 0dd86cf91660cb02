/*
 * Stand-in for OneSignal 3.x's OSNotification (not served: its firebase-messaging range is not).
 * Written from the app's calls: result.notification.payload.
 */
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
