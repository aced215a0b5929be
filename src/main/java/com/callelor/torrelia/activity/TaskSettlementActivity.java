package com.callelor.torrelia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.MyTaskParams;
import com.callelor.torrelia.common.TaskParams;
import com.callelor.torrelia.common.TaskType;
import com.callelor.torrelia.fragment.TaskFragment;
import com.alvolio.android.open.base.BaseActivity;

/**
 * The tasks behind one settlement: hosts a TaskFragment in settlement mode, which loads
 * settlementUrl/{id} and shows the rows as my-task rows. TaskUploadActivity hosts its list the same way.
 */
public class TaskSettlementActivity extends BaseActivity {

    private static final String EXTRA_SETTLEMENT_ID = "settlementId";

    public static Intent createIntent(Context context, int settlementId) {
        Intent intent = new Intent(context, TaskSettlementActivity.class);
        intent.putExtra(EXTRA_SETTLEMENT_ID, settlementId);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_task_settlement;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // TaskFragment of type 17 keeps its paging in MyTaskParams, which is only set once a
        // my-task list has been opened.
        if (MyTaskParams.get() == null) {
            MyTaskParams.update(TaskParams.create());
        }
        if (savedInstanceState == null) {
            TaskFragment fragment = TaskFragment.newInstance();
            fragment.setArguments(taskArguments());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_task_container, fragment)
                    .commit();
        }
    }

    /** The hosted TaskFragment's arguments: the my-task list (17) of this settlement. */
    protected Bundle taskArguments() {
        Bundle args = new Bundle();
        args.putInt("type", TaskType.MY_TASK);
        args.putBoolean("isFirstItem", true);
        args.putInt("settlementTaskId", getIntent().getIntExtra(EXTRA_SETTLEMENT_ID, 0));
        return args;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }
}
