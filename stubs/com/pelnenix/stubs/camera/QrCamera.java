// Stand-in for the device camera and its QR decoder, which this host does not have.
package com.pelnenix.stubs.camera;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the device camera and its QR decoder, which this host does not have: a code "held up"
 * to the camera (by a test or the start command) is handed, as its decoded text, to the screen that is
 * scanning, on the main thread; codes held up while nothing scans wait for the next scan.
 */
public final class QrCamera {

    public interface Listener {
        void onCodeScanned(String text);
    }

    private static final Deque<String> waiting = new ArrayDeque<>();
    private static Listener listener;

    private QrCamera() {
    }

    public static synchronized void holdUp(String text) {
        waiting.add(text);
        deliver();
    }

    public static synchronized void start(Listener scanner) {
        listener = scanner;
        deliver();
    }

    public static synchronized void stop() {
        listener = null;
    }

    private static void deliver() {
        if (listener == null || waiting.isEmpty()) {
            return;
        }
        final Listener to = listener;
        final String text = waiting.poll();
        listener = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                to.onCodeScanned(text);
            }
        });
    }
}
