/*
 * Writes debug messages under one fixed tag.
 */
package com.alvolio.android.open.tool;

import android.util.Log;

/**
 * Debug log under one tag.
 */
public final class LogUtils {

    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    public static void log(String msg) {
        // String.valueOf logs a null message as "null".
        Log.d(TAG, String.valueOf(msg));
    }
}
