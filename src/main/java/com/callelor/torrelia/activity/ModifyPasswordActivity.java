/*
 * Runs the password-reset screen. initView reads the username and verification code from the
 * launching intent and binds the two password fields. A tap on the OK button runs submitPassword,
 * which checks the fields locally before resetPassword sends them, with the stored username and
 * code, as query parameters of a GET request. The callback shows a loading indicator while the
 * request runs and toasts the server or error message. A response code of 1 sets RESULT_OK for the
 * caller.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Empty;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.request.GetRequest;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.ToastUtils;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    /**
     * Both come from intent extras in initView and go out unchanged as the "mobile" and
     * "verify_code" parameters; either is null if its extra was not supplied.
     */
    private String username;
    private String verifyCode;

    @Override
    public int getLayoutId() {
        return R.layout.activity_modify_password;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        username = getIntent().getStringExtra("username");
        verifyCode = getIntent().getStringExtra("verify_code");

        newPasswordInput = findViewById(R.id.et_new_password);
        confirmPasswordInput = findViewById(R.id.et_again_new_password);
    }

    @Override
    public void initEvent() {
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_ok) {
            submitPassword();
        }
    }


    /**
     * Both inputs are trimmed first, so "abc " and "abc" count as equal. The checks run in order
     * (new field empty, confirm field empty, mismatch), and only the first failure shows a toast.
     */
    private void submitPassword() {
        String password = newPasswordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();

        if (TextUtils.isEmpty(password)) {
            ToastUtils.showLong("请输入新密码");
        } else if (TextUtils.isEmpty(confirmPassword)) {
            ToastUtils.showLong("请再次输入新密码");
        } else if (!password.equals(confirmPassword)) {
            ToastUtils.showLong("两次密码输入不一致");
        } else {
            resetPassword(password, confirmPassword);
        }
    }

    /**
     * The tag(mContext) call binds the request to this context, so OkGo can cancel requests by
     * that tag.
     */
    private void resetPassword(String password, String confirmPassword) {
        ((GetRequest) ((GetRequest) ((GetRequest) ((GetRequest) ((GetRequest) ((GetRequest) OkGo.get(Constants.resetPasswordUrl)
                .tag(mContext))
                .params("type", "reset"))
                .params("mobile", username))
                .params("verify_code", verifyCode))
                .params("new_password", password))
                .params("new_re_password", confirmPassword))
                .execute(new NewsCallback<AMBaseDto<Empty>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                        super.onStart(request);
                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        dismissLoading();
                        ToastUtils.showLong(response.body().msg);
                        // Only code 1 is treated as success; any other code still shows the
                        // server's message but sets no result.
                        if (response.body().code == 1) {
                            ActivityNavigator.setResult(mContext, RESULT_OK);
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        super.onError(response);
                        dismissLoading();
                        ToastUtils.showLong(response.getException().getMessage());
                    }

                    @Override
                    public void onFinish() {
                        // The loading indicator is already dismissed in onSuccess and onError, so
                        // nothing more is needed here.
                        super.onFinish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initData() {

    }
}
