/*
 * Keeps downloaded ad images as files under the app's external files directory, named by the MD5
 * of their URL. loadBitmap first decodes the cached file. On a miss it downloads the URL,
 * following up to three redirects, writes the body to the cache path, checks the size against
 * Content-Length and decodes the result from disk. Failure paths return null and remove a partly
 * written file. The download runs on the calling thread, and Android rejects network calls on the
 * main thread.
 */
package com.seldafen.ads.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.seldafen.ads.utils.SLog;
import com.seldafen.ads.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片本地缓存
 */
public class ImageCache {
    public static final String separator = File.separator;
    /**
     * Set once the external directory resolves; while it is null, every getCacheDir call tries
     * again.
     */
    private static String cacheDir = null;

    /**
     * 从图片文件中获取图片
     */

    public static Bitmap decodeBitmapFile(String path) {
        SLog.d("ImageCache", "fromFileToBitmap: " + path);
        Bitmap bm = null;
        // A missing file returns null without decoding; BitmapFactory also returns null for data
        // it cannot read.
        if (new File(path).exists()) {
            try {
                // Out-of-memory and bad-argument errors are swallowed, so a file too large or
                // invalid to decode reads as a cache miss.
                bm = BitmapFactory.decodeFile(path);
            } catch (OutOfMemoryError | IllegalArgumentException e) {

            }
        }
        return bm;
    }

    /**
     * 获取当前缓存的文件夹路径
     */

    public static String getCacheDir() {
        if (cacheDir != null) {
            return cacheDir;
        }

        // With no context nothing is cached, so a later call made after the context is set can
        // still succeed.
        Context context = Utils.CONTEXT;
        if (context == null) {
            return null;
        }

        try {
            // getExternalFilesDir can return null when external storage is unavailable, and
            // cacheDir then stays null.
            File root = context.getExternalFilesDir(null);
            if (root != null) {
                // The path ends with the separator, for example <external files>/ad_cache/, so
                // getCachePath can append the file name directly.
                cacheDir = root.getAbsoluteFile() + separator + "ad_cache" + separator;
                File f = new File(cacheDir);
                if (!f.exists()) {
                    f.mkdirs();
                }
            }
        } catch (Throwable e) {

        }
        return cacheDir;
    }

    /**
     * 图片文件路径
     */

    public static String getCachePath(String url) {
        // Example: a non-empty URL maps to <cacheDir><md5 of url>.pic; a null cache directory or
        // an empty URL gives null.
        return getCacheDir() == null || TextUtils.isEmpty(url) ? null : getCacheDir() + Utils.toMd5(url) + ".pic";
    }

    /**
     * 加载图片
     *
     * @param url
     * @return
     */

    public static Bitmap loadBitmap(String url) {


        //从文件本地缓存中去拿图片
        String cachePath = getCachePath(url);
        Bitmap bitmap = null;
        if (cachePath != null) {
            bitmap = decodeBitmapFile(cachePath);
        }

        // A null cachePath also leads here. Opening the output stream with a null path then
        // throws, and the method returns null.
        if (bitmap == null) {
            SLog.d("ImageCache", "request img from internet url:" + url);

            HttpURLConnection conn = null;
            InputStream iStream = null;
            FileOutputStream oStream = null;
            try {
                int code = 200;

                URL _url = new URL(url);
                //-------通过HTTP请求得到图片的下载的返回码，并进行重定向，以此获得图片的正确下载地址
                conn = (HttpURLConnection) _url.openConnection();
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                conn.setRequestMethod("GET");

                //可能存在重定向，重试3次
                int retry = 3; //重试3次
                code = conn.getResponseCode();
                // Any non-200 code is treated as a redirect to the Location header, followed at
                // most three times; after that the last code decides. Example: four 302 replies in
                // a row end the loop still at 302, and nothing is downloaded. A missing Location
                // makes new URL throw, and the catch returns null.
                while (code != HttpURLConnection.HTTP_OK && retry-- > 0) {
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    // Each hop disconnects the previous connection and opens a fresh one with the
                    // same timeouts.
                    conn = (HttpURLConnection) new URL(location).openConnection();
                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    conn.setRequestMethod("GET");

                    code = conn.getResponseCode();
                }

                if (code == HttpURLConnection.HTTP_OK) {
                    SLog.d("ImageCache", "request code 200");

                    //-------下载图片
                    //读取输入流中的数据
                    int length = conn.getContentLength();
                    iStream = conn.getInputStream();

                    int len = 0;
                    int size = 0;
                    byte[] bt = new byte[1024];
                    oStream = new FileOutputStream(cachePath);

                    //每次读取1024大小的数据，存取buff数组中
                    //如果已经读完了，返回-1
                    while ((len = iStream.read(bt)) != -1) {

                        //从文件输出流中写数据
                        oStream.write(bt, 0, len);

                        //记录已经写入文件的数据，便于之后判断是否写完了整个文件
                        size += len;
                    }

                    //关闭输入流
                    iStream.close();

                    //清空字节输出流里面的数据
                    oStream.flush();

                    //关闭输出流
                    oStream.close();

                    SLog.d("ImageCache", "loadImage, length:" + length + ", size:" + size);
                    // getContentLength is -1 when the server sends no length, so the check is
                    // skipped. Otherwise a short body, for example 4096 of 5000 bytes, deletes the
                    // file and returns null.
                    if (length <= 0 || length == size) {
                        bitmap = decodeBitmapFile(cachePath);
                    } else {
                        new File(cachePath).delete();
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
                // Removes a partly written file so the next call does not decode it as a cache
                // hit.
                if (cachePath != null) {
                    new File(cachePath).delete();
                }
            } finally {
                // On the success path the streams are already closed; these calls cover exits
                // through an exception.
                closeQuietly(iStream);
                closeQuietly(oStream);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        return bitmap;
    }

    /**
     * Close errors are ignored so that cleanup in finally cannot replace the method's result with
     * an exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
