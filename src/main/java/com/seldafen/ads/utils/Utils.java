/*
 * Holds the application context and screen metrics that other classes read, plus string, hashing,
 * preference and navigation helpers. initParams must be called once with a context before anything
 * that reads CONTEXT or the size fields; until then the preference helpers return defaults or do
 * nothing. getUserData links this class to SystemUtil: it takes the device map, encodes it as a
 * query string and hands it to EncryptUtil. jumpLandingPage decides between an app-store link
 * opened by the system and an in-app WebActivity.
 */
package com.seldafen.ads.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.seldafen.ads.net.CookieCleaner;
import com.seldafen.ads.view.WebActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Name of the private SharedPreferences file used by getPreference and putPreference.
     */
    private static final String PREFERNCE_NAME = "ads.utility.Utils";

    /**
     * Application context set once by initParams; null until then.
     */
    public static Context CONTEXT;
    /**
     * Shorter screen side in pixels; sHeight holds the longer side, so both describe portrait
     * orientation whatever the rotation.
     */
    public static int sWidth;
    public static int sHeight;
    public static float sDensity;
    /**
     * Density dpi; 0 until initParams runs, which getScreenSize uses as its "not ready" test.
     */
    public static float sDpi;
    public static float sXDpi;
    public static float syDpi;

    public static boolean checkApplink(String link) {
        if (!TextUtils.isEmpty(link)) {
            String lwLink = link.toLowerCase();
            // Case-insensitive substring test for store detail links, in web or market: form.
            return lwLink.contains("play.google.com/store/apps/details?id=")
                    || lwLink.contains("market://details?id=");
        }
        return false;
    }

    public static void finish() {
        //clean cookie
        CookieCleaner.getInstance().clearCookies();
    }

    /**
     * 采用UTF-8编码加密
     *
     * @param params map数据
     * @return 加密的字符串数据
     */
    public static String getEncryptData(Map<String, String> params) {
        // Builds key=value pairs joined by "&"; entry order follows HashMap iteration, not
        // insertion.
        StringBuilder buffer = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = "";
            try {
                if (entry != null && !TextUtils.isEmpty(entry.getValue())) {
                    // Spaces become %20 instead of "+", so {"a": "x y"} gives "a=x%20y"; null or
                    // empty values become "".
                    value = URLEncoder.encode(entry.getValue(), "UTF-8").replace("+", "%20");
                }
            } catch (Exception e) {
                value = "";
            }
            buffer.append(entry.getKey()).append("=").append(value).append("&");
        }
        if (buffer.length() > 0) {
            // Removes the trailing "&"; an empty map gives an empty string.
            buffer.deleteCharAt(buffer.length() - 1);
        }
        return EncryptUtil.encryptUserData(buffer.toString());
    }

    public static String getPreference(String key, String defVal) {
        Context context = Utils.CONTEXT;
        if (context == null) {
            return defVal;
        }

        SharedPreferences sp = context.getSharedPreferences(PREFERNCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, defVal);
    }

    public static String getSuffix(String file) {
        if (!TextUtils.isEmpty(file) && file.length() > 2 &&
                file.length() > file.lastIndexOf(".") + 1) {
            return file.substring(file.lastIndexOf(".") + 1);
        }
        return null;
    }

    /**
     * 获取加密的User数据
     *
     * @return 加密的字符串数据
     */
    public static String getUserData() {
        HashMap<String, String> params = SystemUtil.getUserMap();
        // Logs the unencrypted map before it is encoded.
        SLog.i("ads_debug", "data=" + params);
        return getEncryptData(params);
    }

    public static void initParams(Context context) {
        if (context == null) {
            return;
        }

        // Only the first call takes effect; later contexts and display changes are ignored.
        if (CONTEXT != null) {
            return;
        }

        // The application context is kept so the static field does not hold an Activity.
        CONTEXT = context.getApplicationContext();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // 把系统的像素当做实际的像素
        sWidth = Math.min(dm.heightPixels, dm.widthPixels);
        sHeight = Math.max(dm.heightPixels, dm.widthPixels);
        sDensity = dm.density;
        // Rounds density to two decimals, e.g. 2.625 becomes round(262.5) = 263, giving 2.63.
        sDensity = Math.round(sDensity * 100) / 100f;
        sDpi = dm.densityDpi;
        sXDpi = dm.xdpi;
        syDpi = dm.ydpi;
    }

    /**
     * 根据InputStream返回结果
     *
     * @param is 输入流
     * @return 结果字符串
     * @throws IOException 输入输出异常
     */
    public static String inputStream2String(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int len;
        byte[] b = new byte[4096];
        // Reads to end of stream in 4 KB chunks; the stream is not closed here, so the caller
        // keeps that duty.
        while ((len = is.read(b, 0, b.length)) != -1) {
            buffer.write(b, 0, len);
        }
        return new String(buffer.toByteArray(), "UTF-8");
    }

    public static boolean isNumeric(String str) {
        if (str == null || "".equals(str)) {
            return false;
        }

        // Digits only and non-empty, so "-1" and "1.5" return false.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    public static void jumpLandingPage(Context context, String clickUrl) {
        if (TextUtils.isEmpty(clickUrl)) {
            return;
        }
        if (checkApplink(clickUrl)) {
            // Store links are opened by the system with a new-task flag; other URLs go to
            // WebActivity with the URL under the "url" extra.
            launchAppDetail(context, clickUrl);
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("url", clickUrl);
            intent.putExtras(bundle);
            // No new-task flag is added on this path, so context should be an Activity.
            intent.setClass(context, WebActivity.class);
            context.startActivity(intent);
        }
    }

    public static void launchAppDetail(Context context, String applicationPackage) {
        try {
            Uri uri = Uri.parse(applicationPackage);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String listToString(ArrayList<String> items, char seperator) {
        StringBuilder builder = new StringBuilder();
        // The separator goes between items only: ["a", "b"] with ',' gives "a,b", and an empty
        // list gives "".
        for (int i = 0; i < items.size(); i++) {
            if (i == items.size() - 1) {
                builder.append(items.get(i));
            } else {
                builder.append(items.get(i)).append(seperator);
            }
        }
        return builder.toString();
    }

    public static void putPreference(String key, String val) {
        Context context = Utils.CONTEXT;
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFERNCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // commit writes synchronously, so the caller blocks until the preference is on disk.
        ed.putString(key, val).commit();
    }

    /**
     * 根据从UTF-8编码的字符串返回输入流
     *
     * @param str 字符串
     * @return 输入流
     */
    public static InputStream string2InputStreamUtf(String str) throws UnsupportedEncodingException {
        return new ByteArrayInputStream(str.getBytes("utf-8"));
    }

    public static String toHexString(byte[] b, String seperator) {
        StringBuilder sb = new StringBuilder();
        for (byte aB : b) {
            int temp = aB & 0x00ff;
            // Lowercase, two digits per byte, with the separator appended after every byte
            // including the last; byte -1 becomes "ff".
            String s = temp < 16 ? "0" + Integer.toHexString(temp) : Integer.toHexString(temp);
            sb.append(s).append(seperator);
        }
        return sb.toString();
    }

    public static String toMd5(String url) {
        // Returned unchanged if hashing fails, including for a null url.
        String key = "error";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // getBytes uses the platform default charset.
            digest.update(url.getBytes());
            byte[] md5bytes = digest.digest();
            // An empty separator gives 32 lowercase hex characters for the 16-byte digest.
            key = Utils.toHexString(md5bytes, "");
        } catch (Exception e) {
            SLog.e("Md5 encode failed! " + e.getMessage());
        }
        return key;
    }
}
