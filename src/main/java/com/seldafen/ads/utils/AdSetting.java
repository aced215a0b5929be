/*
 * Holds SDK-wide settings in mutable static fields: an app id and a user tag set through setters,
 * two fixed version strings, and a switch that turns SLog output on or off.
 */
package com.seldafen.ads.utils;

public class AdSetting {

    public static String APPID = "";

    public static String userTag = "";

    public static final String SDK_VERSION_NAME = "YHT_V5.0.0";

    public static final String SDK_VERSION_CODE = "20201013";

    public static final void enableAdLog(boolean enabled) {
        SLog.setDebug(enabled);
    }

    public static void setAppId(String appid) {
        APPID = appid;
    }

    public static void setUserTag(String tag) {
        userTag = tag;
    }
}
