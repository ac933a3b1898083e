/*
 * Builds and sends the Messages by which down-sync tasks report their progress. Done and big-sync
 * messages go to the task's replyTo Messenger and are dropped when it is null. Tables-changed goes
 * to SynchronizationClient's SyncHandler, which turns a what 1 carrying a list into SyncObservable
 * state 1. It also sends a content-provider change notification for each table.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.SyncHandler;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;

/** The messages a down-sync task sends. */
public final class SyncTaskHelper {

    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 3;
    private static final String TAG = SyncTaskHelper.class.getSimpleName();

    private SyncTaskHelper() {
    }

    /** what 0, obj the task's simple class name, arg1 the status (3 = error). */
    public static void sendDoneMessage(ISyncTask task, Messenger replyTo, int status) {
        // The Message has no target here, because Messenger.send delivers it to the Messenger's
        // own handler.
        Message msg = Message.obtain(null, 0, task.getClass().getSimpleName());
        msg.arg1 = status;
        send(replyTo, msg);
    }

    /** what 1 with "big_sync_url": the event database must be downloaded anew from that URL. */
    public static void sendBigSyncMessage(Messenger replyTo, String bigSyncUrl) {
        Message msg = Message.obtain(null, 1);
        Bundle data = new Bundle();
        data.putString("big_sync_url", bigSyncUrl);
        msg.setData(data);
        send(replyTo, msg);
    }

    /** Tells the sync client (state 1) and the event's content observers which tables changed. */
    public static void sendTablesChanged(ArrayList<String> tables) {
        SyncHandler handler = SynchronizationClient.getInstance().getSyncHandler();
        // obj is the list itself: SyncHandler acts on a what 1 only when obj is an ArrayList, and
        // a plain what 1 is treated as progress.
        handler.sendMessage(Message.obtain(handler, 1, tables));
        String eventOid = StorageManager.getEventDatabaseOid();
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        // With no event database open, no URI can be built without the event oid, so no table is
        // notified; the SyncHandler message above is still sent.
        for (String table : eventOid == null ? new ArrayList<String>() : tables) {
            // Table names use underscores and the URIs use hyphens, e.g. sponsorship_levels
            // becomes sponsorship-levels.
            resolver.notifyChange(EventContentProvider.buildEntityUri(eventOid, table.replace('_', '-')).build(), null);
        }
    }

    private static void send(Messenger replyTo, Message msg) {
        if (replyTo == null) {
            return;
        }
        try {
            replyTo.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "send", "cannot report to the sync manager", e);
        }
    }
}
