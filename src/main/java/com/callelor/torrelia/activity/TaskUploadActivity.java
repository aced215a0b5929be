package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.TaskParams;
import com.callelor.torrelia.common.TaskStatus;
import com.callelor.torrelia.common.TaskType;
import com.callelor.torrelia.common.TaskUploadParams;

/**
 * The task-upload page of the personal center: one TaskFragment of list kind TASK_UPLOAD (19),
 * which reads its filters from TaskUploadParams: the tasks in progress (3), whose drafts are saved
 * and wait for upload, with the fragment's 一键上传 that uploads those drafts.
 */
public class TaskUploadActivity extends TaskSettlementActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_task_upload;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        TaskParams params = TaskParams.create();
        params.setStatus(TaskStatus.TASK_EXECUTION);
        TaskUploadParams.update(params);
        super.initView(savedInstanceState, contentView);
    }

    @Override
    protected Bundle taskArguments() {
        Bundle args = new Bundle();
        args.putInt("type", TaskType.TASK_UPLOAD);
        args.putBoolean("isFirstItem", true);
        return args;
    }
}
