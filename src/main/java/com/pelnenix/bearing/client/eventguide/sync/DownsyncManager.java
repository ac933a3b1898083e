package com.pelnenix.bearing.client.eventguide.sync;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadResponse;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.attendees.SortIndexUpdateTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.PollingSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventSync;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserGroup;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.testing.CCSyncTimeStampStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p/>
 * All Downsync work is coordinated between this thread and a set of background threads for each sync task.
 */
public class DownsyncManager {
    private static final String TAG = DownsyncManager.class.getSimpleName();
    private final AtomicBoolean killThread = new AtomicBoolean();
    /**
     * Simple class names of the tasks sent to the downsync thread that have not yet reported back.
     * sync() starts nothing while this set is non-empty. The capacity of 9 matches the nine tasks
     * registered in the constructor. Synchronized, as the downsync thread reads its size.
     */
    private final Set pendingTasks = Collections.synchronizedSet(new HashSet(9));
    private Runnable syncStartRunnable;
    private SparseArray<ISyncTask> tasks;
    private SyncHandlerThread downsyncThread;
    private SyncHandler syncHandler;
    /**
     * Data from a kill request (what 1). When set, the last task completion starts a big sync
     * instead of finishing the regular sync.
     */
    private Bundle bigSyncBundle;
    boolean eventDownloadServiceBound;
    /**
     * Released once by onServiceConnected. A CountDownLatch cannot be reset, so
     * unbindBigSyncService replaces it before the next bind.
     */
    private CountDownLatch eventDownloadServiceCountDownLatch = new CountDownLatch(1);
    private Messenger bigSyncMessenger;

    /**
     * Every message sent here must carry a String or null in obj, because obj is cast to String
     * before the switch. what 0 means a task finished (obj is its class name), 1 means kill and
     * switch to a big sync, 2 sets whether 0 and 1 are handled.
     */
    private final Handler downsyncMgrHandler = new Handler(new Handler.Callback() {
        // stop() clears this so completions from tasks still running after a stop are ignored.
        // sync() sets it again.
        boolean shouldHandleMessage = true;

        @Override
        public boolean handleMessage(Message msg) {
            int what = msg.what;
            String value = (String) msg.obj;
            switch (what) {
                case 0:
                    if (!shouldHandleMessage) {
                        return false;
                    }
                    pendingTasks.remove(value);
                    // Only the completion of the last pending task goes on to finish the sync or
                    // start the big sync.
                    if (pendingTasks.size() > 0) return true;

                    // A kill request arrived during this sync, so hand over to the big sync. The
                    // regular finish and its one-minute rescheduling are skipped.
                    if (bigSyncBundle != null) {
                        startBigSync();
                        return false;
                    }
                    if (Attendee.AttendeeSortOrder.hasChanged()) {
                        // Need to check for attendee sort order changes and update sort index here before we call finishSync()
                        new SortIndexUpdateTask(Attendee.AttendeeSortOrder.get()) {
                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // Setting the last download attendee sort order here since this is considered synced
                                String lastSavedAttendeeOrder = EventSetting.settingValueForName("attendeeOrder");
                                EventSetting.saveSettingValueForName(lastSavedAttendeeOrder, "last_attendee_sort_method");
                                finishSync();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else {
                        finishSync();
                    }
                    break;
                case 2:
                    // Remove all extra events that get added while we are trying to stop the downsync thread
                    shouldHandleMessage = !value.equalsIgnoreCase(Boolean.toString(false));
                    break;
                case 1:
                    if (!shouldHandleMessage) { return false;}
                    killThread.set(true);
                    // The bundle is read only after the remaining tasks have all reported
                    // completion with what 0.
                    bigSyncBundle = msg.getData();
                    break;
            }
            return true;
        }
    });

    /**
     * Passed as replyTo with every task, so task completions come back to downsyncMgrHandler.
     */
    Messenger messenger = new Messenger(downsyncMgrHandler);

    Messenger eventDownloadServiceMessenger = null;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            eventDownloadServiceBound = true;
            eventDownloadServiceMessenger = new Messenger(service);

            // Even if this registration fails, the latch is still released below, so the big sync
            // thread does not wait out its full timeout.
            try {
                // what 1 registers bigSyncMessenger with the service so download status comes back
                // to it. unbindBigSyncService sends what 2 with the same replyTo.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = bigSyncMessenger;
                eventDownloadServiceMessenger.send(msg);
            } catch (RemoteException e) {
                // failing remote connection will force us to fail big sync
            }

            // notify the waiting (on a background thread) start big sync method
            eventDownloadServiceCountDownLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            eventDownloadServiceMessenger = null;
            eventDownloadServiceBound = false;
        }
    };

