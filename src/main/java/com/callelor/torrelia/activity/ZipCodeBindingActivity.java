/*
 * Edits a single zipCode string. The current value arrives as an intent extra and prefills the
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

public class ZipCodeBindingActivity extends BaseActivity {

    private EditText zipCodeInput;
    private String originalZipCode;

    @Override
    public int getLayoutId() {
        return R.layout.activity_zip_code_binding;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        originalZipCode = getIntent().getStringExtra("zipCode");
        zipCodeInput = contentView.findViewById(R.id.et_zip_code);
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
        if (!TextUtils.isEmpty(originalZipCode)) {
            zipCodeInput.setText(originalZipCode);
            // Moves the cursor to the end of the prefilled text.
            zipCodeInput.setSelection(zipCodeInput.getText().length());
        }
    }

    private void submitBinding() {
        // The input is trimmed before the checks, so " 123 " counts as equal to an original "123".
        // Blank input only shows a toast and keeps the screen open.
        String zipCode = zipCodeInput.getText().toString().trim();

        if (TextUtils.isEmpty(zipCode)) {
            ToastUtils.showLong("请输入邮编");
        } else {
            // An unchanged value finishes without RESULT_OK, so the caller gets nothing to apply.
            if (zipCode.equals(originalZipCode)) {
                ActivityNavigator.finishActivity(mContext);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("zipCode", zipCode);
                // The new code is returned under "zipCode".
                ActivityNavigator.finishWithResult(mContext, bundle, RESULT_OK);
            }
        }
    }
}
