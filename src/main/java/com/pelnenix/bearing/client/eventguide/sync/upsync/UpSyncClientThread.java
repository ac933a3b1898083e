package com.pelnenix.bearing.client.eventguide.sync.upsync;

import android.text.format.DateUtils;

import com.pelnenix.bearing.net.queue.QueuedShareItem;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Uploads the queued requests to the hub, oldest first, and removes each one sent. An item that cannot be
 * sent now stays at the head of the queue and is tried again a minute later. The queue outlives the thread,
 * so items queued while sync is stopped go out when it starts again. Interrupting the thread stops it.
 */
public class UpSyncClientThread extends Thread {

    private static final UpSyncCache CACHE = new UpSyncCache();

    public UpSyncClientThread() {
        super("UpSyncThread");
    }

    public UpSyncCache getUpSyncCache() {
        return CACHE;
    }

    /** True while the thread runs. */
    public boolean isSyncing() {
        return isAlive();
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                QueuedShareItem item = CACHE.items.takeFirst();
                if (!item.send()) {
                    CACHE.items.putFirst(item);
                    Thread.sleep(DateUtils.MINUTE_IN_MILLIS);
                }
            }
        } catch (InterruptedException e) {
            // stopped by stopSync
        }
    }

    /** The queue of requests waiting to be uploaded. */
    public static class UpSyncCache {
        private final LinkedBlockingDeque<QueuedShareItem> items = new LinkedBlockingDeque<>();

        public void enqueue(QueuedShareItem item) {
            items.addLast(item);
        }
    }
}
