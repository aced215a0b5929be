// Stand-in for the unserved OkGo 3.0.4 library: saves the response body to a file, reporting
// downloadProgress on the main thread, and delivers the file.
package com.lzy.okgo.callback;

import android.os.Environment;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.ResponseBody;

public abstract class FileCallback extends AbsCallback<File> {

    private static final long REFRESH_INTERVAL_MS = 300;

    private final String destFileDir;
    private final String destFileName;

    /** Saves into external storage's "download" folder, under the last segment of the URL. */
    public FileCallback() {
        this(null, null);
    }

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        String dir = destFileDir;
        if (TextUtils.isEmpty(dir)) {
            dir = Environment.getExternalStorageDirectory() + File.separator + "download";
        }
        String name = destFileName;
        if (TextUtils.isEmpty(name)) {
            // This stub takes the name only from the last URL path segment. OkGo first looks for a
            // file name in the Content-Disposition response header and falls back to the URL only
            // when there is none.
            List<String> segments = response.request().url().pathSegments();
            name = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
            if (TextUtils.isEmpty(name)) name = "nofilename";
        }
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create folder " + folder);
        }
        File file = new File(folder, name);

        ResponseBody body = response.body();
        if (body == null) return null;
        long total = body.contentLength();
        long current = 0;
        long lastRefresh = 0;
        InputStream in = body.byteStream();
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                current += read;
                long now = System.currentTimeMillis();
                if (now - lastRefresh >= REFRESH_INTERVAL_MS) {
                    lastRefresh = now;
                    postProgress(Progress.of(current, total));
                }
            }
            out.flush();
        } finally {
            out.close();
            response.close();
        }
        postProgress(Progress.of(current, current));
        return file;
    }

    private void postProgress(final Progress progress) {
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                downloadProgress(progress);
            }
        });
    }
}
