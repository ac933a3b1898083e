package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

/**
 * One part of the down-sync, run on the down-sync thread. When done it sends replyTo what 0 with its
 * simple class name ({@link SyncTaskHelper#sendDoneMessage}); to ask for a big sync it first sends what 1
 * with the "big_sync_url" ({@link SyncTaskHelper#sendBigSyncMessage}).
 */
public interface ISyncTask {
    void sync(Messenger replyTo) throws InterruptedException;
}
