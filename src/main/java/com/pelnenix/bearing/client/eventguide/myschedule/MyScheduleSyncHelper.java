package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends My Schedule changes to the hub (PUT v3/schedule_items/{oid}, v3/schedule_item_invitees/{oid}).
 * A change is first queued in the event database (schedule_sync_queue, the latest change per record), then
 * the queue is sent in order; what the hub could not be reached for stays queued for the next change.
 * The blocking calls are for worker threads.
 */
public final class MyScheduleSyncHelper {

    private static final String TAG = MyScheduleSyncHelper.class.getSimpleName();
    private static final String QUEUE = "schedule_sync_queue";

    private MyScheduleSyncHelper() {
    }

    /** @return whether the removal reached the hub (false: it stays queued) */
    public static boolean deleteFromSchedule(ScheduleItem item) {
        return send(item);
    }

    public static void addToSchedule(ScheduleItem item) {
        send(item);
    }

    /** Sends at once; the callback hears how it went, and a failed send is queued (a refused one is dropped when sent again). */
    public static void addToSchedule(final ScheduleItem item, final HttpClientResultCallback callback) {
        final String path = path(item);
        final JSONObject body = body(item);
        CompassHttpClient.getInstance().put(url(path), body, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                callback.didStartRequest();
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                callback.didFinishRequest(statusCode, headers, result);
            }

            @Override
            public void didFinishWithError(HubError error) {
                queue(path, body);
                callback.didFinishWithError(error);
            }
        });
    }

    public static void addToInvitees(ScheduleItemInvitee invitee) {
        send(invitee);
    }

    public static void updateScheduleItem(ScheduleItem item) {
        send(item);
    }

    /** @return whether the answer reached the hub (false: it stays queued) */
    public static boolean updateInvitee(ScheduleItemInvitee invitee) {
        return send(invitee);
    }

    private static String path(SyncObject record) {
        return "v3/" + record.getTableName() + "/" + record.getOid();
    }

    private static String url(String path) {
        return new CompassUriBuilder().appendEncodedPath(path).toString();
    }

    /** {"schedule_item" | "invitee": the row's columns and the user's ident}. */
    private static JSONObject body(SyncObject record) {
        try {
            JSONObject fields = new JSONObject();
            for (String column : record.getContentValues().keySet()) {
                if (!SyncObject.PK.equals(column)) {
                    fields.put(column, record.getContentValues().get(column));
                }
            }
            fields.put("owner_ident", User.getInstance().getIdent());
            return new JSONObject().put(record instanceof ScheduleItem ? "schedule_item" : "invitee", fields);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean send(SyncObject record) {
        String path = path(record);
        if (!queue(path, body(record))) {
            return false;
        }
        return flush(path);
    }

    private static synchronized boolean queue(String path, JSONObject body) {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        if (db == null) {
            return false;
        }
        ContentValues row = new ContentValues();
        row.put(SyncObject.OID, path);
        row.put("body", body.toString());
        db.delete(QUEUE, SyncObject.OID + " = ?", new String[]{path});
        db.insertWithOnConflict(QUEUE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    /** Sends the queue in order until the hub cannot be reached; true when the path is no longer queued. */
    private static synchronized boolean flush(String path) {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        Cursor queued = db.query(QUEUE, new String[]{SyncObject.OID, "body"}, null, null, null, null, SyncObject.PK);
        boolean sent = false;
        try {
            while (queued.moveToNext()) {
                String queuedPath = queued.getString(0);
                CompassHttpResult result = CompassHttpClient.getInstance().synchronousPut(url(queuedPath), new JSONObject(queued.getString(1)));
                if (isRetryable(result.getStatusCode())) {
                    break;
                }
                if (result.getError() != null) {
                    CCLogger.warn(TAG, "flush", "the hub refused " + queuedPath + ": " + result.getError());
                }
                db.delete(QUEUE, SyncObject.OID + " = ?", new String[]{queuedPath});
                sent |= queuedPath.equals(path);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            queued.close();
        }
        return sent;
    }

    /** Not reached (no status) or a server failure: worth sending again later. */
    private static boolean isRetryable(int statusCode) {
        return statusCode == 0 || statusCode >= 500;
    }
}
