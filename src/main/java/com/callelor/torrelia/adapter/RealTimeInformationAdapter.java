/*
 * Lists a task's status-change history, one row per entry with its time, status text and
 * description. It also toggles a "check more" arrow by status text and a divider based on whether
 * the row is last.
 */
package com.callelor.torrelia.adapter;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.Task;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class RealTimeInformationAdapter extends BaseQuickAdapter<Task.TaskModel.StatusChangeHistory, BaseViewHolder> {

    public RealTimeInformationAdapter(){
        super(R.layout.item_real_time_information);
    }

    @Override
    protected void convert(BaseViewHolder helper, Task.TaskModel.StatusChangeHistory item) {
        helper.setText(R.id.tv_dateline, item.getDateline());
        helper.setText(R.id.tv_status_text, item.getStatusText());
        helper.setText(R.id.tv_description, item.getDescription());

        // The test is a substring match on the status text, so a null status text throws a
        // NullPointerException here.
        if( item.getStatusText().contains("已上传") || item.getStatusText().contains("被驳回")) {
            helper.setGone(R.id.iv_check_more,true);
        }else {
            helper.setGone(R.id.iv_check_more,false);
        }
        // The flag is true for every row except the last; example: with 3 entries, positions 0 and
        // 1 pass true and position 2 passes false.
        helper.setGone(R.id.view_divider, helper.getAdapterPosition() != getData().size() - 1);
    }
}
