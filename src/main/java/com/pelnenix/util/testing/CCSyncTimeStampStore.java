package com.pelnenix.util.testing;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

/** When each event's database was last downloaded anew (a big sync), kept in the app's preferences. */
public class CCSyncTimeStampStore {

    private static final CCSyncTimeStampStore INSTANCE = new CCSyncTimeStampStore();

    public static CCSyncTimeStampStore getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences preferences() {
        return ApplicationDelegate.getContext().getSharedPreferences("sync_time_stamps", Context.MODE_PRIVATE);
    }

    /** Stores now as the selected event's last big sync. */
    public void saveBigSyncTimeStamp() {
        preferences().edit().putLong("big_sync_" + Event.getSelectedEventOid(), System.currentTimeMillis()).apply();
    }
}
