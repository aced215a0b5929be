// Stand-in for the unserved OkGo 3.0.4 library: the common part of every request (URL, tag,
// headers, params, client) and its execution through OkHttp.
package com.lzy.okgo.request.base;

import android.os.Handler;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public abstract class Request<T, R extends Request> {

    protected String url;
    protected Object tag;
    protected int retryCount;
    protected OkHttpClient client;
    protected Converter<T> converter;
    protected Callback<T> callback;
    /** Header name to value; a later value for the same name replaces the earlier one. */
    protected final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    /** Param name to its values, in the order they were added. */
    protected final LinkedHashMap<String, List<String>> urlParamsMap = new LinkedHashMap<>();

    private volatile okhttp3.Call rawCall;

    public Request(String url) {
        this.url = url;
        this.retryCount = OkGo.getInstance().getRetryCount();
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    /** A null value leaves the header out. */
    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        if (key != null && value != null) headers.put(key, value);
        return (R) this;
    }

    /** A null value leaves the param out; isReplace (default true) false adds another value under the key. */
    @SuppressWarnings("unchecked")
    public R params(String key, String value, boolean... isReplace) {
        if (key == null || value == null) return (R) this;
        boolean replace = isReplace.length <= 0 || isReplace[0];
        List<String> values = urlParamsMap.get(key);
        if (values == null || replace) {
            values = new ArrayList<>();
            urlParamsMap.put(key, values);
        }
        values.add(value);
        return (R) this;
    }

    public R params(String key, int value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public R params(String key, long value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public R params(String key, float value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public R params(String key, double value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public R params(String key, boolean value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    /** Sends this request through the given client instead of OkGo's global one. */
    @SuppressWarnings("unchecked")
    public R client(OkHttpClient client) {
        this.client = client;
        return (R) this;
    }

    /** The converter used when the request is adapted (see adapt). */
    @SuppressWarnings("unchecked")
    public R converter(Converter<T> converter) {
        this.converter = converter;
        return (R) this;
    }

    public Converter<T> getConverter() {
        return converter;
    }

    public Object getTag() {
        return tag;
    }

    /** The OkHttp call currently sent for this request, or null before it is sent. */
    public okhttp3.Call getRawCall() {
        return rawCall;
    }

    public <E> E adapt(CallAdapter<T, E> adapter) {
        return adapter.adapt(this);
    }

    /** The body to send, or null for a request without one. */
    protected abstract RequestBody generateRequestBody();

    protected abstract okhttp3.Request generateRequest(RequestBody requestBody);

    /** A request builder with this request's tag and headers already set. */
    protected okhttp3.Request.Builder newRequestBuilder() {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        builder.tag(tag);
        return builder;
    }

    /**
     * Sends the request asynchronously. callback.onStart runs on the main thread first, the call and
     * callback.convertResponse run on a background thread, then onSuccess or onError, and onFinish,
     * run on the main thread. A call cancelled through OkGo.cancelTag reports nothing more.
     */
    public void execute(final Callback<T> callback) {
        this.callback = callback;
        final Handler delivery = OkGo.getInstance().getDelivery();
        delivery.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart(Request.this);
                OkGo.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        final Response<T> response = executeSync(callback);
                        okhttp3.Call call = rawCall;
                        if (call != null && call.isCanceled()) return;
                        delivery.post(new Runnable() {
                            @Override
                            public void run() {
                                if (response.isSuccessful()) {
                                    callback.onSuccess(response);
                                } else {
                                    callback.onError(response);
                                }
                                callback.onFinish();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Sends the request on the calling thread, retrying a failed connection up to the retry count,
     * and converts the answer. A 404 or 5xx answer, a failure or an exception from the converter
     * gives an error Response.
     */
    public Response<T> executeSync(Converter<T> converter) {
        okhttp3.Call call = null;
        okhttp3.Response raw = null;
        try {
            RequestBody body = generateRequestBody();
            if (body != null && callback != null) body = new ProgressRequestBody(body, callback);
            OkHttpClient httpClient = client != null ? client : OkGo.getInstance().getOkHttpClient();
            call = httpClient.newCall(generateRequest(body));
            rawCall = call;
            int tries = 0;
            while (true) {
                try {
                    raw = call.execute();
                    break;
                } catch (IOException e) {
                    if (call.isCanceled() || tries >= retryCount) throw e;
                    tries++;
                    call = call.clone();
                    rawCall = call;
                }
            }
            int code = raw.code();
            if (code == 404 || code >= 500) {
                raw.close();
                return Response.error(call, raw, new IOException("network error! http response code is " + code + " " + raw.message()));
            }
            T result = converter.convertResponse(raw);
            return Response.success(result, call, raw);
        } catch (Throwable t) {
            return Response.error(call, raw, t);
        }
    }
}
