// Stand-in for the unserved OkGo 3.0.4 library: turns a request into another form of call
// (OkRx2's ObservableResponse makes an RxJava Observable of it).
package com.lzy.okgo.adapter;

import com.lzy.okgo.request.base.Request;

public interface CallAdapter<T, E> {

    E adapt(Request<T, ? extends Request> request);
}
