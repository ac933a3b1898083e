package com.pelnenix.bearing.client.notifications;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.notifications.push.DevicePushProvider;
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription;
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;

/** Turning push on or off and its subscriptions to events' notifications. */
public final class NotificationSyncHelper {

    private static PushNotificationManager manager;

    private NotificationSyncHelper() {
    }

    public static synchronized PushNotificationManager getPushNotificationManager() {
        if (manager == null) {
            manager = new PushNotificationManager(new DevicePushProvider(), new EventPushSubscription());
        }
        return manager;
    }

    /** Starts or stops taking pushes in this process; push is on unless the app runs in screenshot mode. */
    public static void enablePushNotifications(boolean enable) {
        if (enable) {
            getPushNotificationManager().enablePushNotifications();
        } else {
            getPushNotificationManager().disablePushNotifications();
        }
    }

    /** Subscribes the device to the event's pushes and, with push on (not in screenshot mode), makes sure it takes pushes. */
    public static void registerForEventNotifications(String eventOid) {
        new EventPushSubscription().subscribe(eventOid);
        if (!PreferencesHelper.getIsScreenshotMode()) {
            getPushNotificationManager().enablePushNotifications();
        }
    }
}