    public DownsyncManager(final AtomicBoolean killState) {
        // Receives status from EventDownloadService. Only what 2 carrying an EventDownloadResponse
        // is acted on, and nothing happens before setSyncHandler has been called.
        bigSyncMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        if (syncHandler == null) {
                            return;
                        }
                        if (msg.obj instanceof EventDownloadResponse) {
                            final EventDownloadResponse downloadStatus = (EventDownloadResponse) msg.obj;
                            Message message = downloadStatus.getMessage();
                            if (message == null) {
                                return;
                            }
                            // The inner message is forwarded to syncHandler first, whatever its
                            // code. Only codes 0 (success) and 5 (failure) end the big sync here.
                            syncHandler.sendMessage(message);

                            // If this has failed, we'll fall through and this will be handled the same way.
                            if (message.what == EventDownloadResponse.SUCCEEDED || message.what == EventDownloadResponse.FAILED) {
                                // if the big sync worked, check to see if we have any usergroups
                                // if no usergroups come back during down sync, we'll use user oids assigned to the user in web
                                if (message.what == EventDownloadResponse.SUCCEEDED) {
                                    new AsyncTask<Void,Void,Void>() {
                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            if (AuthenticationHelper.isAuthenticated() && UserGroup.getGroupOidsCountFromDb() == 0) {
                                                // Fill the table with the user's group oids when no group oids were returned
                                                UserGroup.updateUserGroupOids(User.getInstance().getUserGroupOids());
                                            }

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            // onPostExecute runs on the main thread after the
                                            // group oids have been written, so the toast and the
                                            // finish come last.
                                            if (downloadStatus.isUserInitiated()) {
                                                Toast.makeText(ApplicationDelegate.getContext(),
                                                        R.string.force_redownload_database_succeed,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                            notifyContentResolverForBigSync();
                                            finishSync(true, true);
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    // A failed big sync finishes 100 ms later through
                                    // syncHandler's queue, after the failure message forwarded
                                    // above.
                                    syncHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finishSync(true, false);
                                        }
                                    }, TimeUnit.MILLISECONDS.toMillis(100));
                                }

                                // Unbinding happens right away, before either finish above has
                                // run; neither finish uses the service connection.
                                unbindBigSyncService();
                            }
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        });
        // Copies the state once. The tasks share killState itself, while this class sets
        // killThread on its own.
        killThread.getAndSet(killState.get());
        tasks = new SparseArray<ISyncTask>();
        // Keys are the what codes used by sendTask and the downsync thread. Every id that is sent
        // must be registered here, or sendTask throws on tasks.get(id).getClass().
        tasks.put(5, new DatabaseSync());
        tasks.put(0, new ThemeSync(killState));
        tasks.put(1, new UserSync(killState));
        tasks.put(2, new AttendeeSync(killState));
        tasks.put(3, new ContactSync(null, killState));
        tasks.put(4, new UserAggregateSync(killState));
        tasks.put(6, new EventSync(killState));
        tasks.put(7, new NotificationSync(killState));
        tasks.put(8, new PollingSync(killState));
    }

    public boolean isSyncing() {
        return pendingTasks.size() > 0;
    }

    public void setSyncHandler(SyncHandler syncHandler) {
        this.syncHandler = syncHandler;
    }

    protected SyncHandlerThread getDownSyncThread() {
        if (downsyncThread == null) {
            // Created lazily and rebuilt after stop() clears the field, because a thread that has
            // quit cannot be started again.
            downsyncThread = new SyncHandlerThread("DownSyncThread") {
                @Override
                protected void handleMessage(Message msg) {
                    int syncTaskId = msg.what;
                    Messenger replyMessenger = msg.replyTo;
                    // Ids with no registered task are skipped.
                    ISyncTask syncTask = tasks.get(syncTaskId);
                    if (syncTask != null) {
                        try {
                            // Runs on the downsync thread. Only InterruptedException and
                            // IllegalStateException are reported back with code 3; other
                            // exceptions propagate.
                            syncTask.sync(replyMessenger);
                        } catch (InterruptedException | IllegalStateException e) {
                            // Send Error Message to the replyMessenger
                            SyncTaskHelper.sendDoneMessage(syncTask, replyMessenger, SyncTaskHelper.STATUS_ERROR);
                        }
                    }
                    // Reports progress (what 1) to syncHandler after each task while others are
                    // still pending.
                    if (pendingTasks.size() > 0) {
                        DownsyncManager.this.sendMessage(1);
                    }
                }
            };
        }
        return downsyncThread;
    }

    public DownsyncManager start() {
        // Starts the thread only once; later calls return the same manager.
        if (!getDownSyncThread().isAlive()) getDownSyncThread().start();

        return this;
    }

    /**
     * Queue all Synchronization tasks in the DownSyncThread
     */
    public void sync() {
        // start() must have been called first, otherwise nothing is queued.
        if (!getDownSyncThread().isAlive()) {
            CCLogger.warn(TAG, "sync: ", "called to sync but thread is not alive.  was it started?");
            return;
        }

        if (!isSyncing()) {
            //send to the front of the queue: the SyncHandler is not processing messages while we are waiting for this
            //to be processed. The bunch of messages for starting the syncs have to be sent right after this
            //one without allowing any preexisting message to be processed, like a stopSync, which could
            //come from a non-user action (logout, errors).
            downsyncMgrHandler.sendMessageAtFrontOfQueue(getMessageForHandleMessageState(true));
            // DatabaseSync (5) is queued first and the rest follow in this fixed order. Each id
            // must be a key in tasks.
            sendTask(5,
                    0,
                    1,
                    2,
                    3,
                    4,
                    6,
                    7,
                    8);
        }
        else {
            CCLogger.warn(TAG, "sync: ", "already syncing. Current sync tasks: " + pendingTasks.toString());
        }
    }

    private void finishSync() {
        finishSync(false, true);
    }

    /**
     * A big sync finish skips the rescheduling. A failed finish skips the counters and the
     * broadcast. syncHandler gets what 0 in every case.
     */
    private void finishSync(boolean isBigSync, boolean successResult) {
        if (isBigSync && successResult) {
            AnalyticsEngine.incrementBigSyncCount();
            // Update last sync time to system time right away after finishing sync.
            CCSyncTimeStampStore.getInstance().saveBigSyncTimeStamp();
        }
        else if (successResult) {
            AnalyticsEngine.incrementDownSyncCount();
        }

        // Only broadcast the finished downsync when the sync succeeded.
        if (successResult) {
            Intent intent = new Intent("com.pelnenix.downsync.finished");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
        sendMessage(0);

        if (!isBigSync) {
            // Clearing every callback and message first leaves exactly one pending start, and the
            // next regular sync begins 60 000 ms later.
            downsyncMgrHandler.removeCallbacksAndMessages(null);
            downsyncMgrHandler.postDelayed(getSyncStartRunnable(), DateUtils.MINUTE_IN_MILLIS);
        }

    }

    /**
     * true re-enables handling of what 0 and 1 in downsyncMgrHandler; false disables it (see what
     * 2).
     */
    private Message getMessageForHandleMessageState(boolean enable) {
        Message stateMessage = Message.obtain();
        stateMessage.what = 2;
        stateMessage.obj = Boolean.toString(enable);
        return stateMessage;
    }

    public void stop() {
        // disable handling messages to downsynMgrHandler
        downsyncMgrHandler.sendMessageAtFrontOfQueue(getMessageForHandleMessageState(false));
        // remove all pending task-complete messages
        downsyncMgrHandler.removeMessages(0, null);
        // remove sync start runnable
        downsyncMgrHandler.removeCallbacks(syncStartRunnable);
        // remove all the sync requests messages from the sync thread handler
        Handler backgroundHandler = getDownSyncThread().getHandler();
        if (backgroundHandler != null) backgroundHandler.removeCallbacksAndMessages(null);
        pendingTasks.clear();
        boolean quitSafely = getDownSyncThread().quitSafely();
        if (!quitSafely) {
            CCLogger.warn(TAG, "stop: ", "thread asked to quit but returned false.  was it running?");
        }
        // syncHandler is told what 0, as after a finished sync. The thread reference is dropped so
        // the next start() builds a new thread.
        sendMessage(0);
        downsyncThread = null;
        PollingSync.resetLastSyncTime();
    }

    void bindBigSyncService() {
        Intent startServiceIntent = new Intent(ApplicationDelegate.getContext(), EventDownloadService.class);
        ApplicationDelegate.getContext().bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    void unbindBigSyncService() {
        if (eventDownloadServiceBound) {
            if (eventDownloadServiceMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = bigSyncMessenger;
                    eventDownloadServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    // This service crash should not affect subsequent manipulation of the data
                }
            }
            ApplicationDelegate.getContext().unbindService(serviceConnection);
            // Fresh latch so the next big sync waits for a new connection instead of passing
            // through at once.
            eventDownloadServiceCountDownLatch = new CountDownLatch(1);
            eventDownloadServiceBound = false;
        }
    }

    private void startBigSync() {
        startBigSync(bigSyncBundle, false);
        // Cleared so a later completion finishes normally instead of starting another big sync.
        bigSyncBundle = null;
    }

    private void startBigSync(final Bundle bigSyncBundle, final boolean userInitiated) {
        // Binding starts first; its onServiceConnected releases the latch awaited below.
        bindBigSyncService();

        // Reset this every time a big sync starts
        killThread.set(false);

        final String bigSyncUrl = bigSyncBundle.getString("big_sync_url");

        // Service connection callbacks are delivered on the main thread, so the wait runs on its
        // own thread; awaiting on the main thread would block until the timeout.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // waiting for binding
                    boolean didDownloadAwait = eventDownloadServiceCountDownLatch.await(8000L, TimeUnit.MILLISECONDS);
                    if (!didDownloadAwait) {
                        sendBigsyncFailedMessage();
                        return;
                    }

                    EventDownloadRequest.Builder request = new EventDownloadRequest.Builder();
                    request.
                            databaseUrl(bigSyncUrl).
                            taskType(4).
                            isUserInitiated(userInitiated).
                            eventOid(Event.getSelectedEventOid());

                    // Binding is successful, let's delegate the operation
                    Message msg = Message.obtain(null, 4, request.build());
                    // what 4 starts the download; its status arrives later at bigSyncMessenger.
                    eventDownloadServiceMessenger.send(msg);
                } catch (InterruptedException | RemoteException e) {
                    sendBigsyncFailedMessage();
                }
            }
        });
        thread.start();
    }

    private void sendBigsyncFailedMessage() {
        // Goes straight to syncHandler, followed by the finish and unbinding that bigSyncMessenger
        // runs for a failure from the service.
        syncHandler.sendMessage(Message.obtain(null, 5, Integer.valueOf(5)));
        syncHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishSync(true, false);
                unbindBigSyncService();
            }
        }, TimeUnit.MILLISECONDS.toMillis(100));
    }

    protected void forceRedownloadEventDatabase(String databaseUrl) {
        // User-initiated. It passes its own bundle and leaves the stored bigSyncBundle untouched.
        Bundle bigSyncBundle = new Bundle();
        bigSyncBundle.putString("big_sync_url", databaseUrl);
        startBigSync(bigSyncBundle, true);
    }

    private void notifyContentResolverForBigSync() {
        ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
        // Returns without notifying when there is no resolver or no selected event.
        if (contentResolver == null) return;
        Event event = Event.getSelectedEvent();
        if (event == null) return;
        
        // Notify that all entities have been changed after big sync.
        // ContentResolver.notifyChange(uri, null) also triggers the observers of descendant uris,
        // so this notifies all table updates for an entire event.
        Uri uri = EventContentProvider.buildEntityUri(event, "multi-level-lists").build();
        contentResolver.notifyChange(uri, null);
    }

    protected void sendTask(int... params) {
        Handler h = getDownSyncThread().getHandler();
        // No handler yet means the thread has not started. Nothing is queued and pendingTasks
        // stays unchanged.
        if (h == null) {
            return;
        }
        for (int param : params) {
            Message msg = Message.obtain();
            msg.what = param;
            msg.replyTo = messenger;
            h.sendMessage(msg);
            // Keyed by class name, so an id that is already pending adds no second entry, and one
            // completion clears it.
            pendingTasks.add(tasks.get(param).getClass().getSimpleName());
        }
    }

    public Runnable getSyncStartRunnable() {
        // One instance is kept so stop() can remove it from downsyncMgrHandler by identity.
        if (syncStartRunnable == null) {
            syncStartRunnable = new Runnable() {
                @Override
                public void run() {
                    sync();
                }
            };
        }

        return syncStartRunnable;
    }

    public void sendMessage(int what) {
        // Dropped silently until setSyncHandler has been called.
        if (syncHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            syncHandler.sendMessage(msg);
        }
    }
}
