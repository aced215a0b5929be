/*
 * Edits a single wechatId string. The current value arrives as an intent extra and prefills the
 * input. Pressing OK checks the trimmed input and then either just closes or returns the new value
 * to the caller as a result.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.callelor.torrelia.R;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.ToastUtils;

public class WechatBindingActivity extends BaseActivity {

    private EditText weChatIdInput;
    private String originalWeChatId;

    @Override
    public int getLayoutId() {
        return R.layout.activity_wechat_binding;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        originalWeChatId = getIntent().getStringExtra("wechatId");
        weChatIdInput = contentView.findViewById(R.id.et_wechat_id);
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

    @Override
    public void initData() {
        if (!TextUtils.isEmpty(originalWeChatId)) {
            weChatIdInput.setText(originalWeChatId);
            // Moves the cursor to the end of the prefilled text.
            weChatIdInput.setSelection(weChatIdInput.getText().length());
        }
    }

    private void submitBinding() {
        // The input is trimmed before the checks, so " abc " counts as equal to an original "abc".
        // Blank input only shows a toast and keeps the screen open.
        String weChatId = weChatIdInput.getText().toString().trim();

        if (TextUtils.isEmpty(weChatId)) {
            ToastUtils.showLong("请输入微信号");
        } else {
            // An unchanged value finishes without RESULT_OK, so the caller gets nothing to apply.
            if (weChatId.equals(originalWeChatId)) {
                ActivityNavigator.finishActivity(mContext);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("wechatId", weChatId);
                // The new ID is returned under "wechatId".
                ActivityNavigator.finishWithResult(mContext, bundle, RESULT_OK);
            }
        }
    }
}
