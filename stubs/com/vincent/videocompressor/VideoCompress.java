// Stand-in for the unserved VideoCompressor library (com.vincent.videocompressor, in the modified build
// the app calls with a target width and height). There is no transcoder here: the source video is copied
// to the destination unchanged, on a background thread, and the listener is told of the start, the
// progress (per cent of bytes copied), and success or failure on the main thread.
package com.vincent.videocompressor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VideoCompress {

    private static final String TAG = "VideoCompress";

    private VideoCompress() {
    }

    /**
     * Compresses srcPath into destPath at width x height (here: copies it); the listener's calls come
     * on the main thread.
     */
    public static void compressVideo(final String srcPath, final String destPath, final CompressListener listener,
                                     int width, int height) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable start = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart();
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean success = copy(srcPath, destPath, listener, mainHandler);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener == null) {
                                    return;
                                }
                                if (success) {
                                    listener.onSuccess();
                                } else {
                                    listener.onFail();
                                }
                            }
                        });
                    }
                }, TAG).start();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            mainHandler.post(start);
        }
    }

    private static boolean copy(String srcPath, String destPath, final CompressListener listener, Handler mainHandler) {
        File source = new File(srcPath);
        long total = source.length();
        long done = 0;
        int lastPercent = -1;
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                final int percent = total > 0 ? (int) (done * 100 / total) : 100;
                if (percent != lastPercent && listener != null) {
                    lastPercent = percent;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(percent);
                        }
                    });
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "compressing " + srcPath + " failed", e);
            new File(destPath).delete();
            return false;
        }
    }

    public interface CompressListener {

        void onStart();

        void onSuccess();

        void onFail();

        /** Progress in per cent, 0 to 100. */
        void onProgress(float percent);
    }
}
