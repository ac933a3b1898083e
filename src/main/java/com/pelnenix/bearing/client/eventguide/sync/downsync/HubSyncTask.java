package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Messenger;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the down-sync tasks: for each of its tables it asks the hub for the records changed since the
 * task's last sync (GET v3/sync/&lt;table&gt;?since=&lt;hub time&gt;&amp;&lt;filters&gt;, answer {"records", "now"}),
 * writes them into the table of that name (by oid; "_deleted" records are removed), then reports the changed
 * tables and its completion. Runs only while an event database is open; the last sync time is kept in the
 * event's settings, so a freshly downloaded database fetches everything again.
 */
public abstract class HubSyncTask implements ISyncTask {

    private static final String TAG = HubSyncTask.class.getSimpleName();
    private final String[] tables;

    /** killState is DownsyncManager's caller's flag, which nothing sets; a stop clears the queue of tasks instead. */
    protected HubSyncTask(AtomicBoolean killState, String... tables) {
        this.tables = tables;
    }

    /** The fields the hub's records must match, or null to skip this run (e.g. nobody is signed in). */
    protected Map<String, String> filters(String eventOid) {
        return Collections.singletonMap("event_oid", eventOid);
    }

    /** The database the tables are in (the open event's). */
    protected SQLiteDatabaseHolder database() {
        return StorageManager.getInstance().getWritableDatabase();
    }

    protected long getLastSyncTime() {
        return longSetting("sync_time_" + getClass().getSimpleName());
    }

    /** The event setting as a number; 0 when it is missing or no number. */
    protected static long longSetting(String name) {
        try {
            return Long.parseLong(EventSetting.settingValueForName(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected void setLastSyncTime(long hubTime) {
        EventSetting.saveSettingValueForName(String.valueOf(hubTime), "sync_time_" + getClass().getSimpleName());
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        ArrayList<String> changed = new ArrayList<>();
        String eventOid = StorageManager.getEventDatabaseOid();
        int status = eventOid == null ? SyncTaskHelper.STATUS_OK : syncTables(eventOid, replyTo, changed);
        if (!changed.isEmpty()) {
            SyncTaskHelper.sendTablesChanged(changed);
        }
        SyncTaskHelper.sendDoneMessage(this, replyTo, status);
    }

    /** Fetches and writes the task's tables, adding the changed ones; returns the status. */
    protected int syncTables(String eventOid, Messenger replyTo, List<String> changed) throws InterruptedException {
        Map<String, String> filters = filters(eventOid);
        SQLiteDatabaseHolder db = database();
        if (filters == null || db == null) {
            return SyncTaskHelper.STATUS_OK;
        }
        long since = getLastSyncTime();
        long hubTime = since;
        try {
            for (String table : tables) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException(getClass().getSimpleName() + " stopped");
                }
                CompassUriBuilder uri = new CompassUriBuilder().appendEncodedPath("v3/sync/" + table)
                        .appendQueryParameter("since", String.valueOf(since));
                for (Map.Entry<String, String> filter : filters.entrySet()) {
                    uri.appendQueryParameter(filter.getKey(), filter.getValue());
                }
                JSONObject reply = get(uri);
                if (reply == null) {
                    return SyncTaskHelper.STATUS_ERROR;
                }
                if (write(db, table, reply.optJSONArray("records"))) {
                    changed.add(table);
                }
                hubTime = Math.max(hubTime, reply.optLong("now", hubTime));
            }
        } catch (JSONException | SQLException e) {
            CCLogger.error(TAG, "syncTables", getClass().getSimpleName() + ": records not written", e);
            return SyncTaskHelper.STATUS_ERROR;
        }
        setLastSyncTime(hubTime);
        return SyncTaskHelper.STATUS_OK;
    }

    /** The hub's JSON object answer, or null on an error. */
    protected static JSONObject get(CompassUriBuilder uri) {
        return json(uri, CompassHttpClient.getInstance().synchronousRequest("GET", uri.toString(), null));
    }

    protected static JSONObject json(CompassUriBuilder uri, CompassHttpResult result) {
        JSONObject json = result.getJSONObject();
        if (json == null) {
            CCLogger.warn(TAG, "get", uri + " -> " + result.getStatusCode());
        }
        return json;
    }

    private static boolean write(SQLiteDatabaseHolder db, String table, JSONArray records) throws JSONException {
        if (records == null || records.length() == 0) {
            return false;
        }
        Set<String> columns = new HashSet<>();
        Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (info.moveToNext()) {
                columns.add(info.getString(info.getColumnIndexOrThrow("name")));
            }
        } finally {
            info.close();
        }
        columns.remove("pk");
        db.beginTransaction();
        try {
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                String[] oid = {record.getString("oid")};
                if (record.optBoolean("_deleted")) {
                    db.delete(table, "oid = ?", oid);
                    continue;
                }
                ContentValues values = new ContentValues();
                for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = record.get(key);
                    if (!columns.contains(key)) {
                        continue;
                    } else if (value == JSONObject.NULL) {
                        values.putNull(key);
                    } else if (value instanceof Boolean) {
                        values.put(key, (Boolean) value ? 1 : 0);
                    } else {
                        values.put(key, String.valueOf(value));
                    }
                }
                if (db.update(table, values, "oid = ?", oid) == 0) {
                    db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }
}
