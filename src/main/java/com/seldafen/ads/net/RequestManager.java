/*
 * Lazily created singleton owning one daemon worker thread: addRequest queues a send on it, so
 * reports go out one at a time in submission order, and each retry is scheduled back onto the same
 * thread after RETRY_DELAY_MS. The failure count is kept on the ReportEvent itself through
 * incrementCount and getCount.
 */
package com.seldafen.ads.net;

import android.text.TextUtils;

import com.seldafen.ads.utils.SLog;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 上报队列：ReportEvent 的 name 为地址，params 拼为查询参数，依次在后台线程以 GET 发送；
 * 失败（网络错误或 4xx/5xx）后延时重试，累计失败 MAX_COUNT 次后丢弃。响应内容忽略。
 */
public class RequestManager {
    private static final String TAG = "RequestManager";
    /**
     * Retrying stops once the event's count, incremented after each failed attempt, reaches this
     * value.
     */
    private static final int MAX_COUNT = 3;
    private static final long RETRY_DELAY_MS = 5 * 1000;
    private static final int TIMEOUT = 10 * 1000;

    private static RequestManager mInstance;

    /**
     * A daemon thread does not keep the process alive; a single thread means sends and retries
     * never overlap.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ads-report");
            thread.setDaemon(true);
            return thread;
        }
    });

    private RequestManager() {
    }

    public static synchronized RequestManager getInstance() {
        if (mInstance == null) {
            mInstance = new RequestManager();
        }
        return mInstance;
    }

    public void addRequest(final ReportEvent reportEvent) {
        // The name is the target URL, so events without one are dropped before queuing.
        if (reportEvent == null || TextUtils.isEmpty(reportEvent.getName())) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                send(reportEvent);
            }
        });
    }

    private void send(final ReportEvent reportEvent) {
        String url = buildUrl(reportEvent);
        try {
            int code = HttpUtil.get(url, TIMEOUT);
            // Any code below 400, redirects included, counts as delivered.
            if (code < 400) {
                SLog.d(TAG, "report ok: " + url);
                return;
            }
            SLog.e(TAG, "report code:" + code + " " + url);
        } catch (Throwable e) {
            SLog.e(TAG, "report failed: " + url, e);
        }
        reportEvent.incrementCount();
        if (reportEvent.getCount() < MAX_COUNT) {
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    send(reportEvent);
                }
            }, RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
        } else {
            SLog.e(TAG, "report dropped: " + url);
        }
    }

    /**
     * The name with the params appended as a URL-encoded query ("?" or "&" added only when needed, so
     * an address ending in "?" takes them directly).
     */
    private static String buildUrl(ReportEvent reportEvent) {
        String url = reportEvent.getName();
        Map<String, String> params = reportEvent.getParams();
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        // addRequest rejects empty names, so the URL has a last character here.
        char last = url.charAt(url.length() - 1);
        if (url.indexOf('?') < 0) {
            builder.append('?');
        } else if (last != '?' && last != '&') {
            builder.append('&');
        }
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                builder.append('&');
            }
            first = false;
            builder.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return builder.toString();
    }

    /**
     * A null key or value is sent as an empty string; if encoding fails the raw text is used.
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
