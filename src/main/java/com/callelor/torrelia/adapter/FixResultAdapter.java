/*
 * Shows fix results as a single-choice list, using the same row layout as the check items. Tapping
 * a row toggles it and clears every other row.
 */
package com.callelor.torrelia.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.FixResultItems;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class FixResultAdapter extends BaseQuickAdapter<FixResultItems, BaseViewHolder> {

    public FixResultAdapter() {
        super(R.layout.item_check_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, final FixResultItems item) {
        helper.setText(R.id.tv_name, item.getName());
        final CheckBox cbSelect = helper.getView(R.id.cb_select);
        cbSelect.setChecked(item.isSelect());

        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Items are matched by getId, and matching items get the inverse of the tapped
                // item's state. Example: with A selected, tapping B leaves A false and B true.
                // Tapping B again leaves none selected.
                for (FixResultItems items : getData()) {
                    if (items.getId() == item.getId()) {
                        items.setSelect(!item.isSelect());
                    } else {
                        items.setSelect(false);
                    }
                }
                FixResultAdapter.this.notifyDataSetChanged();
            }
        });

    }
}
