/*
 * Down-syncs the users table through HubSyncTask, but into the app database rather than the open
 * event's, matching the record by the signed-in user's oid instead of the event oid.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.HubSyncTask;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** The signed-in user's profile (the app database's users row, with the user's group oids); skipped when signed out. */
public class UserSync extends HubSyncTask {

    public UserSync(AtomicBoolean killState) {
        super(killState, "users");
    }

    @Override
    protected Map<String, String> filters(String eventOid) {
        // Null when signed out makes HubSyncTask.syncTables return STATUS_OK without sending any
        // request.
        return AuthenticationHelper.isAuthenticated() ? Collections.singletonMap("oid", User.getInstance().getOid()) : null;
    }

    @Override
    protected SQLiteDatabaseHolder database() {
        return StorageManager.getInstance().getAppDatabase();
    }
}
