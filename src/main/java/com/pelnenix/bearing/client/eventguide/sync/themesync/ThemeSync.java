package com.pelnenix.bearing.client.eventguide.sync.themesync;

import com.pelnenix.bearing.client.eventguide.sync.downsync.HubSyncTask;

import java.util.concurrent.atomic.AtomicBoolean;

/** The event's settings: theme colours, features and options such as "attendeeOrder". */
public class ThemeSync extends HubSyncTask {

    public ThemeSync(AtomicBoolean killState) {
        super(killState, "settings");
    }
}
