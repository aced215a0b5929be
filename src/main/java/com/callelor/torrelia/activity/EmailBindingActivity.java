/*
 * Edits the email that EditPersonalInformationActivity passes in as the "email" extra. On OK the
 * trimmed input is checked: an empty value shows a toast and stays on screen, an unchanged value
 * closes with no result, and a new value is returned under "email" with RESULT_OK, the key the
 * caller reads for request 24.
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

/**
 * 绑定邮箱
 */

public class EmailBindingActivity extends BaseActivity {

    private String originalEmail;
    private EditText emailInput;

    @Override
    public int getLayoutId() {
        return R.layout.activity_email_binding;
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        // Kept to prefill the field and to detect an unchanged submission.
        originalEmail = getIntent().getStringExtra("email");
        emailInput = view.findViewById(R.id.et_email);
    }

    @Override
    public void initEvent() {
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });
    }

    @Override
    public void initData() {
        if (!TextUtils.isEmpty(originalEmail)) {
            emailInput.setText(originalEmail);
            // Places the cursor after the prefilled text.
            emailInput.setSelection(emailInput.getText().length());
        }
    }

    private void submitEmail() {
        String email = emailInput.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            ToastUtils.showLong("请输入邮箱");
            return;
        }
        // An unchanged email closes without a result, so the caller sends no update request.
        if (email.equals(originalEmail)) {
            ActivityNavigator.finishActivity(mContext);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        ActivityNavigator.finishWithResult(mContext, bundle, RESULT_OK);
    }

}
