package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility.MigrationStatus;

/** Opens a held event's database at the current schema (blocking: call it off the main thread). */
public class EventMigrationTask {

    private final String eventOid;

    public EventMigrationTask(String eventOid) {
        this.eventOid = eventOid;
    }

    public static EventMigrationTask newInstance(String eventOid) {
        return new EventMigrationTask(eventOid);
    }

    /** GENERAL_ERROR for an event the app does not hold. */
    public MigrationStatus migrateEvent() {
        if (TextUtils.isEmpty(eventOid) || SyncObject.findFirstByOid(Event.class, eventOid) == null) {
            return MigrationStatus.GENERAL_ERROR;
        }
        return EventDatabaseMigrationUtility.migrate(eventOid);
    }
}
