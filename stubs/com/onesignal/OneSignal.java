/*
 * Stand-in for OneSignal 3.x (com.onesignal.OneSignal, not served: its firebase-messaging range is not).
 * Written from the app's calls: OneSignal.startInit(context).setNotificationOpenedHandler(handler).init()
 * and the NotificationOpenedHandler the app implements.
 * No push service can be reached from here. init() keeps the handler; a push open is delivered to it by
 * handleNotificationOpen(launchUrl), which a run or a test calls in place of the push service.
 */
package com.onesignal;

import android.content.Context;
import android.util.Log;

public final class OneSignal {
    private static final String TAG = "OneSignal";

    private static NotificationOpenedHandler openedHandler;

    private OneSignal() {
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    /**
     * The context is ignored in this stub; OneSignal's init() uses it to register with its push
     * service.
     */
    public static Builder startInit(Context context) {
        return new Builder();
    }

    /**
     * Delivers the opening of a push notification that carries launchUrl (null for none) to the handler
     * given at init(), on the caller's thread. Returns false when no handler was set.
     */
    public static boolean handleNotificationOpen(String launchUrl) {
        NotificationOpenedHandler handler = openedHandler;
        if (handler == null) {
            Log.w(TAG, "notification opened before init(): no handler to deliver it to");
            return false;
        }
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.launchURL = launchUrl;
        OSNotification notification = new OSNotification();
        notification.payload = payload;
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification;
        handler.notificationOpened(result);
        return true;
    }

    public static final class Builder {
        private NotificationOpenedHandler openedHandler;

        private Builder() {
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public void init() {
            OneSignal.openedHandler = openedHandler;
        }
    }
}
