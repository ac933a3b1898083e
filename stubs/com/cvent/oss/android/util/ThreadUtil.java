/*
 * Stand-in for the thread helper of an outside Android utility library that is not served here: only the
 * one call the app makes.
 */
package com.cvent.oss.android.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtil {

    private ThreadUtil() {
    }

    /** Runs the task on the main thread: at once when already there, else posted to the main looper. */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
