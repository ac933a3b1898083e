package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.QueuedShareItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends My Schedule changes to the hub (PUT v3/schedule_items/{oid}, v3/schedule_item_invitees/{oid}).
 * A change that cannot be sent now (offline, server error) goes to the up-sync queue, which tries it again
 * every minute; one the hub refuses (4xx) is dropped. The blocking calls are for worker threads.
 */
public final class MyScheduleSyncHelper {

    private MyScheduleSyncHelper() {
    }

    /** @return whether the removal reached the hub (false: it is queued for up-sync) */
    public static boolean deleteFromSchedule(ScheduleItem item) {
        return send(item);
    }

    public static void addToSchedule(ScheduleItem item) {
        send(item);
    }

    /**
     * Sends in the background. The callback hears, on the main thread, didFinishRequest with the hub's status
     * when the hub took (2xx) or refused (4xx) it, or didFinishWithError when it was queued for up-sync.
     */
    public static void addToSchedule(final ScheduleItem item, final HttpClientResultCallback callback) {
        final QueuedShareItem change = change(item);
        callback.didStartRequest();
        new AsyncTask<Void, Void, Boolean>() {
            private CompassHttpResult answer;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean done = change.send();
                answer = change.getResult();
                if (!done) {
                    SynchronizationClient.getInstance().enqueueUpsyncItem(change);
                }
                return done;
            }

            @Override
            protected void onPostExecute(Boolean done) {
                if (done) {
                    callback.didFinishRequest(answer.getStatusCode(), answer.getHeaders(), answer.getResult() == null ? null : answer.getResult().getObject());
                } else {
                    callback.didFinishWithError(answer.getError());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void addToInvitees(ScheduleItemInvitee invitee) {
        send(invitee);
    }

    public static void updateScheduleItem(ScheduleItem item) {
        send(item);
    }

    /** @return whether the answer reached the hub (false: it is queued for up-sync) */
    public static boolean updateInvitee(ScheduleItemInvitee invitee) {
        return send(invitee);
    }

    /** PUT v3/{table}/{oid} {"schedule_item" | "invitee": the row's columns and the user's ident}. */
    private static QueuedShareItem change(SyncObject record) {
        try {
            JSONObject fields = new JSONObject();
            for (String column : record.getContentValues().keySet()) {
                if (!SyncObject.PK.equals(column)) {
                    fields.put(column, record.getContentValues().get(column));
                }
            }
            fields.put("owner_ident", User.getInstance().getIdent());
            JSONObject body = new JSONObject().put(record instanceof ScheduleItem ? "schedule_item" : "invitee", fields);
            return new QueuedShareItem("PUT", "v3/" + record.getTableName() + "/" + record.getOid(), body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends now (blocking); queues for up-sync what cannot be sent now. @return whether the hub took or refused it */
    private static boolean send(SyncObject record) {
        QueuedShareItem change = change(record);
        if (change.send()) {
            return true;
        }
        SynchronizationClient.getInstance().enqueueUpsyncItem(change);
        return false;
    }
}
