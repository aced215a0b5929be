package com.callelor.torrelia.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Package names of the app and of a downloaded APK.
 */
public class PackageUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The package name inside the APK file, "" when the file is not a readable APK.
     */
    public static String getApkPackageName(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null || info.packageName == null ? "" : info.packageName;
    }
}
