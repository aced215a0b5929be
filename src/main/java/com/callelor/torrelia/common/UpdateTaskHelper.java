/*
 * Picks the state endpoint from the role and posts the slot id, operation code and reason with the
 * user's token. When the change is accepted it returns the server's UpdateTask through
 * CallBack.success. A refused change shows the server's message in a long toast, a failed request
 * shows the exception message, and in neither case is the callback called.
 */
package com.callelor.torrelia.common;

import android.content.Context;

import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.UpdateTask;
import com.alvolio.android.open.tool.ToastUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;

/**
 * Sends a change of a task's state (an operation code: 2 give up, 3 uploaded, 4 pass, 5 reject,
 * 6 draft saved, 7 withdraw to re-shoot) with its reason. Repair orders (roles 95, 96) go to the fix
 * endpoint. The callback runs only when the server accepts the change.
 */
public class UpdateTaskHelper {

    private static UpdateTaskHelper mInstance;

    public static UpdateTaskHelper getInstance() {
        if (mInstance == null) {
            mInstance = new UpdateTaskHelper();
        }
        return mInstance;
    }

    public void update(Context context, int slotId, int status, String reason, final CallBack callBack) {
        int role = Role.get();
        // Same role test as UpdateRejectCount: supervisors and repairmen change repair orders, and
        // all other roles change tasks.
        String url = (role == Role.MAINTENANCESUPERVISOR || role == Role.REPAIRMAN)
                ? Constants.fixStateUrl : Constants.taskStateUrl;
        OkGo.<AMBaseDto<UpdateTask>>post(url)
                .tag(context)
                .headers("auth-token", UserCache.token(context))
                .params("slot_id", slotId)
                .params("status", status)
                .params("reason", reason)
                .execute(new NewsCallback<AMBaseDto<UpdateTask>>() {
                    @Override
                    public void onSuccess(Response<AMBaseDto<UpdateTask>> response) {
                        if (response.body().code == 1) {
                            // A null callback is allowed when the caller only needs the change
                            // sent.
                            if (callBack != null) {
                                callBack.success(response.body().data);
                            }
                        } else {
                            ToastUtils.showLong(response.body().msg);
                        }
                    }

                    @Override
                    public void onError(Response<AMBaseDto<UpdateTask>> response) {
                        super.onError(response);
                        ToastUtils.showLong(response.getException().getMessage());
                    }
                });
    }

    public interface CallBack {
        void success(UpdateTask updateTask);
    }
}
