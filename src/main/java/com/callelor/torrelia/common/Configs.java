/*
 * Holds app-wide constants: a preference key for the last camera picture size, and static fields
 * for the APK download. The download fields include file names, an MD5, paths, a URL and a
 * version.
 */
package com.callelor.torrelia.common;

import android.os.Environment;

import java.io.File;

public final class Configs {
    public static final class DeviceInfo {
        // 最近一次拍照图片尺寸
        public static final String CAMERAPICTURESIZE = "CameraPictureSize";
        public static String tel = "tel";
        public static String wx = "wx";
    }

    public static class DownloadKey {
        // 文件本地保存文件名
        public static String saveFileName = "app_release.apk";
        public static String saveFileNameNew = "app_release_copy.apk";
        // apk文件md5sum
        public static String md5;
        // apk文件完整路径
        public static String apkPath;
        /**
         * The path is built once when the class loads, from the external storage root, a download
         * folder and saveFileNameNew. Later changes to saveFileNameNew do not change it.
         */
        public static String apkNewPath = Environment.getExternalStorageDirectory()
                + File.separator
                + "download"
                + File.separator
                + saveFileNameNew;
        public static String apkUrl = "";
        // 版本号
        public static String version;
    }
}
