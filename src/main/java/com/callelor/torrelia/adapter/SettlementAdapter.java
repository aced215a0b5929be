/*
 * Lists settlement records, each with a checkbox whose state is stored on the model itself, so
 * selections survive view recycling. Two text views are registered as child-click targets, which
 * the library forwards to the adapter's item-child click listener.
 */
package com.callelor.torrelia.adapter;

import android.support.v7.widget.AppCompatCheckBox;
import android.widget.CompoundButton;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.Settlement;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alvolio.android.open.tool.NumberUtils;

public class SettlementAdapter extends BaseQuickAdapter<Settlement.SettlementModel, BaseViewHolder> {

    public SettlementAdapter() {
        super(R.layout.item_settlement);
    }

    @Override
    protected void convert(BaseViewHolder helper, Settlement.SettlementModel item) {
        helper.setText(R.id.tv_clearing_time, item.getPayerName());
        helper.setText(R.id.tv_created_at, item.getSettlementMonth());

        helper.setText(R.id.tv_task_count, String.valueOf(item.getTaskCount()));

        // The fee goes through NumberUtils.format with 2 as its second argument.
        helper.setText(R.id.tv_clearing_amount, NumberUtils.format(item.getRealFee(),2));

        AppCompatCheckBox compatCheckBox = helper.getView(R.id.cb_select);
        // The old listener is removed before setChecked, so restoring a recycled row's state does
        // not write it into the model previously bound to that view.
        compatCheckBox.setOnCheckedChangeListener(null);
        compatCheckBox.setChecked(item.isSelect());
        compatCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onSelectChanged(item, buttonView, isChecked));

        // Only these two views report child clicks; a tap elsewhere in the row does not.
        helper.addOnClickListener(R.id.tv_task_count);
        helper.addOnClickListener(R.id.tv_created_at);
    }
    /**
     * Only the model is updated; the adapter is not notified, so other rows do not redraw.
     */
    private static void onSelectChanged(Settlement.SettlementModel model, CompoundButton buttonView, boolean isChecked) {
        model.setSelect(isChecked);
    }
}
