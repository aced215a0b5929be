/*
 * Shows the user's account balance and leads to the bill page and to withdrawal. initView
 * registers the activity with the default EventBus, and onDestroy unregisters it. In between, each
 * onResume asks UpdateAmount to refresh. The shown balance and the amount field change only when
 * an AmountEvent reaches onMessageEvent on the main thread. The withdrawal row reads that cached
 * amount.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.UpdateAmount;
import com.callelor.torrelia.event.AmountEvent;
import com.callelor.torrelia.widget.TitleBar;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.NumberUtils;
import com.alvolio.android.open.tool.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccountBalanceActivity extends BaseActivity {

    private TextView amountView;
    /**
     * Last balance received from an AmountEvent. It stays 0 until one arrives, so withdrawal is
     * refused before the first update.
     */
    private double amount = 0;


    @Override
    public int getLayoutId() {
        return R.layout.activity_account_balance;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        amountView = contentView.findViewById(R.id.tv_amount);
        EventBus.getDefault().register(this);
    }

    @Override
    public void initEvent() {
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setOnTitleBarClickListener(new TitleBar.RightClickListener() {
            @Override
            public void onRightClick() {
                ActivityNavigator.openPage(mContext, BillManagementActivity.class);
            }
        });
        findViewById(R.id.ll_balance_withdrawal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a positive balance opens WithdrawalActivity, passing it under the "amount"
                // key. Zero or a negative value shows an insufficient-balance toast instead.
                if (amount > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("amount", amount);
                    ActivityNavigator.openPage(mContext, WithdrawalActivity.class, bundle);
                } else {
                    ToastUtils.showLong("余额不足");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, not just the first, so a refresh is requested again
        // when the user comes back from withdrawal or the bill page.
        UpdateAmount.getInstance().update(mContext);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AmountEvent event) {
        if (event != null) {
            amount = event.amount.getAmount();
            amountView.setText(NumberUtils.format(amount, 2));
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
