/*
 * Confirmation screen shown after a successful withdrawal request. It displays the device's
 * current date and time, taken when the view is built, followed by a "submitted" label.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.DateUtils2;

public class WithdrawalOfActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_withdrawal_of;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        TextView commitView = contentView.findViewById(R.id.tv_commit_time);
        String dateTime = DateUtils2.getNowDateTime();
        commitView.setText(dateTime + "提交");
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }
}
