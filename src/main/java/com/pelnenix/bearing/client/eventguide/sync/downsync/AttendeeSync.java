package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

import com.pelnenix.bearing.client.model.EventSetting;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The event's attendees. New or changed attendees mark the sort index stale, so it is rebuilt when the sync ends. */
public class AttendeeSync extends HubSyncTask {

    public AttendeeSync(AtomicBoolean killState) {
        super(killState, "attendees");
    }

    @Override
    protected int syncTables(String eventOid, Messenger replyTo, List<String> changed) throws InterruptedException {
        int status = super.syncTables(eventOid, replyTo, changed);
        if (changed.contains("attendees")) {
            // differs from any "attendeeOrder", so Attendee.AttendeeSortOrder.hasChanged() holds
            EventSetting.saveSettingValueForName("", "last_attendee_sort_method");
        }
        return status;
    }
}
