/*
 * Parses a URL and builds an Android DownloadManager request object for it.
 */
package com.seldafen.ads.utils;

import android.app.DownloadManager;
import android.net.Uri;

public class FileDownloader {

    public static void download(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
    }
}
