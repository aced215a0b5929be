/*
 * A lazily created singleton. Each update sends an authenticated GET tagged with the caller's
 * context and, on success, posts the Amount to the EventBus for its subscribers. A failed request
 * or a response the server rejects posts nothing.
 */
package com.callelor.torrelia.common;

import android.content.Context;

import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Amount;
import com.callelor.torrelia.event.AmountEvent;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Fetches the user's balance and posts it as an AmountEvent.
 */
public class UpdateAmount {

    private static UpdateAmount mInstance;

    public static UpdateAmount getInstance() {
        if (mInstance == null) {
            mInstance = new UpdateAmount();
        }
        return mInstance;
    }

    public void update(Context context) {
        OkGo.<AMBaseDto<Amount>>get(Constants.amountUrl)
                .tag(context)
                .headers("auth-token", UserCache.token(context))
                .execute(new NewsCallback<AMBaseDto<Amount>>() {
                    @Override
                    public void onSuccess(Response<AMBaseDto<Amount>> response) {
                        AMBaseDto<Amount> body = response.body();
                        // Code 1 marks success, and a response without data is ignored, so
                        // subscribers never receive a null amount.
                        if (body.code == 1 && body.data != null) {
                            EventBus.getDefault().post(new AmountEvent(body.data));
                        }
                    }
                });
    }
}
