/*
 * Stand-in for OneSignal 3.x's OSNotificationOpenResult (not served: its firebase-messaging range is not).
 * Written from the app's calls: the handler reads result.notification.
 */
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
