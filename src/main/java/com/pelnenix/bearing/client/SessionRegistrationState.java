/*
 * Builds a local broadcast carrying whether a session was added and its oid; receivers filter on
 * the action and read the two extras by these keys.
 */
package com.pelnenix.bearing.client;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** Tells the screens (local broadcast) that a session was added to or removed from My Schedule. */
public final class SessionRegistrationState {

    public static final String ACTION_SCHEDULE_ITEMS_CHANGED = "com.pelnenix.schedule.scheduleItemsChanged";
    public static final String EXTRA_ADDED = "added";
    public static final String EXTRA_SESSION_OID = "sessionOid";

    private SessionRegistrationState() {
    }

    public static void sendAddRemoveBroadcast(boolean added, String sessionOid) {
        // Delivery stays within this process, queued and handed to receivers on the main thread
        // rather than during this call.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent(ACTION_SCHEDULE_ITEMS_CHANGED)
                .putExtra(EXTRA_ADDED, added)
                .putExtra(EXTRA_SESSION_OID, sessionOid));
    }
}
