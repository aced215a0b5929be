// Stand-in for the unserved OkRx2 2.0.2 library (OkGo's RxJava 2 adapter): makes an OkGo request an
// Observable that, when subscribed, sends the request on the subscribing thread, converts the
// answer with the request's converter, and emits the Response, or fails with its exception.
package com.lzy.okrx2.adapter;

import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

public class ObservableResponse<T> implements CallAdapter<T, Observable<Response<T>>> {

    @Override
    public Observable<Response<T>> adapt(final Request<T, ? extends Request> request) {
        return Observable.create(new ObservableOnSubscribe<Response<T>>() {
            @Override
            public void subscribe(ObservableEmitter<Response<T>> emitter) throws Exception {
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        okhttp3.Call call = request.getRawCall();
                        if (call != null) call.cancel();
                    }
                });
                Response<T> response = request.executeSync(request.getConverter());
                if (emitter.isDisposed()) return;
                if (response.isSuccessful()) {
                    emitter.onNext(response);
                    emitter.onComplete();
                } else {
                    emitter.onError(response.getException());
                }
            }
        });
    }
}
