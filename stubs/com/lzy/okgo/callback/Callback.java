// Stand-in for the unserved OkGo 3.0.4 library: what a request reports to. Every method but
// convertResponse is called on the Android main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public interface Callback<T> extends Converter<T> {

    /** Before the request is sent. */
    void onStart(Request<T, ? extends Request> request);

    /** The response arrived and convertResponse returned its result. */
    void onSuccess(Response<T> response);

    /** The request failed, the server answered 404 or 5xx, or convertResponse threw. */
    void onError(Response<T> response);

    /** After onSuccess or onError. */
    void onFinish();

    void uploadProgress(Progress progress);

    void downloadProgress(Progress progress);
}
