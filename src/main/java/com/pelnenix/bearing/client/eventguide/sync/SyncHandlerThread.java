package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/** A looper thread whose handler delivers every message to {@link #handleMessage} on this thread. */
public abstract class SyncHandlerThread extends HandlerThread {

    private Handler handler;

    public SyncHandlerThread(String name) {
        super(name);
    }

    protected abstract void handleMessage(Message msg);

    /** Null before the thread is started; once started, waits for its looper. */
    public synchronized Handler getHandler() {
        if (handler == null) {
            Looper looper = getLooper();
            if (looper == null) {
                return null;
            }
            handler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    SyncHandlerThread.this.handleMessage(msg);
                }
            };
        }
        return handler;
    }
}
