package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadResponse;

import java.util.ArrayList;

/**
 * Turns sync messages into {@link SyncObservable} states, on the main thread. Only EventDownloadService's
 * own status messages (obj an EventDownloadResponse) count as big sync started (what 2) or succeeded
 * (what 0): a plain what 0, sent when a sync finishes or stops, changes nothing, or restarting sync on
 * success would finish and "succeed" again in a loop. what 1 with a list of table names reports changed
 * tables (a plain what 1 is progress); what 5 is a failed big sync, from the service or from the manager.
 */
public class SyncHandler extends Handler {

    private final SyncObservable observable = new SyncObservable();

    public SyncHandler() {
        super(Looper.getMainLooper());
    }

    public SyncObservable getObservable() {
        return observable;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        boolean fromDownload = msg.obj instanceof EventDownloadResponse;
        switch (msg.what) {
            case 0:
                if (fromDownload) observable.changeState(4, null);
                break;
            case 1:
                if (msg.obj instanceof ArrayList) observable.changeState(1, (ArrayList<String>) msg.obj);
                break;
            case 2:
                if (fromDownload) observable.changeState(2, null);
                break;
            case 5:
                observable.changeState(5, null);
                break;
            default:
                break;
        }
    }
}
