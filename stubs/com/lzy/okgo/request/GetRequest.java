// Stand-in for the unserved OkGo 3.0.4 library: a GET request; params go in the query string.
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

public class GetRequest<T> extends Request<T, GetRequest<T>> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected RequestBody generateRequestBody() {
        return null;
    }

    @Override
    protected okhttp3.Request generateRequest(RequestBody requestBody) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) throw new IllegalArgumentException("unexpected url: " + url);
        HttpUrl.Builder urlBuilder = parsed.newBuilder();
        for (Map.Entry<String, List<String>> param : urlParamsMap.entrySet()) {
            for (String value : param.getValue()) urlBuilder.addEncodedQueryParameter(encode(param.getKey()), encode(value));
        }
        return newRequestBuilder().get().url(urlBuilder.build()).build();
    }

    /**
     * Keys and values are URL-encoded whole, as OkGo does, so JSON values (braces included) reach the server intact.
     */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
