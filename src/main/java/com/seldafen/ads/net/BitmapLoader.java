package com.seldafen.ads.net;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.seldafen.ads.data.ImageCache;

/**
 * Loads one image (local cache first, then the network, via ImageCache.loadBitmap) on a new thread as soon
 * as it is created. The callback runs on that thread, so the caller moves to the UI thread itself.
 */
public class BitmapLoader {

    public interface LoadCallback {
        void onSuccess(Bitmap bitmap);

        void onFail();
    }

    public BitmapLoader(final String url, final LoadCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = TextUtils.isEmpty(url) ? null : ImageCache.loadBitmap(url);
                if (callback == null) {
                    return;
                }
                if (bitmap != null) {
                    callback.onSuccess(bitmap);
                } else {
                    callback.onFail();
                }
            }
        };
        try {
            new Thread(runnable).start();
        } catch (Throwable e) {
            if (callback != null) {
                callback.onFail();
            }
        }
    }
}
