/*
 * Shows a centred dialog, which cannot be cancelled, for accepting or rejecting one task. Two
 * options toggle their icons' selected state so that only one is selected at a time. Confirm sends
 * the chosen status for the task id through UpdateTaskHelper, and the helper's callback closes the
 * dialog and posts a TaskUpdateEvent so subscribers can refresh.
 */
package com.callelor.torrelia.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.UpdateTaskHelper;
import com.callelor.torrelia.entity.UpdateTask;
import com.callelor.torrelia.event.TaskUpdateEvent;
import com.alvolio.android.open.widget.GravityDialog;

import org.greenrobot.eventbus.EventBus;

/**
 * 任务验收
 */
public class TaskReviewDialog extends GravityDialog implements View.OnClickListener {

    private View mView;

    private ImageView passIcon;
    private ImageView refuseIcon;

    /**
     * Task identifier, passed unchanged to UpdateTaskHelper when the user confirms.
     */
    private int id;



    public TaskReviewDialog(Context context, int id) {
        super(context, 0.6f, Gravity.CENTER);
        this.id = id;
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // The layout must be inflated and set before initView, initEvent and initData run, because
        // all three look up views from mView.
        mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_task_review, null);
        setContentView(mView);
        initView();
        initEvent();
        initData();
    }


    private void initView() {
        passIcon = mView.findViewById(R.id.iv_pass);
        refuseIcon = mView.findViewById(R.id.iv_refuse);
    }

    private void initEvent() {
        mView.findViewById(R.id.ll_pass).setOnClickListener(this);
        mView.findViewById(R.id.ll_refuse).setOnClickListener(this);
        mView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        mView.findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    private void initData() {
        // Pass starts selected, so confirming without any tap still sends a status.
        passIcon.setSelected(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_pass:
                passIcon.setSelected(true);
                refuseIcon.setSelected(false);
                break;

            case R.id.ll_refuse:
                passIcon.setSelected(false);
                refuseIcon.setSelected(true);
                break;

            case R.id.btn_cancel:
                dismiss();
                break;

            case R.id.btn_confirm:
                confirm();
                break;
        }
    }

    private void confirm() {
        // Status is 4 when the pass icon is selected and 5 otherwise; the dialog is not dismissed
        // here but only once the helper invokes the callback.
        int status = passIcon.isSelected() ? 4 : 5;

        UpdateTaskHelper.getInstance().update(mContext, id, status, "", updateTask -> onUpdateFinished(updateTask));
    }

    private void onUpdateFinished(UpdateTask updateTask) {
        dismiss();
        EventBus.getDefault().post(new TaskUpdateEvent()); // 刷新任务
    }


}
