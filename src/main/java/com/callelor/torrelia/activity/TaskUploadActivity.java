package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.TaskParams;
import com.callelor.torrelia.common.TaskStatus;
import com.callelor.torrelia.common.TaskType;
import com.callelor.torrelia.common.TaskUploadParams;
import com.callelor.torrelia.fragment.TaskFragment;
import com.alvolio.android.open.base.BaseActivity;

/**
 * The task-upload page of the personal center: one TaskFragment of list kind TASK_UPLOAD (19),
 * which reads its filters from TaskUploadParams: the tasks in progress (3), whose drafts are saved
 * and wait for upload, with the fragment's 一键上传 that uploads those drafts.
 */
public class TaskUploadActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_task_upload;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        TaskParams params = TaskParams.create();
        params.setStatus(TaskStatus.TASK_EXECUTION);
        TaskUploadParams.update(params);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putInt("type", TaskType.TASK_UPLOAD);
            args.putBoolean("isFirstItem", true);
            TaskFragment fragment = TaskFragment.newInstance();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_task_container, fragment)
                    .commit();
        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }
}
