package com.pelnenix.bearing.client.eventguide.sync;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncClientThread;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.net.queue.QueuedShareItem;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Central class where all synchronization operations are initiated: download and upload.
 * <p>
 * Creating a fresh install of the mobile guide and loading any event will trigger a big downsync on first login.
 * During that big downsync no other sync operations take place (currently no user upsync, no polling, etc). When
 * big downsync is done, the client also looks for new attendees in the skipped contacts list (if the corresponding
 * attendee entries exist, the contact entry gets a reference to the attendee oid). Then a regular downsync really starts
 * and every 60 seconds it polls the web service to check for new updates.
 * <p>
 * To start the synchronization service, the client has to use: startSync(startDelay)
 * <p>
 * To stop the synchronization service (all pending download/upload operations get cancelled) the client has to use:
 * stopSync()
 * <p>
 * DownSync and UpSync each have its dedicated thread.
 */
public class SynchronizationClient implements Observer {

    private static final String TAG = SynchronizationClient.class.getSimpleName();
    protected final SyncHandler syncHandler = new SyncHandler();
    private static SynchronizationClient instance = new SynchronizationClient();
    private DownsyncManager downsyncManager;
    private UpSyncClientThread _upSyncThread;
    private boolean isBigSyncing = false;

    protected SynchronizationClient() {
        // Registers for sync state changes from syncHandler, which arrive in update(). The
        // syncHandler field initializer runs before this body.
        syncHandler.getObservable().addObserver(this);
    }

    public static synchronized SynchronizationClient getInstance() {
        return instance;
    }

    public SyncHandler getSyncHandler() {
        return syncHandler;
    }

    @Deprecated
    public void enqueueUpsyncItem(QueuedShareItem queuedShareItem) {
        getUpSyncThread().getUpSyncCache().enqueue(queuedShareItem);
    }

    DownsyncManager getDownsyncManager() {
        if (downsyncManager == null) {
            // Created on first use with its own kill flag.
            downsyncManager = new DownsyncManager(new AtomicBoolean());
        }
        return downsyncManager;
    }

    void startDownSyncThread(long delay) {
        // syncHandler must be set before sync() so task progress and completion reach it.
        getDownsyncManager().setSyncHandler(syncHandler);
        getDownsyncManager().start().sync();
    }

    void stopDownSyncThread() {
        getDownsyncManager().stop();
    }

    synchronized UpSyncClientThread getUpSyncThread() {
        if (_upSyncThread == null) {
            _upSyncThread = new UpSyncClientThread();
        }

        return _upSyncThread;
    }

    public void startUpSyncThread(long startDelay) {
        UpSyncClientThread upSyncThread = getUpSyncThread();
        if (upSyncThread.isSyncing()) return;

        // A running thread is left as it is. stopUpSyncThread drops the reference so that a new
        // thread is made next time.
        if (!upSyncThread.isAlive()) upSyncThread.start();
    }

    void stopUpSyncThread() {
        if (_upSyncThread == null) return;

        if (_upSyncThread.isAlive()) {
            _upSyncThread.interrupt();
        }
        // The reference is dropped even if the interrupt has not stopped the thread yet, so the
        // next getUpSyncThread builds a new one; a Thread cannot be started twice.
        _upSyncThread = null;
    }

    public synchronized void stopSync() {
        stopDownSyncThread();
        stopUpSyncThread();
        Message msg = Message.obtain();
        // Sent with what 0 and obj 0 after both threads have been stopped.
        msg.obj = 0;
        syncHandler.sendMessage(msg);
    }

    public synchronized void startSync(long startDelay) {
        startDownSyncThread(startDelay);
        startUpSyncThread(startDelay);
    }

    /**
     * Refreshes the database.
     */
    public void forceRedownloadDatabase(String bigSyncUrl) {
        getDownsyncManager().forceRedownloadEventDatabase(bigSyncUrl);
        // update() clears this flag on state 4 or 5.
        isBigSyncing = true;
    }

    public boolean isBigSyncing() {
        return isBigSyncing;
    }

    @Override
    public void update(Observable observable, Object arg) {
        SyncObservable syncObservable = (SyncObservable) observable;
        if (syncObservable == null) {
            return;
        }

        switch (syncObservable.getSyncState()) {
            // State 2: a big sync begins, so regular down and up sync are stopped while it runs.
            case 2:
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.synchronizationClient.started"));
                stopSync();
                isBigSyncing = true;
                break;
            case 4:
            // States 4 (success) and 5 (failure) both restart regular sync with no delay; only the
            // broadcast action differs.
            case 5:
                startSync(0);
                isBigSyncing = false;

                String downloadResultAction = syncObservable.getSyncState() == 4 ? "com.pelnenix.synchronizationClient.success" : "com.pelnenix.synchronizationClient.failed";
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent(downloadResultAction));
                break;
            case 1:
                notifyTablesChanged(syncObservable);
                break;
        }
    }

    private void notifyTablesChanged(final SyncObservable syncObservable) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ArrayList<String> tableNames = syncObservable == null ? null : syncObservable.getTables();
                // Reminders are refreshed only when activities or schedule_items changed, and only
                // for the selected event.
                if (tableNames != null
                        && (tableNames.contains("activities") || tableNames.contains("schedule_items"))) {
                    Event event = Event.getSelectedEvent();
                    //schedule items or activities have probably changed, reminders for this event 
                    // may have to be updated.
                    if (event != null) {
                        Reminder.updateAllReminders(event.getOid());
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
