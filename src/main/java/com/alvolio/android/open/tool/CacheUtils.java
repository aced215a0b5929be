package com.alvolio.android.open.tool;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * App cache sizes and wiping, for the settings screen.
 */
public final class CacheUtils {

    private CacheUtils() {
    }

    /**
     * The app's external cache directory, or null when external storage is not available.
     */
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * Total size in bytes of the files under a file or directory; 0 for null or missing.
     */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * Human-readable size with two decimals: B, KB, MB, GB or TB.
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024d;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString() + units[unit];
    }

    public static void clearCacheDir(Context context) {
        deleteContents(context.getCacheDir());
    }

    public static void clearExternalCache(Context context) {
        deleteContents(getExternalCacheDir(context));
    }

    public static void clearFilesDir(Context context) {
        deleteContents(context.getFilesDir());
    }

    /**
     * Deletes everything inside a directory and keeps the directory itself.
     */
    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }
}
