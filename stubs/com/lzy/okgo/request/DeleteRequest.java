// Stand-in for the unserved OkGo 3.0.4 library: a DELETE request; its params go in the body like a POST's.
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.BodyRequest;

import okhttp3.RequestBody;

public class DeleteRequest<T> extends BodyRequest<T, DeleteRequest<T>> {

    public DeleteRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request generateRequest(RequestBody requestBody) {
        return newRequestBuilder().delete(requestBody).url(url).build();
    }
}
