package com.callelor.torrelia.adapter;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.Billing;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alvolio.android.open.tool.NumberFormatter;

import java.text.SimpleDateFormat;

/**
 * One row per Billing.BillingModel. Month, fee, status and application date are shown as the model
 * holds them; only the fee goes through NumberFormatter.
 */
public class BillManagementAdapter extends BaseQuickAdapter<Billing.BillingModel, BaseViewHolder> {

    private static final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy年MM月");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");

    public BillManagementAdapter() {
        super(R.layout.item_bill_management_type_3);
    }

    @Override
    protected void convert(BaseViewHolder helper, Billing.BillingModel item) {
        helper.a(R.id.payer_name, item.getPayer_name());
        helper.a(R.id.settlement_month, item.getSettlement_month());
        helper.a(R.id.real_fee, NumberFormatter.format(item.getReal_fee(), 2));
        helper.a(R.id.status, item.getStatus());
        helper.a(R.id.application_date, item.getApplication_date());
        helper.aR(R.id.settlement_month);
    }
}
