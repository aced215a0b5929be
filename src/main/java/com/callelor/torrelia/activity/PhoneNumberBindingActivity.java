/*
 * Lets the user confirm or change a phone number, request an SMS code for it, and submit the
 * number and code to the user-info update endpoint. initView fills the input from the
 * "phoneNumber" Intent extra, and onClick sends the two buttons to requestSmsCode or
 * validateAndBind. A code request the server accepts starts a 60-second countdown on the get-code
 * button. That countdown lives in countDownTimer, which onDestroy cancels. A successful bind
 * clears the cached user, removes the push alias, closes open activities and opens LoginActivity.
 */
package com.callelor.torrelia.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.JpushUtils;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Empty;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.base.Request;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.ToastUtils;

public class PhoneNumberBindingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Only used to prefill phoneInput, so it is null when the activity is started without the
     * "phoneNumber" extra.
     */
    private String phoneNumber; // 传入的手机号
    private EditText phoneInput; // 手机号输入框
    private EditText verificationCodeInput; // 验证码输入框
    private TextView getCodeButton; // 获取验证码按钮
    /**
     * Created on the first accepted code request, reused by later requests, and set back to null
     * in onDestroy.
     */
    private CountDownTimer countDownTimer; // 倒计时定时器

    @Override
    public int getLayoutId() {
        return R.layout.activity_phone_number_binding;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // 从 Intent 中获取传入的手机号
        phoneNumber = getIntent().getStringExtra("phoneNumber");

        // 初始化视图
        phoneInput = findViewById(R.id.et_username);
        verificationCodeInput = findViewById(R.id.et_verification_code);
        getCodeButton = findViewById(R.id.tv_get_verification_code);

        // 回显手机号
        phoneInput.setText(phoneNumber);
    }

    @Override
    public void initEvent() {
        // 设置点击事件监听器
        getCodeButton.setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    /**
     * Both buttons share this listener; clicks from any other view id do nothing.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_ok) {
            // 点击“确定”按钮时，调用校验和绑定逻辑
            validateAndBind();
        } else if (viewId == R.id.tv_get_verification_code) {
            // 点击“获取验证码”按钮时，调用获取验证码逻辑
            requestSmsCode();
        }
    }

    /**
     * The button is disabled before the timer starts, so no second request can be sent while a
     * countdown runs. An existing timer is restarted instead of building a new one.
     */
    private void startCountDown() {
        getCodeButton.setEnabled(false); // 禁用按钮
        if (countDownTimer != null) {
            countDownTimer.start();
            return;
        }
        countDownTimer = new CountDownTimer(60000, 1000) { // 倒计时 60 秒，每秒更新一次
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction: 59800 ms left shows "59秒", and the last
                // tick before the end shows "0秒" or "1秒" depending on timing.
                getCodeButton.setText((millisUntilFinished / 1000) + "秒");
            }

            @Override
            public void onFinish() {
                countDownTimer.cancel();
                // Only here does the button become clickable again; the timer object stays in
                // countDownTimer so startCountDown can restart it.
                getCodeButton.setText("重新获取");
                getCodeButton.setEnabled(true); // 恢复按钮可点击
            }
        }.start();
    }

    /**
     * Checks the number locally, then sends a GET with the "mobile" parameter. The countdown
     * starts only when the server answers code 1, so a rejected request leaves the button enabled
     * for a retry.
     */
    private void requestSmsCode() {
        String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showLong("请输入手机号");
            return;
        }
        // Only the length is checked: "1380013800" (10 digits) is rejected, but any 11 characters
        // pass.
        if (phone.length() != 11) {
            ToastUtils.showLong("请输入正确的手机号");
            return;
        }
        OkGo.<AMBaseDto<Empty>>get(Constants.getSmsCodeUrl)
                .tag(mContext)
                .params("mobile",phone)
                .execute(new NewsCallback<AMBaseDto<Empty>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                        super.onStart(request);
                        // Paired with dismissLoading in onFinish, which OkGo calls after either
                        // onSuccess or onError.
                        showLoading();
                    }
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        // The server message is shown whether or not the request succeeded.
                        ToastUtils.showLong(response.body().msg);
                        if(response.body().code == 1){
                            startCountDown();
                        }
                    }
                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        // Error display is left to NewsCallback; no toast is added here.
                        super.onError(response);
                    }
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismissLoading();
                    }
                });
    }

    /**
     * Same phone checks as requestSmsCode plus a non-empty code; nothing checks that a code was
     * actually requested first.
     */
    private void validateAndBind() {
        // 校验手机号和验证码
        String phone = phoneInput.getText().toString().trim();
        String code = verificationCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showLong("请输入手机号");
            return;
        }
        if (phone.length() != 11) {
            ToastUtils.showLong("请输入正确的手机号");
            return;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtils.showLong("请输入验证码");
            return;
        }
        // bindPhone reads the phone field again itself, so only the code is passed in.
        bindPhone(code);

    }

    /**
     * POSTs key "mobile", the trimmed phone as "value" and the code as "verify_code", with the
     * cached token in the "auth-token" header.
     */
    private void bindPhone(String code) {
        OkGo.<AMBaseDto<Empty>>post(Constants.updateUserInfo)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("key","mobile")
                .params("value",phoneInput.getText().toString().trim())
                .params("verify_code",code)
                .execute(new NewsCallback<AMBaseDto<Empty>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                        super.onStart(request);
                        showLoading();
                    }
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        // Here the loading view is dismissed in onSuccess and onError, because
                        // this callback's onFinish does not dismiss it.
                        dismissLoading();
                        // Any code other than 1 is treated as failure, and its message is shown as
                        // a toast.
                        if (response.body().code == 1) {
                            new AlertDialog.Builder(mContext)
                                    .setMessage("绑定成功，请重新登录")
                                    .setCancelable(false)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The cache and push alias are cleared before
                                            // activities are closed and LoginActivity is started,
                                            // so the login screen opens without the old session.
                                            UserCache.clear(mContext);
                                            JpushUtils.delJpushAlias(mContext);
                                            ActivityNavigator.finishAllActivities();
                                            ActivityNavigator.startActivity(mContext, LoginActivity.class);
                                        }
                                    })
                                    .show();

                        } else {
                            ToastUtils.showLong(response.body().msg);
                        }
                    }
                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        super.onError(response);
                        dismissLoading();
                        // Shows the message of the exception carried by the failed response.
                        ToastUtils.showLong(response.getException().getMessage());
                    }
                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks from updating the button after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel(); // 释放计时器资源
            countDownTimer = null;
        }
    }

}
