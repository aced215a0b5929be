/*
 * Reads and writes three app settings in one private SharedPreferences file: the JPush alias, the
 * task upload queue string and the image quality. Writes go through the editor's apply, so they
 * are committed in the background and the setters return at once.
 */
package com.callelor.torrelia;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.SharedPreferencesCompat;

import com.callelor.torrelia.common.ImageQuality;

public class PrefsHelper {

    private static SharedPreferences getPrefs(Context context) {
        // The file name is the fully qualified class name, so renaming or moving this class
        // switches to a new, empty preferences file.
        return context.getSharedPreferences(PrefsHelper.class.getName(), Context.MODE_PRIVATE);
    }

    public static void setJpushAlias(Context context, String alias) {
        SharedPreferences.Editor editor = getPrefs(context).edit().putString("jpushAlias", alias);
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }

    public static boolean isJpushAlias(Context context, String alias) {
        String jpushAlias = getPrefs(context).getString("jpushAlias", "");
        // An empty or missing stored alias never matches, even when the alias passed in is also
        // empty.
        if (jpushAlias == null || "".equals(jpushAlias)) {
            return false;
        }
        // Aliases are compared without regard to case, so a stored "Ab" matches "ab".
        if (!jpushAlias.equalsIgnoreCase(alias)) {
            return false;
        }
        return true;
    }

    public static void setTaskUploadQueue(Context context, String taskUploadQueue) {
        SharedPreferences.Editor editor = getPrefs(context).edit().putString("taskUploadQueue", taskUploadQueue);
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }

    public static String getTaskUploadQueue(Context context) {
        String taskUploadQueue = getPrefs(context).getString("taskUploadQueue", "");
        if (taskUploadQueue == null || "".equals(taskUploadQueue)) {
            return "";
        }
        return taskUploadQueue;
    }
    public static void setImageQuality(Context context, int imageQuality) {
        SharedPreferences.Editor editor = getPrefs(context).edit().putInt("imageQuality", imageQuality);
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }
    public static int getImageQuality(Context context) {
        int imageQuality = getPrefs(context).getInt("imageQuality", 0);
        // A stored 0 and a missing key both mean unset, so 0 can never be saved as a real quality
        // value; both give ImageQuality.STANDARD.
        if (imageQuality == 0) {
            imageQuality = ImageQuality.STANDARD;
        }
        return imageQuality;
    }
}
