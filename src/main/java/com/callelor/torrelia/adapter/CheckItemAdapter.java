/*
 * Shows a task's check items as rows with checkboxes. Tapping a row flips that item's select flag,
 * independently of every other item.
 */
package com.callelor.torrelia.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.Task;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class CheckItemAdapter extends BaseQuickAdapter<Task.TaskModel.TaskCheckItems, BaseViewHolder> {

    public CheckItemAdapter() {
        super(R.layout.item_check_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, final Task.TaskModel.TaskCheckItems item) {
        helper.setText(R.id.tv_name, item.getName());
        // The checkbox only mirrors item.isSelect(); the model holds the state. A tap anywhere on
        // the row flips the flag, and notifyDataSetChanged rebinds every row so the box repaints
        // from the model.
        final CheckBox cbSelect = helper.getView(R.id.cb_select);
        cbSelect.setChecked(item.isSelect());
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.setSelect(!item.isSelect());
                notifyDataSetChanged();
            }
        });
    }
}
