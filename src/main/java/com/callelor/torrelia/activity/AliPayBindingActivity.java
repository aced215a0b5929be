/*
 * Lets the user enter or edit an Alipay account id and hands it back to the calling screen.
 * initView reads any existing id from the "aliPayId" extra and finds the input field. initData
 * then prefills the field, so it depends on initView having run first. Confirming returns
 * RESULT_OK with the new id only when it differs from the old one.
 */
package com.callelor.torrelia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.callelor.torrelia.R;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.ToastUtils;

public class AliPayBindingActivity extends BaseActivity {

    private String aliPayId;
    private EditText aliPayInput;

    @Override
    public int getLayoutId() {
        return R.layout.activity_ali_pay_binding;
    }

    @Override
    public void initData() {
        if (!TextUtils.isEmpty(aliPayId)) {
            aliPayInput.setText(aliPayId);
            // Puts the cursor after the prefilled text so typing continues at the end.
            aliPayInput.setSelection(aliPayInput.getText().length());
        }
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        aliPayId = getIntent().getStringExtra("aliPayId");
        aliPayInput = contentView.findViewById(R.id.et_ali_pay_id);
    }

    @Override
    public void initEvent() {
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBinding();
            }
        });
    }

    private void submitBinding() {
        String newAliPayId = aliPayInput.getText().toString().trim();
        if (TextUtils.isEmpty(newAliPayId)) {
            ToastUtils.showLong("请输入支付宝号");
            return;
        }

        // aliPayId may be absent when no account was bound before
        if (newAliPayId.equals(aliPayId)) {
            ActivityNavigator.finishCurrent(mContext);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("aliPayId", newAliPayId);
            ActivityNavigator.finishWithResult(mContext, bundle, Activity.RESULT_OK);
        }
    }

}
