/*
 * Collects device, app and network details and serves them to the rest of the SDK as strings
 * through static getters. Every getter reads the shared Utils.CONTEXT and screen metrics, so
 * Utils.initParams must run first. Most results are cached in static fields on first use, so later
 * calls return the first answer even if the device state changes. getUserMap and getDeviceMap
 * gather many getters into one map, which Utils.getUserData then encodes and encrypts. getWifiName
 * and getRouterMacAddress share one refresh step, updateNetworkStatus, which fills both fields at
 * once.
 */
package com.seldafen.ads.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemUtil {

    //系统参数
    private static String macAddress;//mac地址
    private static String imei;
    private static String androidId;
    private static String openUdid;

    /**
     * Reported as is by getSdkVersion and sent as the "sdkversion" entry of getUserMap.
     */
    private static String sdkversion = "YHT_V5.0.0";
    private static String osversion;
    private static String brand;
    private static String packageName;
    private static String resolution;//分辨率，width*height
    private static String screenSize;// 屏幕尺寸
    private static String hwmodel;
    private static String hwmachine;
    private static String wifiName;
    private static String routerMacAddress;
    private static String simOperator;//sim卡运营商
    private static String platform;


    /**
     * Formats to one decimal place, used for the diagonal screen size in inches.
     */
    private final static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");

    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    public static String getAndroidId() {
        // Only an accepted value is cached, so a rejected or failed lookup is retried on the next
        // call and null is returned meanwhile.
        if (androidId == null) {
            try {
                String aid =
                        Settings.Secure.getString(Utils.CONTEXT.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                // Values of 14 characters or fewer, and one specific fixed value, are rejected and
                // leave the field null.
                if (aid != null && aid.length() > 14 &&
                        !aid.equals("9774d56d682e549c")) {
                    androidId = aid;
                }
            } catch (Throwable ignored) {
            }
        }
        return androidId;
    }

    public static String getApkName() {
        // Joins package name and version name with an underscore; both parts fall back to "" when
        // they cannot be read.
        return getPackageName() + "_" + getAppVersionName();
    }

    public static String getAppName() {
        return getAppNameLabel() + " " + getAppVersionName();
    }

    public static String getAppNameLabel() {
        // Fixed fallback label, returned when the package manager lookup fails or yields no label.
        String appName = "腾讯视频";
        try {
            Context context = Utils.CONTEXT;
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            CharSequence labelSequence = pm.getApplicationLabel(applicationInfo);
            if (labelSequence != null) {
                appName = labelSequence.toString();
            }
        } catch (Throwable ignored) {
        }
        return appName;
    }

    public static String getAppVersionCode() {
        // Fixed value, not read from the package; this is what getUserMap sends as "appversion".
        return "20201013";
    }

    public static String getAppVersionName() {
        // Not cached; each call queries the package manager again and returns "" on any failure.
        String version = "";
        try {
            Context context = Utils.CONTEXT;
            PackageManager packageManager = context.getPackageManager();
            String apkName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(apkName, 0);
            version = packageInfo.versionName;
        } catch (Throwable ignored) {
        }
        return version;
    }

    public static String getBrand() {
        if (brand == null) {
            try {
                brand = Build.BRAND;
            } catch (Throwable e) {
                brand = "";
                SLog.e(e.getMessage());
            }
        }
        return brand;
    }

    /**
     * 获取网络类型的整数值
     *
     * @return 接入方式, 2: wifi; 3: wwan 或未知; 4: 2g; 5: 3g; 6: 4g;
     */
    public static int getConnectionType() {
        // Any status not matched below, including "unavailable", keeps this default of 3.
        int connectionType = 3;
        String netStatus = getNetStatus();
        if ("wifi".equals(netStatus)) {
            connectionType = 2;
        } else if ("wwan".equals(netStatus)) {
            connectionType = 3;
        } else if ("2g".equals(netStatus)) {
            connectionType = 4;
        } else if ("3g".equals(netStatus)) {
            connectionType = 5;
        } else if ("4g".equals(netStatus)) {
            connectionType = 6;
        }
        return connectionType;
    }

    /**
     * 获取deviceMap的字符串信息
     *
     * @return HashMap<String, String>键值对
     */
    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    public static HashMap<String, String> getDeviceMap() {
        HashMap<String, String> deviceMap = new HashMap<>();
        deviceMap.put("imei", getImei());
        deviceMap.put("macaddress", getMac());
        deviceMap.put("androidid", getAndroidId());
        return deviceMap;
    }

    /**
     * 获取设备HOST IP
     */
    public static String getHostIP() {
        String hostIp = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            InetAddress ia;
            while (hostIp == null && nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    ia = ias.nextElement();
                    if (ia instanceof Inet6Address) {
                        continue;// skip ipv6
                    }
                    String ip = ia.getHostAddress();
                    if (!"127.0.0.1".equals(ip)) {
                        hostIp = ia.getHostAddress();
                        // Leaves the inner loop; the outer loop then ends because hostIp is no
                        // longer null.
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return hostIp;
    }

    public static String getHwMachine() {
        if (hwmachine == null) {
            try {
                hwmachine = Build.MODEL;
            } catch (Throwable e) {
                hwmachine = "";
                SLog.e(e.getMessage());
            }
        }
        return hwmachine;
    }

    public static String getHwModel() {
        if (hwmodel == null) {
            try {
                hwmodel = Build.DEVICE;
            } catch (Throwable e) {
                hwmodel = "";
                SLog.e(e.getMessage());
            }
        }
        return hwmodel;
    }

    /**
     * Synchronized so concurrent first calls do a single lookup; a missing service, a null id or
     * any exception caches "" and the lookup is not retried.
     */
    public synchronized static String getImei() {
        if (imei == null) {
            try {
                TelephonyManager tm = (TelephonyManager) Utils.CONTEXT.getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = null;
                if (tm != null) {
                    deviceId = tm.getDeviceId();
                }
                if (deviceId != null) {
                    imei = deviceId;
                } else {
                    imei = "";
                }
            } catch (Throwable ignored) {
                imei = "";
            }
        }
        return imei;
    }

    /**
     * 获取Local IP
     */
    public static String getLocalIpAddress() {
        // Unlike getHostIP, this accepts IPv6 addresses too: it returns the first address that is
        // neither loopback nor link-local, or null when none is found.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements();
                    ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();
                        ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress() &&
                            !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Throwable ex) {
            SLog.e("WifiPreference IpAddress", ex.toString());
        }

        return null;
    }

    /**
     * Three-level lookup: the in-memory field, then the saved preference, then the hardware query
     * in getMacAddr.
     */
    public static String getMac() {
        if (macAddress != null) {
            return macAddress;
        }
        try {
            macAddress = Utils.getPreference("macAddress", null);
            if (macAddress != null) {
                return macAddress;
            }
            macAddress = getMacAddr(Utils.CONTEXT);
            // Only a non-empty result is uppercased and saved, so a failed query is retried in the
            // next process; an empty string still stays cached in memory for this one.
            if (!TextUtils.isEmpty(macAddress)) {
                macAddress = macAddress.toUpperCase();
                Utils.putPreference("macAddress", macAddress);// 如果没有异常时才存入;
            }
        } catch (Throwable ignored) {
            // Covers failures such as a null Utils.CONTEXT reaching getMacAddr.
            macAddress = "";
        }
        return macAddress;
    }

    private static String getMacAddr(Context context) {
        String macAddress = null;

        // From API 23 the address is read from the network interface named wlan0 instead of from
        // WifiManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    if (!nif.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }

                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        // The wlan0 interface exists but reports no hardware address.
                        return "";
                    }

                    StringBuilder builder = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits plus a colon; the trailing
                        // colon is removed below, so 6 bytes give a 17-character string.
                        builder.append(String.format("%02X:", b));
                    }

                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    macAddress = builder.toString();
                    return macAddress;
                }
            } catch (Exception e) {
            }
        } else {
            // Below API 23 the address comes from the current Wi-Fi connection info; a missing
            // service or info leaves null.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    macAddress = wifiInfo.getMacAddress();
                }
            }
        }
        // Null here means no wlan0 interface was found or an exception was swallowed.
        return macAddress;
    }

    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    public static String getNetIp() {
        // Returns "" when the request fails, the status is not 200, no braces are found or the
        // JSON cannot be parsed.
        String netIP = "";
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            // The base URL can be overridden with the "seldafen.ads.server" system property; the
            // call does blocking network I/O, so Android requires it to run off the main thread.
            URL url = new URL(System.getProperty("seldafen.ads.server", "http://pv.sohu.com") + "/cityjson?ie=utf-8");
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(30 * 1000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line + "\n");
                }
                is.close();
                // The JSON is cut from the first "{" to the first "}", so only a flat object is
                // parsed correctly.
                int start = response.indexOf("{");
                int end = response.indexOf("}");
                String json = (start >= 0 && end > start) ? response.substring(start, end + 1) : null;
                if (json != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // optString gives "" when the "cip" field is absent.
                        netIP = jsonObject.optString("cip");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader and connection are released in every outcome, including exceptions.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return netIP;
    }

    /**
     * @return wifi, 2g, 3g, 4g, wwan, unavailable
     */
    public static String getNetStatus() {
        return getNetStatus(Utils.CONTEXT);
    }

    /**
     * 判断当前WiFi还是数据流量(2g, 3g, etc.)
     */
    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    public static String getNetStatus(Context context) {
        // Checks Wi-Fi first, so a device connected to both Wi-Fi and mobile data reports "wifi".
        if (context != null) {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWiFiNetworkInfo = null;
                if (connMgr != null) {
                    mWiFiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (mWiFiNetworkInfo != null &&
                            mWiFiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return "wifi";
                    } else {
                        mWiFiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        // A mobile network that is still connecting also counts, so its subtype is
                        // classified as well.
                        if (mWiFiNetworkInfo != null &&
                                (mWiFiNetworkInfo.isConnected() ||
                                        mWiFiNetworkInfo.isConnectedOrConnecting())) {
                            int subType = mWiFiNetworkInfo.getSubtype();
                            // Subtypes 1, 2, 4, 7 and 11 give "2g", 13 gives "4g", 0 gives "wwan",
                            // and every other value gives "3g".
                            switch (subType) {
                                case 0:
                                    return "wwan";
                                case 1:
                                case 2:
                                case 4:
                                case 7:
                                case 11:
                                    return "2g";
                                case 13:
                                    return "4g";
                                default:
                                    return "3g";
                            }
                        }

                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Reached when the context is null, no network is connected, or an exception was thrown.
        return "unavailable";
    }

    public static String getOpenUdid() {
        try {
            // A failed lookup leaves the field null, so the next call tries again.
            if (openUdid == null) {
                openUdid = OpenUDID.getOpenUDIDInContext();
            }
        } catch (Throwable ignored) {
        }
        return openUdid;
    }

    public static String getOsVersion() {
        if (osversion == null) {
            osversion = "Android " + Build.VERSION.RELEASE;
        }
        return osversion;
    }

    public static String getPackageName() {
        if (packageName == null) {
            try {
                if (Utils.CONTEXT != null) {
                    packageName = Utils.CONTEXT.getPackageName();
                }
            } catch (Throwable ignored) {
            }
        }
        // A null context or failed lookup caches "" so the lookup is not repeated.
        if (packageName == null) {
            packageName = "";
        }
        return packageName;
    }

    public static String getResolution() {
        if (resolution == null) {
            // Computed once from the Utils metrics; called before initParams it caches "0x0" for
            // the rest of the process.
            resolution = Utils.sWidth + "x" + Utils.sHeight;
        }
        return resolution;
    }

    /**
     * 返回当前连接WiFi的BSSID
     */
    public synchronized static String getRouterMacAddress() {
        // One refresh fills both this field and wifiName.
        if (routerMacAddress == null) {
            updateNetworkStatus();
        }
        if (routerMacAddress == null) {
            // Caching "" means this getter never refreshes again; only a direct
            // updateNetworkStatus call can change the value.
            routerMacAddress = "";
        }
        return routerMacAddress;
    }

    public static String getScreenSize() {
        // Until initParams sets sDpi, this returns null and caches nothing, so a later call can
        // still compute it.
        if (screenSize == null && Utils.sDpi != 0) {
            float widthInch = Utils.sWidth / Utils.sXDpi;
            float heightInch = Utils.sHeight / Utils.syDpi;
            // Diagonal in inches by Pythagoras; for 1080x1920 at 480 dpi each way: 2.25 and 4.0
            // inches, sqrt(21.0625) is about 4.589, formatted as "4.6".
            double fixInch = Math.sqrt(widthInch * widthInch + heightInch * heightInch);
            screenSize = DECIMAL_FORMAT.format(fixInch);
        }
        return screenSize;
    }

    public static String getSdkVersion() {
        return sdkversion;
    }

    public synchronized static String getSimOperator() {
        if (simOperator == null) {
            try {
                Context context = Utils.CONTEXT;
                // In airplane mode, or when the SIM is not ready, the operator is not read and ""
                // is cached permanently.
                int airplaneMode = Settings.System.getInt(context.getContentResolver(),
                        "airplane_mode_on", 0);
                if (airplaneMode != 1) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                            Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        if (telephonyManager.getSimState() ==
                                TelephonyManager.SIM_STATE_READY) {
                            simOperator = telephonyManager.getSimOperator();
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            if (simOperator == null) {
                simOperator = "";
            }
        }
        return simOperator;
    }

    /**
     * @return 返回10位后的UNIX时间戳, 秒
     */
    public static String getSystemTimestamp() {
        // Milliseconds divided by 1000 with integer division, so the value is whole seconds.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * 获取userMap的字符串信息
     *
     * @return HashMap<String, String> 键值对
     */
    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    public static HashMap<String, String> getUserMap() {
        // Values may be null (openudid, androidid, screensize); getEncryptData turns those into
        // empty values.
        HashMap<String, String> userMap = new HashMap<>();
        userMap.put("openudid", getOpenUdid());
        userMap.put("macaddress", getMac());
        userMap.put("wifiname", getWifiName());
        userMap.put("routermacaddress", getRouterMacAddress());
        userMap.put("hwmodel", getHwModel());
        userMap.put("hwmachine", getHwMachine());
        userMap.put("osversion", getOsVersion());
        userMap.put("netstatus", getNetStatus());
        userMap.put("appname", getAppName());
        userMap.put("imei", getImei());
        userMap.put("mobilenetworkcode", getSimOperator());
        userMap.put("brands", getBrand());
        userMap.put("resolution", getResolution());
        userMap.put("screensize", getScreenSize());
        userMap.put("sdkversion", getSdkVersion());
        userMap.put("androidid", getAndroidId());
        userMap.put("appversion", getAppVersionCode());
        return userMap;
    }

    public synchronized static String getWifiName() {
        if (wifiName == null) {
            updateNetworkStatus();
        }
        if (wifiName == null) {
            wifiName = "";
        }
        return wifiName;
    }

    @SuppressWarnings("deprecation")
    public static boolean is3G() {
        Context context = Utils.CONTEXT;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    public static boolean is4G() {
        Context context = Utils.CONTEXT;
        if (context != null) {
            // Delegates to getNetStatus, so it is true only for mobile subtype 13 and false
            // whenever Wi-Fi is connected.
            return "4g".equals(SystemUtil.getNetStatus(context));
        }
        return false;
    }

    public static boolean isNetworkAvailable() {
        Context context = Utils.CONTEXT;
        if (context != null) {
            try {
                ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                if (connectivity == null) {
                    return false;
                }
                // Any network in the CONNECTED state counts; an empty or null array, a missing
                // service or an exception give false.
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null) {
                    for (NetworkInfo anInfo : info) {
                        if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return false;

    }

    public static boolean isWifiConnected() {
        Context context = Utils.CONTEXT;
        if (context == null) {
            return false;
        }

        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = null;
            if (connMgr != null) {
                mWiFiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Same test as the first branch of getNetStatus.
                return mWiFiNetworkInfo != null &&
                        mWiFiNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    public static synchronized void updateNetworkStatus() {
        Context context = Utils.CONTEXT;
        if (context == null) {
            return;
        }

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = null;
            if (wifiManager != null) {
                wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    // Quoted SSIDs are unwrapped, so "\"Home\"" becomes "Home"; a null SSID throws
                    // here, is swallowed, and leaves routerMacAddress unchanged.
                    wifiName = wifiInfo.getSSID();
                    if (wifiName.startsWith("\"") && wifiName.endsWith("\"")) {
                        wifiName = wifiName.substring(1, wifiName.length() - 1);
                    }

                    // The BSSID is uppercased only when it is non-empty; a null result stays null
                    // and the callers turn it into "".
                    routerMacAddress = wifiInfo.getBSSID();
                    if (!TextUtils.isEmpty(routerMacAddress)) {
                        routerMacAddress = routerMacAddress.toUpperCase();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
