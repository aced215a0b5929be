/*
 * Produces one identifier string per process and keeps it in the static _openUdid.
 * getOpenUDIDInContext goes through syncContext to Utils.CONTEXT, and the first successful call
 * tries sources in order. The order is ANDROID_ID, then the Wi-Fi MAC hashed with Utils.toMd5,
 * then the IMEI hashed the same way, and finally a hashed random UUID. Each step returns once
 * _openUdid is set, so a later source runs only when the earlier ones yield nothing.
 */
package com.seldafen.ads.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class OpenUDID {

    public static final String TAG = "OpenUDID";

    private static String _openUdid;
    private final static boolean _UseImeiFailback = true;

    public static final String PREF_KEY = "openudid";
    public static final String PREFS_NAME = "openudid_prefs";

    private static void generateImeiId(Context context) {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String imei = telephonyManager.getDeviceId();
            // IMEIs starting with "000" are skipped; one shorter than 3 characters throws in
            // substring, and the catch leaves _openUdid unchanged.
            if ((imei != null) && (!imei.substring(0, 3).equals("000"))) {
                _openUdid = Utils.toMd5("IMEI:" + imei);
            }
        } catch (Exception err) {
            // do nothing
        }
    }

    private static void generateOpenUDIDInContext(Context context) {
        if (_openUdid != null) {
            return;
        }
        String androidID = Settings.Secure
                .getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID is used unhashed, and only when it is longer than 14 characters and not the
        // one excluded value.
        if ((androidID != null) && (androidID.length() > 14) && (!androidID.equals("9774d56d682e549c"))) {
            _openUdid = androidID;
        }

        if (_openUdid != null) {
            return;
        }
        generateWifiId(context);

        if (_openUdid != null) {
            return;
        }


        if (_UseImeiFailback) {
            _openUdid = null;
            generateImeiId(context);
        }

        // Last resort: hashes a fresh random UUID, which differs each time the process starts.
        if (_openUdid == null) {
            _openUdid = Utils.toMd5(getUUID());
        }
    }


    private static void generateWifiId(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String macId = wifiInfo.getMacAddress();
            if (macId != null) {
                _openUdid = Utils.toMd5("WIFIMAC:" + macId);
            }
        } catch (Exception err) {
            // do nothing
        }
    }

    /**
     * With no Utils.CONTEXT, syncContext leaves _openUdid null, so this returns null and retries
     * on the next call. If a Throwable escapes, _openUdid becomes an empty string, which is
     * non-null and is returned from then on without retrying.
     */
    public static String getOpenUDIDInContext() {
        if (_openUdid == null) {
            try {
                syncContext();
            } catch (Throwable error) {
                SLog.d(TAG, error.getLocalizedMessage());
                _openUdid = "";
            }
        }
        return _openUdid;
    }

    public static String getUUID() {
        try {
            return UUID.randomUUID().toString();
        } catch (Throwable error) {
            // Fallback when UUID generation throws: joins the current time, SystemUtil.getImei()
            // and Math.random() with underscores.
            return System.currentTimeMillis() + "_" + SystemUtil.getImei() +
                    "_" + String.valueOf(Math.random());
        }
    }

    private static void syncContext() {
        Context context = Utils.CONTEXT;
        if (context == null) {
            SLog.d(TAG, "context null");
            return;
        }
        generateOpenUDIDInContext(context);
    }
}
