// Stand-in for the unserved OkGo 3.0.4 library: turns an OkHttp response into the request's result type.
package com.lzy.okgo.convert;

public interface Converter<T> {

    /** Runs on a background thread. */
    T convertResponse(okhttp3.Response response) throws Throwable;
}
