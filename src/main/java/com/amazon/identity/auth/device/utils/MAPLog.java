/*
 * Each static helper forwards tag and message unchanged to one android.util.Log level (d, i, w,
 * e), with no filtering of its own; the three-argument e also logs the throwable's stack trace.
 */
package com.amazon.identity.auth.device.utils;

import android.util.Log;

/**
 * The identity library's log: writes to android.util.Log under the caller's tag.
 */
public final class MAPLog {
    private MAPLog() {
    }

    public static void d(final String tag, final String message) {
        Log.d(tag, message);
    }

    public static void i(final String tag, final String message) {
        Log.i(tag, message);
    }

    public static void w(final String tag, final String message) {
        Log.w(tag, message);
    }

    public static void e(final String tag, final String message) {
        Log.e(tag, message);
    }

    public static void e(final String tag, final String message, final Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
