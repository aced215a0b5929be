/*
 * Wraps android.util.Log so that each call writes only while the static enableLog flag is on. The
 * flag starts off and is set through setDebug, which AdSetting.enableAdLog calls. Tags are AD_TAG
 * alone or AD_TAG followed by the caller's tag. Messages pass through String.valueOf, so a null
 * message is logged as the text null.
 */
package com.seldafen.ads.utils;

import android.util.Log;

public class SLog {

    private static final String AD_TAG = "YHT_AD_";
    private static boolean      enableLog = false;

    public static void d(String msg) {
        if (enableLog) {
            Log.e(AD_TAG, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (enableLog) {
            Log.e(AD_TAG + tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        if (enableLog) {
            Log.e(AD_TAG, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (enableLog) {
            Log.e(AD_TAG + tag, String.valueOf(msg));
        }
    }

    /**
     * Passes tr on to Log.e so the throwable's stack trace is logged with the message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (enableLog) {
            Log.e(AD_TAG + tag, String.valueOf(msg), tr);
        }
    }

    public static void e(String msg, Throwable tr) {
        if (enableLog) {
            Log.e(AD_TAG, String.valueOf(msg), tr);
        }
    }

    public static void i(String msg) {
        if (enableLog) {
            Log.i(AD_TAG, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (enableLog) {
            Log.i(AD_TAG + tag, String.valueOf(msg));
        }
    }

    /**
     * Reports the same flag that every logging method here checks before writing.
     */
    public static boolean isDebug() {
        return enableLog;
    }

    public static void setDebug(boolean on) {
        enableLog = on;
    }

    public static void v(String msg) {
        if (enableLog) {
            Log.v(AD_TAG, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (enableLog) {
            Log.v(AD_TAG + tag, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        if (enableLog) {
            Log.w(AD_TAG, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (enableLog) {
            Log.w(AD_TAG + tag, String.valueOf(msg));
        }
    }
}
