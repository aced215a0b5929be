/*
 * Keeps a disk cache of files fetched by URL under the app's external files directory, each named
 * by Utils.toMd5 of its URL with a .mp4 suffix. download checks the cache and the in-flight map,
 * then fetches on a new thread into a .tmp file. That file is renamed only after the whole 200
 * response is written, so a partial fetch never carries the final name. downloadMap is shared by
 * all threads, marks URLs being fetched and is cleared in a finally block. updateCache trims the
 * directory to 50 entries, deleting the oldest by modification time first.
 */
package com.seldafen.ads.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class CacheUtils {

    private static final String TAG = "CacheUtils";

    private static String dirStr = null;
    /**
     * Upper bound on cache entries used by updateCache; the count includes every directory entry,
     * .tmp files too.
     */
    private static final int MAT_FILE_NUM = 50;
    /**
     * Keys are Utils.toMd5 of a URL and the value is always true, so only the presence of a key
     * matters.
     */
    private static ConcurrentHashMap<String, Boolean> downloadMap = new ConcurrentHashMap<>();

    public static void download(final String url) {
        SLog.d(TAG, "download url:" + url);
        // If the final file exists, no key is added; otherwise putIfAbsent claims the URL
        // atomically and returns non-null when another call already holds it, so two callers
        // cannot both start the same fetch.
        if (isFileExist(url) || downloadMap.putIfAbsent(Utils.toMd5(url), true) != null) {
            SLog.d(TAG, "file exists or is downloading");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadVideo(url);
            }
        }).start();
    }

    private static void downloadVideo(String url) {
        SLog.d(TAG, "downloadVideo url:" + url);
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection con = null;
        try {
            // A leftover .tmp from an earlier interrupted fetch is deleted so new data starts from
            // an empty file.
            String tmPath = getTempPath(url);
            File file = new File(tmPath);
            if (file.exists()) file.delete();

            String md5Str = Utils.toMd5(url);
            downloadMap.put(md5Str, true);

            URL vu = new URL(url);
            con = (HttpURLConnection) vu.openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            con.setRequestMethod("GET");
            int code = con.getResponseCode();
            // follow up to three redirects
            int count = 3;
            // Each non-200 response is treated as a redirect and followed through its Location
            // header at most three times: with count 3 the checks see 3, 2 and 1 and proceed, and
            // a fourth non-200 sees 0 and stops.
            while (code != HttpURLConnection.HTTP_OK) {
                if (count-- <= 0) break;
                String redirect = con.getHeaderField("Location");
                con.disconnect();
                con = (HttpURLConnection) (new URL(redirect)).openConnection();
                con.setConnectTimeout(30000);
                con.setReadTimeout(30000);
                con.setRequestMethod("GET");
                code = con.getResponseCode();
            }
            code = con.getResponseCode();
            // Only a 200 writes anything; any other final code leaves no file, and the finally
            // block frees the URL for a later attempt.
            if (code == HttpURLConnection.HTTP_OK) {
                SLog.d(TAG, "request code 200");
                input = con.getInputStream();
                output = new FileOutputStream(file);
                int byteread;
                byte[] buffer = new byte[4096];
                while ((byteread = input.read(buffer)) != -1) {
                    output.write(buffer, 0, byteread);
                }
                output.flush();
                // The rename gives the complete temp file the name that isFileExist and getPath
                // look for.
                File cachedFile = new File(getPath(url));
                file.renameTo(cachedFile);
                downloadMap.remove(md5Str);
                SLog.d(TAG, "downloaded:" + url);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (con != null) con.disconnect();
            // The key is removed here on failure too, so a later download call can try the same
            // URL again.
            downloadMap.remove(Utils.toMd5(url));
        }
    }

    /**
     * Computes the directory once and caches it in dirStr; when Utils.CONTEXT is null or the
     * external files directory is unavailable it returns null without caching, so later calls try
     * again.
     */
    public static String getCacheDir() {
        if (dirStr != null) return dirStr;
        if (Utils.CONTEXT == null) return null;
        try {
            File file = Utils.CONTEXT.getExternalFilesDir(null);
            if (file != null) {
                dirStr = file.getAbsoluteFile() + File.separator + "djt_video" + File.separator;
                File dirFile = new File(dirStr);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return dirStr;
    }

    /**
     * Returns null when no cache directory resolves, an empty list when the directory does not
     * exist, and otherwise all entries sorted oldest first.
     */
    private static ArrayList<File> getCacheFiles() {
        String dir = getCacheDir();
        if (dir == null) return null;
        File fd = new File(dir);
        ArrayList<File> files = new ArrayList<>();
        if (fd.exists()) {
            File[] files_list = fd.listFiles();
            if (files_list != null) {
                for (File f : files_list) {
                    if (f != null) {
                        f.getName();
                        files.add(f);
                    }
                }
            }
            sortFileByModifyTime(files);
        }
        return files;
    }

    public static String getPath(String url) {
        String fileName = Utils.toMd5(url);
        return getCacheDir() + fileName + ".mp4";
    }

    private static String getTempPath(String url) {
        String path = getPath(url);
        return path + ".tmp";
    }

    /**
     * Counts every entry in the cache directory, including .tmp files and subdirectories, and
     * returns 0 when the directory cannot be resolved.
     */
    private static int getTotalNumber() {
        String dir = getCacheDir();
        if (dir == null) return 0;
        File fd = new File(dir);
        int i = 0;
        if (fd.exists()) {
            File[] files = fd.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null) i++;
                }
            }
        }
        return i;
    }

    /**
     * A URL counts as downloading while its key is in downloadMap, which download adds and
     * downloadVideo removes when it ends.
     */
    private static boolean isDownloading(String url) {
        String  md5 = Utils.toMd5(url);
        Boolean is  = downloadMap.get(md5);
        if (is != null) {
            SLog.d(TAG, "file is downloading");
            return true;
        }
        return false;
    }

    /**
     * Only the final .mp4 name is checked, so a fetch still writing its .tmp file reports false.
     */
    public static boolean isFileExist(String url) {
        String path = getPath(url);
        File file = new File(path);
        if (file.exists()) {
            SLog.d(TAG, "file exists" + path);
            return true;
        }
        SLog.d(TAG, "file not exists" + path);
        return false;
    }

    // selection sort, oldest first
    private static void sortFileByModifyTime(ArrayList<File> fileList) {
        // Each lastModified is read once into mans so the passes below compare stored values;
        // flag_array marks entries already moved to the output.
        if (fileList == null || fileList.size() < 2) return;
        int size = fileList.size();
        long[] mans = new long[size];
        int index = 0;
        for (File f : fileList) {
            mans[index] = f.lastModified();
            index++;
        }
        ArrayList<File> files = new ArrayList<>(size);
        boolean[] flag_array = new boolean[size];
        while (files.size() < size) {
            // first is the lowest index not yet picked and is the starting candidate for this
            // pass.
            int first = 0;
            for (int i = 0; i < size; i++) {
                if (flag_array[i]) {
                    first++;
                } else {
                    break;
                }
            }
            int min = first;
            long temp = mans[min];
            for (int i = first + 1; i < size; i++) {
                if (flag_array[i]) continue;
                // Strict less-than keeps the lower index when times are equal. With times 30, 10
                // and 20, pass one picks index 1, pass two index 2 and pass three index 0, giving
                // 10, 20, 30.
                if (mans[i] < temp) {
                    temp = mans[i];
                    min = i;
                }
            }
            flag_array[min] = true;
            files.add(fileList.get(min));
        }
        // The list is refilled in place so the caller's reference sees the sorted order.
        fileList.clear();
        fileList.addAll(files);
    }

    /**
     * Runs on a new thread; when more than 50 entries exist it walks the oldest-first list and
     * deletes until 50 remain, so 53 entries lose their three oldest.
     */
    public static void updateCache() {
        SLog.d(TAG, "updateCache");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int num = getTotalNumber();
                if (num > MAT_FILE_NUM) {
                    SLog.d(TAG, "updateCache start");
                    ArrayList<File> files = getCacheFiles();
                    if (files != null) {
                        int total = files.size();
                        for (File file : files) {
                            if (file != null) {
                                if (total > MAT_FILE_NUM) {
                                    SLog.d(TAG, "file deleted: " + file.getName());
                                    file.delete();
                                    total--;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }
}
