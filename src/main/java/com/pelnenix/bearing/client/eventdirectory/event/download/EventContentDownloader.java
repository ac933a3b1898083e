/*
 * Fetches an event's content with one blocking GET and returns a HubError when the request fails,
 * the body holds no "tables" object, or the schema migration does not return SUCCESS. Only after
 * those checks is the event's database opened. All rows are then written in a single transaction,
 * and the event is saved as downloaded only once that transaction has ended without an exception.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.ContentValues;
import android.net.Uri;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Set;

/**
 * Downloads an event's content (GET v3/events/&lt;oid&gt;/download[?secret=], {"tables": {table: [rows]}})
 * into its database and marks the event downloaded. Blocking: call it off the main thread.
 */
public final class EventContentDownloader {

    private EventContentDownloader() {
    }

    /** Null when the event is downloaded, else why not. */
    public static HubError download(Event event) {
        // The oid is encoded as a single path segment, so characters such as "/" in it cannot add
        // path levels.
        CompassUriBuilder uri = new CompassUriBuilder().appendEncodedPath("v3/events")
                .appendEncodedPath(Uri.encode(event.getOid())).appendEncodedPath("download");
        // A secret is sent only when one is stored; public events go without one.
        if (!TextUtils.isEmpty(event.getEventSecret())) {
            uri.appendQueryParameter("secret", event.getEventSecret());
        }
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(uri.toString());
        if (result.getError() != null) {
            return result.getError();
        }
        // A body that is not a JSON object, and one without "tables", both end in the same error.
        JSONObject tables = result.getJSONObject() != null ? result.getJSONObject().optJSONObject("tables") : null;
        if (tables == null) {
            return new HubError(HubError.HubErrorCode.UNKNOWN, "the download holds no tables");
        }
        // Migrating first brings the database to the current schema, so the columns read below are
        // the ones the app expects.
        EventDatabaseMigrationUtility.MigrationStatus status = EventDatabaseMigrationUtility.migrate(event.getOid());
        if (status != EventDatabaseMigrationUtility.MigrationStatus.SUCCESS) {
            return new HubError(HubError.HubErrorCode.UNKNOWN, "event database: " + status);
        }
        SQLiteDatabaseHolder db = StorageManager.getInstance().openEventDatabase(event.getOid());
        // If any insert throws, endTransaction runs without setTransactionSuccessful and the
        // writes are rolled back. The exception then leaves the method before the event is marked
        // downloaded.
        db.beginTransaction();
        try {
            for (Iterator<String> names = tables.keys(); names.hasNext(); ) {
                String table = names.next();
                // Only the table's own columns are copied, so JSON keys that match no column are
                // dropped.
                Set<String> columns = EventDatabaseMigrationUtility.columnsOf(db, table);
                JSONArray rows = tables.optJSONArray(table);
                // Rows are skipped when the table has no columns or the JSON value for the table
                // is not an array.
                for (int i = 0; !columns.isEmpty() && rows != null && i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    ContentValues values = new ContentValues();
                    for (String column : columns) {
                        // A missing or JSON-null value is left out of the row, so the column takes
                        // its default. A non-object row inserts an empty set of values.
                        if (row != null && row.has(column) && !row.isNull(column)) {
                            Object value = row.opt(column);
                            // Booleans are stored as "1" or "0", for example {"is_private": true}
                            // gives is_private "1"; every other value is stored as its string
                            // form.
                            values.put(column, value instanceof Boolean ? ((Boolean) value ? "1" : "0") : row.optString(column));
                        }
                    }
                    // CONFLICT_REPLACE lets a row that collides with a stored one replace it, so
                    // downloading again overwrites the old rows.
                    db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        event.setDownloaded(true);
        event.save();
        return null;
    }
}
