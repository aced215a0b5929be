/*
 * Binds each User.BankCard to an item_bank_card row that shows the bank's logo and name.
 */
package com.callelor.torrelia.adapter;

import android.widget.ImageView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.User;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alvolio.android.open.tool.ImageLoader;

public class BankCardAdapter extends BaseQuickAdapter<User.BankCard, BaseViewHolder> {

    public BankCardAdapter() {
        super(R.layout.item_bank_card);
    }

    /**
     * ImageLoader gets the logo source, the iv_logo view and ic_add_bank_card. mContext is the
     * context that BaseQuickAdapter holds for this adapter.
     */
    @Override
    protected void convert(BaseViewHolder helper, User.BankCard item) {
        //银行卡logo
        ImageLoader.load(mContext, item.getBankLogo(), (ImageView) helper.getView(R.id.iv_logo), R.drawable.ic_add_bank_card);
        //银行卡名称
        helper.setText(R.id.tv_bank_name, item.getBankName());
    }
}
