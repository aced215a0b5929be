/*
 * Renders each Billing.BillingModel as a bill row in item_bill_management_type_3. The row shows
 * the payer name next to the billing fields, and the settlement month is a tappable child view
 * that the hosting screen handles.
 */
package com.callelor.torrelia.adapter;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.Billing;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alvolio.android.open.tool.NumberUtils;

import java.text.SimpleDateFormat;

/**
 * One row per Billing.BillingModel. Month, fee, status and application date are shown as the model
 * holds them; only the fee goes through NumberUtils.
 */
public class BillManagementAdapter extends BaseQuickAdapter<Billing.BillingModel, BaseViewHolder> {

    private static final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy年MM月");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");

    public BillManagementAdapter() {
        super(R.layout.item_bill_management_type_3);
    }

    @Override
    protected void convert(BaseViewHolder helper, Billing.BillingModel item) {
        helper.setText(R.id.payer_name, item.getPayer_name());
        helper.setText(R.id.settlement_month, item.getSettlement_month());
        // The fee is formatted with 2 passed as the digits argument. The text fields are set
        // exactly as the model returns them.
        helper.setText(R.id.real_fee, NumberUtils.format(item.getReal_fee(), 2));
        helper.setText(R.id.status, item.getStatus());
        helper.setText(R.id.application_date, item.getApplication_date());
        // addOnClickListener sends taps on the settlement month to the adapter's child-click
        // listener, which the host screen sets. Taps elsewhere on the row are not handled here.
        helper.addOnClickListener(R.id.settlement_month);
    }
}
