/*
 * Chooses the endpoint from the current role and sends an authenticated GET tagged with the given
 * context. It posts the count to the EventBus only when the response succeeds and contains a
 * count; a failed request posts nothing.
 */
package com.callelor.torrelia.common;

import android.content.Context;

import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.RejectCount;
import com.callelor.torrelia.event.RejectCountEvent;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Fetches the numbers of rejected tasks (or repair orders for roles 95, 96) and posts them as a
 * RejectCountEvent.
 */
public class UpdateRejectCount {

    private static UpdateRejectCount mInstance;

    public static UpdateRejectCount getInstance() {
        if (mInstance == null) {
            mInstance = new UpdateRejectCount();
        }
        return mInstance;
    }

    public void update(Context context) {
        int role = Role.get();
        // Maintenance supervisors and repairmen get the repair-order count; every other role gets
        // the task count.
        String url = (role == Role.MAINTENANCESUPERVISOR || role == Role.REPAIRMAN)
                ? Constants.rejectFixCountUrl : Constants.rejectCountUrl;
        OkGo.<AMBaseDto<RejectCount>>get(url)
                .tag(context)
                .headers("auth-token", UserCache.token(context))
                .execute(new NewsCallback<AMBaseDto<RejectCount>>() {
                    @Override
                    public void onSuccess(Response<AMBaseDto<RejectCount>> response) {
                        AMBaseDto<RejectCount> body = response.body();
                        // Code 1, data and the count itself are all checked, so a RejectCountEvent
                        // never carries a null count.
                        if (body.code == 1 && body.data != null && body.data.getCount() != null) {
                            EventBus.getDefault().post(new RejectCountEvent(body.data.getCount()));
                        }
                    }
                });
    }
}
