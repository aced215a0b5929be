/*
 * Reads and writes string and boolean settings in one private SharedPreferences file named config.
 * Every method reopens that file from the given context and keeps it in a shared static field
 * before using it.
 */
package com.callelor.torrelia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存项目配置参数，便于统一管理
 * 使用SharePreference
 */
public class ConfigPrefs {
    private static SharedPreferences prefs;

    /**
     * 保存配置信息
     *
     * @param context 上下文
     */
    public static void saveString(Context context, String key, String value) {
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        if (prefs != null) {
            // commit writes synchronously and blocks until the value is stored, and its boolean
            // result is ignored here.
            prefs.edit().putString(key, value).commit();
        }
    }


    /**
     * 获取配置信息
     *
     * @param context 上下文
     * @return 配置值，不存在时为空字符串
     */
    public static String getString(Context context, String key) {
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }


    public static void saveBoolean(Context context, String key, boolean value) {
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // defValue comes back when the key has never been saved.
        return prefs.getBoolean(key, defValue);
    }
}
