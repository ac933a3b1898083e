/*
 * Routes content-provider calls either to an entity table of the event database, with the SQL left
 * to the base provider, or to day lists computed from schedule start times. query checks for the
 * list shape first. Every other call, and any non-list query, goes through useTableOf, which
 * checks the entity and stores its table in a per-thread slot. The base class reads that slot back
 * through getTableName. Static builders make the uris, and notifyListChanged sends change notices
 * for the selected event.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Serves the entity tables of the open event database: content://AUTHORITY/{eventOid}/{entity}, where
 * the entity is the table name with "-" for "_" (e.g. "group-restrictions"); and lists of the schedule:
 * content://AUTHORITY/{eventOid}/list/{name}, name one of schedule_dates and my-schedule-dates (the days,
 * queried with selectionArgs {first day, day after the last} as "yyyy-MM-dd"); the lists my-schedule and
 * invitations are only notified (notifyListChanged), not queried.
 */
public class EventContentProvider extends EventBasedContentProvider {

    public static final String AUTHORITY = "com.pelnenix.bearing.event.provider";
    /**
     * Only these tables can be reached through an entity uri; useTableOf rejects any other entity
     * segment.
     */
    private static final List<String> ENTITY_TABLES = Arrays.asList("group_restrictions", "user_groups", "beacon_triggers",
            "organizations", "locations", "assets", "notifications", "attendees",
            "banners", "feed_posts");

    /** The table of the call running on this thread (a provider call serves one entity). */
    private final ThreadLocal<String> table = new ThreadLocal<>();

    public static Uri.Builder buildEntityUri(String eventOid, String entityPath) {
        // A null or empty oid is rejected here, so the Event overload also throws for a null
        // event.
        if (TextUtils.isEmpty(eventOid)) {
            throw new IllegalArgumentException("an entity uri needs an event");
        }
        return getUri(AUTHORITY, eventOid, entityPath);
    }

    public static Uri.Builder buildEntityUri(Event event, String entityPath) {
        return buildEntityUri(event == null ? null : event.getOid(), entityPath);
    }

