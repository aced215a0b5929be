// Stand-in for the unserved OkGo 3.0.4 library: a request body that reports uploadProgress to the
// callback on the main thread while it is written.
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ProgressRequestBody extends RequestBody {

    private static final long REFRESH_INTERVAL_MS = 300;

    private final RequestBody delegate;
    private final Callback<?> callback;

    public ProgressRequestBody(RequestBody delegate, Callback<?> callback) {
        this.delegate = delegate;
        this.callback = callback;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long current;
            private long lastRefresh;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                current += byteCount;
                long now = System.currentTimeMillis();
                if (now - lastRefresh >= REFRESH_INTERVAL_MS || current == total) {
                    lastRefresh = now;
                    postProgress(Progress.of(current, total));
                }
            }
        });
        delegate.writeTo(counting);
        counting.flush();
    }

    private void postProgress(final Progress progress) {
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                callback.uploadProgress(progress);
            }
        });
    }
}
