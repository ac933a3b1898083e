package com.pelnenix.bearing.client.eventguide.sync.downsync;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Polls the hub for changes to the open event's own entry in the events directory (the app database). Its
 * last poll time is kept in memory only: stopping sync forgets it, so the next poll fetches the entry again.
 */
public class PollingSync extends HubSyncTask {

    private static volatile long lastSyncTime;

    public PollingSync(AtomicBoolean killState) {
        super(killState, "events");
    }

    public static void resetLastSyncTime() {
        lastSyncTime = 0;
    }

    @Override
    protected Map<String, String> filters(String eventOid) {
        return Collections.singletonMap("oid", eventOid);
    }

    @Override
    protected SQLiteDatabaseHolder database() {
        return StorageManager.getInstance().getAppDatabase();
    }

    @Override
    protected long getLastSyncTime() {
        return lastSyncTime;
    }

    @Override
    protected void setLastSyncTime(long hubTime) {
        lastSyncTime = hubTime;
    }
}