    /** A list of the event; without an event, a uri that no list answers. */
    public static Uri.Builder buildListUri(Event event, String listName) {
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY);
        // With no event the path has only two segments, so query does not take it as a list uri.
        if (event != null) {
            builder.appendPath(event.getOid());
        }
        return builder.appendPath("list").appendPath(listName);
    }

    public static Uri buildMyScheduleDatesUri(Event event) {
        return buildListUri(event, "my-schedule-dates").build();
    }

    /** Tells the observers of the selected event's list that it changed. */
    public static void notifyListChanged(String listName) {
        // Notifies only when an event is selected; otherwise the change is dropped.
        Event event = Event.getSelectedEvent();
        if (event != null) {
            ApplicationDelegate.getContext().getContentResolver().notifyChange(buildListUri(event, listName).build(), null);
        }
    }

    private Cursor queryList(Uri uri, String eventOid, String name, String[] range) {
        // A null database yields a null cursor rather than an exception.
        SQLiteDatabaseHolder db = getWritableDatabase(uri);
        if (db == null) {
            return null;
        }
        Cursor cursor;
        if ("schedule_dates".equals(name)) {
            cursor = days(db.rawQuery("SELECT start_datetime FROM activities", null), eventOid, range);
        } else if ("my-schedule-dates".equals(name)) {
            MatrixCursor starts = new MatrixCursor(new String[]{"start_datetime"});
            // Feeds the start times of the user's schedule items, formatted back to the shared
            // sync format, into the same day computation. Items without a start become null rows,
            // which days skips.
            for (ScheduleItem item : new MyScheduleHandler().getMySchedule(null)) {
                starts.addRow(new Object[]{item.getStartDatetime() == null ? null : SyncObject.dateFormat().format(item.getStartDatetime())});
            }
            cursor = days(starts, eventOid, range);
        } else {
            throw new IllegalArgumentException("unknown list uri " + uri);
        }
        // Ties the cursor to this uri, so a notifyChange on it, such as the one notifyListChanged
        // sends, reaches its observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * The days (in the event's zone) of the start times, as rows {_id, display_text "year month day weekday"}
     * (month 1-12, weekday 0 = Sunday); times before or after the range add a leading or trailing row.
     */
    private Cursor days(Cursor starts, String eventOid, String[] range) {
        // Reuses the selected event when its oid matches and otherwise looks the event up by oid.
        // When no event is found, the device's zone is used.
        Event event = eventOid.equals(Event.getSelectedEventOid()) ? Event.getSelectedEvent() : Event.findFirstByOid(Event.class, eventOid);
        TimeZone zone = event == null ? TimeZone.getDefault() : event.timeZone();
        SimpleDateFormat utc = SyncObject.dateFormat();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(zone);
        // A range applies only with exactly two args. Otherwise every day is listed and no before
        // or after row appears.
        boolean limited = range != null && range.length == 2;
        boolean before = false;
        boolean after = false;
        TreeSet<String> days = new TreeSet<>();
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "display_text"});
        try {
            while (starts.moveToNext()) {
                if (starts.getString(0) == null) {
                    continue;
                }
                // The T in the stored start is replaced by a space to fit the shared format. The
                // parsed instant is then written as a day in the event zone, so two starts on the
                // same local day give one key.
                String key = day.format(utc.parse(starts.getString(0).replace('T', ' ')));
                // Keys are compared as strings, which orders yyyy-MM-dd correctly. The range is
                // half-open, so a key equal to the second arg counts as after.
                if (limited && key.compareTo(range[0]) < 0) {
                    before = true;
                } else if (limited && key.compareTo(range[1]) >= 0) {
                    after = true;
                } else {
                    days.add(key);
                }
            }
            int id = 0;
            if (before) {
                rows.addRow(new Object[]{id++, getContext().getString(R.string.schedule_schedule_before_event)});
            }
            for (String key : days) {
                Calendar calendar = Calendar.getInstance(zone);
                calendar.setTime(day.parse(key));
                // Calendar months run 0-11 and DAY_OF_WEEK runs 1 (Sunday) to 7, hence the +1 and
                // -1. A Sunday in December prints month 12, weekday 0.
                rows.addRow(new Object[]{id++, String.format(Locale.getDefault(), "%d %02d %02d %d", calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.DAY_OF_WEEK) - 1)});
            }
            if (after) {
                rows.addRow(new Object[]{id, getContext().getString(R.string.schedule_schedule_after_event)});
            }
        } catch (ParseException e) {
            throw new IllegalStateException("bad start time in the schedule", e);
        } finally {
            // The source cursor is closed even when a start fails to parse.
            starts.close();
        }
        return rows;
    }

    private void useTableOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Path segments are {eventOid, entity}. With fewer than two segments the name is null and
        // fails the check below.
        String name = segments.size() > 1 ? segments.get(1).replace('-', '_') : null;
        if (!ENTITY_TABLES.contains(name)) {
            throw new IllegalArgumentException("unknown entity uri " + uri);
        }
        // Kept per thread, so concurrent provider calls each read their own table when the base
        // class calls getTableName. It must be set before every super call.
        table.set(name);
    }

    @Override
    public String getTableName() {
        return table.get();
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // Exactly three segments with list in the middle, {eventOid, list, name}. The
        // selectionArgs become the day range.
        if (segments.size() == 3 && "list".equals(segments.get(1))) {
            return queryList(uri, segments.get(0), segments.get(2), selectionArgs);
        }
        useTableOf(uri);
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        useTableOf(uri);
        return super.insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        useTableOf(uri);
        return super.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        useTableOf(uri);
        return super.update(uri, values, selection, selectionArgs);
    }
}
