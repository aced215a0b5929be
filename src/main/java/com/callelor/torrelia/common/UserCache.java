package com.callelor.torrelia.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.callelor.torrelia.entity.User;
import com.alvolio.android.open.tool.JsonUtils;

/**
 * The logged-in user (with its token and password), kept as JSON in SharedPreferences so the login
 * survives a restart. Each read returns a new copy; changes are kept only through update.
 */
public class UserCache {

    private static final String PREFS_NAME = "UserCache";
    private static final String KEY_USER = "user";
    /** Upload limit in MB when the login data gives none. */
    private static final int DEFAULT_UPLOAD_SIZE_LIMITED = 100;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored user, or null when nobody is logged in.
     */
    public static User user(Context context) {
        String json = getPrefs(context).getString(KEY_USER, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return JsonUtils.fromJson(json, User.class);
    }

    public static void update(Context context, User user) {
        getPrefs(context).edit().putString(KEY_USER, JsonUtils.toJson(user)).apply();
    }

    public static void clear(Context context) {
        getPrefs(context).edit().remove(KEY_USER).apply();
    }

    public static boolean isUserLogin(Context context) {
        User user = user(context);
        return user != null && !TextUtils.isEmpty(user.getToken());
    }

    /**
     * The auth-token header value, null when nobody is logged in.
     */
    public static String token(Context context) {
        User user = user(context);
        return user == null ? null : user.getToken();
    }

    /**
     * The user's role (see Role), 0 when nobody is logged in.
     */
    public static int role(Context context) {
        User user = user(context);
        return user == null ? 0 : user.getRole();
    }

    public static User.AccessEntry accessEntry(Context context) {
        User user = user(context);
        return user == null ? null : user.getAccessEntry();
    }

    /**
     * The largest file an upload may hold, in MB.
     */
    public static int getUploadSizeLimited(Context context) {
        User user = user(context);
        if (user == null || user.getUploadSizeLimited() <= 0) {
            return DEFAULT_UPLOAD_SIZE_LIMITED;
        }
        return user.getUploadSizeLimited();
    }
}
