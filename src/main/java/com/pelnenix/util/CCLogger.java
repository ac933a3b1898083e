/*
 * Every call goes through android.util.Log at info, verbose, warning or error level, and calls
 * without a tag use DEFAULT_TAG.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * The app's logger: static calls that write to android.util.Log under a tag, with the calling method
 * named in front of the message where one is given.
 */
public final class CCLogger {

    private static final String DEFAULT_TAG = "Bearing";

    private CCLogger() {
    }

    private static String format(String method, String msg) {
        // A null method leaves the message alone, and String.valueOf writes a null message as
        // "null". For example, method "send" and message "x" give "send: x".
        return method == null ? String.valueOf(msg) : method + ": " + msg;
    }

    public static void log(String tag, String method, String msg) {
        Log.i(tag, format(method, msg));
    }

    public static void verbose(String tag, String method, String msg) {
        Log.v(tag, format(method, msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String method, String msg) {
        Log.w(tag, format(method, msg));
    }

    public static void warn(Class<?> cls, String method, String msg) {
        // The class's simple name becomes the tag.
        warn(cls.getSimpleName(), method, msg);
    }

    public static void error(String msg) {
        Log.e(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String method, String msg) {
        Log.e(tag, format(method, msg));
    }

    public static void error(String tag, String method, String msg, Throwable t) {
        Log.e(tag, format(method, msg), t);
    }

    public static void trace(Throwable t) {
        // Writes the whole stack trace as one error entry under the default tag.
        Log.e(DEFAULT_TAG, Log.getStackTraceString(t));
    }
}
