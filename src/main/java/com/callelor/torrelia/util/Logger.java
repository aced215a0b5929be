package com.callelor.torrelia.util;

import android.util.Log;

/**
 * The app's logcat output, switched on or off for the whole app through LoggerConfig.
 */
public class Logger {

    private static final String DEFAULT_TAG = "torrelia";
    private static boolean showLog = true;

    /**
     * Debug line: the tag, then the messages joined by spaces. A lone argument is logged under the
     * default tag.
     */
    public static void log(String tag, Object... msg) {
        if (!showLog) {
            return;
        }
        if (msg == null || msg.length == 0) {
            Log.d(DEFAULT_TAG, String.valueOf(tag));
        } else {
            Log.d(String.valueOf(tag), join(msg, 0));
        }
    }

    /**
     * Info line: one message under the default tag, or a tag followed by the messages.
     */
    public static void i(String... msg) {
        if (!showLog || msg == null || msg.length == 0) {
            return;
        }
        if (msg.length == 1) {
            Log.i(DEFAULT_TAG, String.valueOf(msg[0]));
        } else {
            Log.i(String.valueOf(msg[0]), join(msg, 1));
        }
    }

    private static String join(Object[] parts, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < parts.length; i++) {
            if (i > from) {
                sb.append(' ');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static class LoggerConfig {

        public LoggerConfig setShowLog(boolean show) {
            showLog = show;
            return this;
        }
    }
}
