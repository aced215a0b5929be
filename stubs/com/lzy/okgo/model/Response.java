// Stand-in for the unserved OkGo 3.0.4 library: the result of a request, successful or failed.
package com.lzy.okgo.model;

import okhttp3.Call;
import okhttp3.Headers;

public final class Response<T> {

    private T body;
    private Throwable throwable;
    private Call rawCall;
    private okhttp3.Response rawResponse;

    public static <T> Response<T> success(T body, Call rawCall, okhttp3.Response rawResponse) {
        Response<T> response = new Response<>();
        response.body = body;
        response.rawCall = rawCall;
        response.rawResponse = rawResponse;
        return response;
    }

    public static <T> Response<T> error(Call rawCall, okhttp3.Response rawResponse, Throwable throwable) {
        Response<T> response = new Response<>();
        response.rawCall = rawCall;
        response.rawResponse = rawResponse;
        response.throwable = throwable;
        return response;
    }

    /** The HTTP status code, or -1 when no response arrived. */
    public int code() {
        return rawResponse == null ? -1 : rawResponse.code();
    }

    /** The HTTP status message, or null when no response arrived. */
    public String message() {
        return rawResponse == null ? null : rawResponse.message();
    }

    public Headers headers() {
        return rawResponse == null ? null : rawResponse.headers();
    }

    public boolean isSuccessful() {
        return throwable == null;
    }

    public T body() {
        return body;
    }

    public Throwable getException() {
        return throwable;
    }

    public Call getRawCall() {
        return rawCall;
    }

    public okhttp3.Response getRawResponse() {
        return rawResponse;
    }
}
