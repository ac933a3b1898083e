/*
 * Down-syncs the event guide's eight tables into the open event's database, in the listed order,
 * using HubSyncTask's default event_oid filter.
 */
package com.pelnenix.bearing.client.eventguide.sync.eventsync;

import com.pelnenix.bearing.client.eventguide.sync.downsync.HubSyncTask;

import java.util.concurrent.atomic.AtomicBoolean;

/** The event's guide content. */
public class EventSync extends HubSyncTask {

    public EventSync(AtomicBoolean killState) {
        super(killState, "activities", "organizations", "sponsorship_levels", "locations", "maps", "assets",
                "beacon_triggers", "group_restrictions");
    }
}
