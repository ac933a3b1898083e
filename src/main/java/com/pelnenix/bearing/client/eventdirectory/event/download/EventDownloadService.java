/*
 * Runs the event-database downloads requested over its Messenger. The handler runs on the main
 * looper: it keeps the clients list and hands each request to a single-thread executor. On that
 * thread, download fetches the file to the cache directory, installs it and reports each step.
 * reply sends each status to every registered client.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads event databases for the big sync (bound, in-process). Messages in: what 1 registers replyTo as
 * a client, what 2 unregisters it, what 4 with an {@link EventDownloadRequest} downloads the database from
 * its URL and installs it for its event. Every client is sent what 2 with an {@link EventDownloadResponse}:
 * started, then succeeded or failed.
 */
public class EventDownloadService extends Service {

    private static final String TAG = EventDownloadService.class.getSimpleName();
    /**
     * Copy-on-write because the main thread adds and removes clients while the download thread
     * iterates them in reply.
     */
    private final List<Messenger> clients = new CopyOnWriteArrayList<>();
    /**
     * One thread, so requests run one at a time in the order they arrived.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The contains check means a client that registers twice still gets each
                    // status once.
                    if (msg.replyTo != null && !clients.contains(msg.replyTo)) clients.add(msg.replyTo);
                    break;
                case 2:
                    // Removing a null or unregistered replyTo changes nothing.
                    clients.remove(msg.replyTo);
                    break;
                case 4:
                    // A what 4 message without a request is dropped with no reply.
                    if (msg.obj instanceof EventDownloadRequest) {
                        final EventDownloadRequest request = (EventDownloadRequest) msg.obj;
                        downloads.execute(new Runnable() {
                            @Override
                            public void run() {
                                download(request);
                            }
                        });
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Queued requests are discarded and send no status at all.
        downloads.shutdownNow();
        super.onDestroy();
    }

    private void download(EventDownloadRequest request) {
        // STARTED is sent before the checks, so an invalid request still yields STARTED followed
        // by FAILED.
        reply(EventDownloadResponse.STARTED, request);
        boolean installed = false;
        String eventOid = request.getEventOid();
        if (eventOid != null && !TextUtils.isEmpty(request.getDatabaseUrl())) {
            // The file is named per event and any leftover from an earlier attempt is deleted
            // before downloading.
            File file = new File(getCacheDir(), "event_" + eventOid + ".download");
            file.delete();
            String path = new LargeFileDownloader(request.getDatabaseUrl(), file.getPath()).downloadFile();
            // Installation is tried only when the downloader returned a path, and success needs
            // both steps to pass.
            installed = path != null && StorageManager.getInstance().installEventDatabase(eventOid, file);
            // The downloaded copy is removed whether the install succeeded or not.
            file.delete();
        }
        CCLogger.log(TAG, "download", "event " + eventOid + (installed ? " database installed" : " database download failed"));
        reply(installed ? EventDownloadResponse.SUCCEEDED : EventDownloadResponse.FAILED, request);
    }

    private void reply(int status, EventDownloadRequest request) {
        for (Messenger client : clients) {
            try {
                // Each client gets its own Message and response, because a Message that has been
                // sent cannot be sent again.
                client.send(Message.obtain(null, 2, new EventDownloadResponse(status, request)));
            } catch (RemoteException e) {
                // Removing during the loop is allowed because the loop walks a snapshot of the
                // copy-on-write list.
                clients.remove(client);
            }
        }
    }
}
