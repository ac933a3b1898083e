/*
 * Test fixtures that build a schedule scenario through StorageManager: openEvent opens event E1's
 * database, adds user u1 to the app database and selects an event built from JSON. row and session
 * then write into the opened event's database, so openEvent has to run first.
 */
package com.pelnenix.bearing;

import android.content.ContentValues;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.json.JSONObject;

/** An open, selected event (UTC, 2030-05-01 to 05-03) with a signed-in user "u1", and rows for its database. */
public final class ScheduleTestData {

    private ScheduleTestData() {
    }

    public static Event openEvent() throws Exception {
        // The event database is opened first, so that later row and session calls have a database
        // to write into.
        StorageManager.getInstance().openEventDatabase("E1");
        ContentValues user = new ContentValues();
        user.put("oid", "u1");
        user.put("ident", "u1");
        StorageManager.getInstance().getAppDatabase().insert("users", null, user);
        Event event = Event.fromJSON(new JSONObject().put("oid", "E1").put("time_zone", "UTC").put("start_date", "2030-05-01")
                .put("end_date", "2030-05-03").put("session_scheduling_enabled", true).put("checkin_enabled", true));
        Event.setSelectedEvent(event);
        return event;
    }

    /** Inserts a row into the open event's table: column, value, column, value ... */
    public static void row(String table, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Arguments are read two at a time, so row("t", "a", "1", "b", "2") stores a=1 and b=2. An
        // odd-length list makes index i + 1 run past the end and throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        StorageManager.getInstance().getWritableDatabase().insert(table, null, values);
    }

    public static void session(String oid, String name, String track, String start, String end) {
        // The location is derived from the oid, so session oid S1 gets location_name "Hall S1".
        row("activities", "oid", oid, "name", name, "track", track, "start_datetime", start, "end_datetime", end, "location_name", "Hall " + oid);
    }
}
