/*
 * A hub sync task named "notifications" that hands the caller's shared kill flag unchanged to the
 * base task.
 */
package com.pelnenix.bearing.client.notifications;

import com.pelnenix.bearing.client.eventguide.sync.downsync.HubSyncTask;

import java.util.concurrent.atomic.AtomicBoolean;

/** The event's notifications. */
public class NotificationSync extends HubSyncTask {

    public NotificationSync(AtomicBoolean killState) {
        super(killState, "notifications");
    }
}
