// Stand-in for the unserved OkGo 3.0.4 library: a POST request.
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.BodyRequest;

import okhttp3.RequestBody;

public class PostRequest<T> extends BodyRequest<T, PostRequest<T>> {

    public PostRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request generateRequest(RequestBody requestBody) {
        return newRequestBuilder().post(requestBody).url(url).build();
    }
}
