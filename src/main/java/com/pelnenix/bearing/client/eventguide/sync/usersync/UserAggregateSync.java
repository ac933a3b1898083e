/*
 * Down-syncs the signed-in user's schedule_items, compass_items and user_groups, filtered by both
 * event_oid and owner_oid.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.HubSyncTask;
import com.pelnenix.bearing.client.model.User;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** The signed-in user's own data in the event: schedule, items and groups; skipped when signed out. */
public class UserAggregateSync extends HubSyncTask {

    public UserAggregateSync(AtomicBoolean killState) {
        super(killState, "schedule_items", "compass_items", "user_groups");
    }

    @Override
    protected Map<String, String> filters(String eventOid) {
        if (!AuthenticationHelper.isAuthenticated()) {
            // Null makes syncTables skip the run with STATUS_OK.
            return null;
        }
        // The default filter map is a singleton that cannot take a put, so it is copied into a
        // HashMap, which then holds both event_oid and owner_oid.
        Map<String, String> filters = new HashMap<>(super.filters(eventOid));
        filters.put("owner_oid", User.getInstance().getOid());
        return filters;
    }
}
