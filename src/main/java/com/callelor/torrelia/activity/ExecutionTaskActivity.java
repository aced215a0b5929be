/*
 * Adds the slot-change section to the inherited execution screen. It hides the repair date and
 * result rows, shows the shift checkbox, and shows or hides the shifted-slot fields along with it.
 * The shifted values are written into the draft before the base save runs and are sent again with
 * the upload request. Both paths read them through shifted, so while the box is unchecked every
 * shifted field is stored and sent as null.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.entity.CheckItemValues;
import com.callelor.torrelia.entity.TaskItemValues;
import com.callelor.torrelia.entity.TaskUploadQueue;
import com.callelor.torrelia.widget.TitleBar;
import com.alvolio.android.open.tool.JsonUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Executes a monitoring task (extras "taskDetails" and "slotId"): the capture, draft and upload
 * flows of ExecutionFixActivity, without a repair result and with the slot change (补位). The draft
 * keeps the slot change and the range and quality limits, and the upload goes to uploadTaskUrl
 * with the fields TaskFragment's bulk upload sends.
 */
public class ExecutionTaskActivity extends ExecutionFixActivity {

    private CheckBox shiftCheck;
    private View shiftLayout;
    private EditText shiftedSlotNoEdit;
    private EditText shiftedLocation1Edit;
    private EditText shiftedLocation2Edit;
    private EditText shiftedLocation3Edit;

    @Override
    public void initView(Bundle savedInstanceState, View mainView) {
        // Runs first so the base class has bound its views before these rows are hidden and the
        // extra fields are looked up.
        super.initView(savedInstanceState, mainView);
        ((TitleBar) mainView.findViewById(R.id.title_bar)).setTitle("执行任务");
        mainView.findViewById(R.id.ll_fix_date).setVisibility(View.GONE);
        mainView.findViewById(R.id.ll_fix_result).setVisibility(View.GONE);
        shiftCheck = mainView.findViewById(R.id.cb_shift);
        shiftCheck.setVisibility(View.VISIBLE);
        shiftLayout = mainView.findViewById(R.id.ll_shift);
        shiftedSlotNoEdit = mainView.findViewById(R.id.et_shifted_slotno);
        shiftedLocation1Edit = mainView.findViewById(R.id.et_shifted_location1);
        shiftedLocation2Edit = mainView.findViewById(R.id.et_shifted_location2);
        shiftedLocation3Edit = mainView.findViewById(R.id.et_shifted_location3);
    }

    /** A restored draft brings its slot change back. */
    @Override
    public void initData() {
        super.initData();
        // Only a draft with flag 1 reopens the section; with no draft, or with flag 0, nothing
        // here is changed.
        if (uploadQueue != null && uploadQueue.getShift_flag() == 1) {
            shiftCheck.setChecked(true);
            // The section is made visible directly here, not through the checkbox listener.
            shiftLayout.setVisibility(View.VISIBLE);
            shiftedSlotNoEdit.setText(uploadQueue.getShifted_slotno());
            shiftedLocation1Edit.setText(uploadQueue.getShifted_location1());
            shiftedLocation2Edit.setText(uploadQueue.getShifted_location2());
            shiftedLocation3Edit.setText(uploadQueue.getShifted_location3());
        }
    }

    @Override
    public void initEvent() {
        super.initEvent();
        // Only visibility changes; typed values stay in the fields while the box is unchecked, but
        // shifted ignores them.
        shiftCheck.setOnCheckedChangeListener((buttonView, isChecked) ->
                shiftLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE));
    }

    @Override
    protected boolean hasFixResult() {
        return false;
    }

    @Override
    protected boolean saveUploadQueue(TaskUploadQueue queue, List<CheckItemValues> checkItemValues, int fixResult) {
        // Overwritten from the task model on every save, so a re-saved draft takes the task's
        // current limits.
        queue.setLimited_range(taskModel.getLimitedRange());
        queue.setStrict_quality(taskModel.getStrictQuality());
        // Stored as 1 or 0, the same encoding that initData checks when restoring.
        queue.setShift_flag(shiftCheck.isChecked() ? 1 : 0);
        queue.setShifted_slotno(shifted(shiftedSlotNoEdit));
        queue.setShifted_location1(shifted(shiftedLocation1Edit));
        queue.setShifted_location2(shifted(shiftedLocation2Edit));
        queue.setShifted_location3(shifted(shiftedLocation3Edit));
        // The base save runs last so it persists the queue with these fields already set, and its
        // result is returned unchanged.
        return super.saveUploadQueue(queue, checkItemValues, fixResult);
    }

    @Override
    protected PostRequest uploadRequest(int fix_code) {
        // With no saved draft, an empty list is serialized into task_item_values.
        List<TaskItemValues> taskItemValues = uploadQueue != null ? uploadQueue.getTaskItemValues() : new ArrayList<>();
        // The shifted fields are read at send time from the current checkbox and text, not from
        // the draft.
        return OkGo.post(Constants.uploadTaskUrl)
                .params("campaign_id", taskModel.getCampaign())
                .params("task_item_values", JsonUtils.toJson(taskItemValues))
                .params("shift_flag", shiftCheck.isChecked() ? 1 : 0)
                .params("shifted_slotno", shifted(shiftedSlotNoEdit))
                .params("shifted_location1", shifted(shiftedLocation1Edit))
                .params("shifted_location2", shifted(shiftedLocation2Edit))
                .params("shifted_location3", shifted(shiftedLocation3Edit));
    }

    /** The typed value of a slot-change field, or null when the slot has not changed. */
    private String shifted(EditText edit) {
        // Trims the text, so "  A12 " becomes "A12"; an empty field gives an empty string, not
        // null, while the box is checked.
        return shiftCheck.isChecked() ? edit.getText().toString().trim() : null;
    }
}
