/*
 * Runs a password-reset flow for an account identified by phone number and SMS code.
 * requestSmsCode fetches the code, and startCountDown locks the code button for 60 seconds after a
 * successful request. submitResetForm either hands the number and code to ModifyPasswordActivity,
 * when both new-password fields are empty, or validates the new password and calls resetPassword.
 * resetPassword parses the reply itself: code 1 closes the screen, while code 2 lists several
 * matching accounts in a dialog. That dialog's spinner writes selectedUserIndex, and confirming
 * calls resetPasswordForUser with the chosen account's id. onDestroy cancels the timer.
 */
package com.callelor.torrelia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.alvolio.android.open.tool.JsonUtils;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.MultiUser;
import com.callelor.torrelia.adapter.LocationSpinnerAdapter;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.base.Request;
import com.google.gson.reflect.TypeToken;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.angmarch.views.NiceSpinner;
import org.angmarch.views.OnSpinnerItemSelectedListener;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText usernameInput;
    private EditText verifyCodeInput;
    private TextView getCodeButton;
    private Button nextStepButton;

    private EditText newPasswordInput;
    private EditText againNewPasswordInput;

    /**
     * Created by the first successful code request, restarted by later ones, and cancelled and
     * cleared in onDestroy.
     */
    private CountDownTimer countDownTimer;

    /**
     * These three fields are set only while handling a code 2 reply. userRoles holds the spinner
     * labels in the same order as the parsed account list, so selectedUserIndex indexes both.
     */
    private NiceSpinner userSpinner;
    private List<String> userRoles;
    private int selectedUserIndex;

    @Override
    public int getLayoutId() {
        return R.layout.activity_reset_password;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        usernameInput = findViewById(R.id.et_username);
        verifyCodeInput = findViewById(R.id.et_verification_code);
        getCodeButton = findViewById(R.id.tv_get_verification_code);
        nextStepButton = findViewById(R.id.btn_next_step);
        newPasswordInput = findViewById(R.id.et_new_password);
        againNewPasswordInput = findViewById(R.id.et_again_new_password);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {
        // Only the code button and the next-step button get click listeners; onClick ignores every
        // other view.
        getCodeButton.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_verification_code:
                requestSmsCode();
                break;
            case R.id.btn_next_step:
                submitResetForm();
                break;
            default:
                break;
        }
    }

    private void requestSmsCode() {
        // The trimmed number must be non-empty and exactly 11 characters long; any characters of
        // that length pass.
        String username = usernameInput.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            ToastUtils.showLong("请输入手机号");
            return;
        }

        if (username.length() != 11) {
            ToastUtils.showLong("请输入正确的手机号");
            return;
        }

        // Sends a GET with the number as a query parameter, tagged with mContext so that requests
        // from this context can be cancelled together by tag.
        OkGo.<AMBaseDto<Empty>>get(Constants.getSmsCodeUrl)
                .tag(mContext)
                .params("mobile", username)
                .execute(
                        new NewsCallback<AMBaseDto<Empty>>() {
                            @Override
                            public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                                super.onStart(request);

                                showLoading();
                            }

                            @Override
                            public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                                // msg is shown whatever the code is; only code 1 starts the
                                // countdown and locks the button.
                                ToastUtils.showLong(response.body().msg);

                                if (response.body().code == 1) {
                                    startCountDown();
                                }
                            }

                            @Override
                            public void onError(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                                super.onError(response);
                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();

                                // Dismissing loading in onFinish clears it after both success and
                                // error.
                                dismissLoading();
                            }
                        }
                );
    }

    private void startCountDown() {
        // The button is disabled before the timer starts, so it cannot send another request during
        // the count.
        getCodeButton.setEnabled(false);

        // A timer from an earlier request is restarted from the full 60 seconds rather than
        // replaced.
        if (countDownTimer != null) {
            countDownTimer.start();
        } else {
            countDownTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division truncates the seconds: 42,700 ms remaining shows 42.
                    getCodeButton.setText(millisUntilFinished / 1000 + "秒");
                }

                @Override
                public void onFinish() {
                    // At the end, the button gets its resend label and is enabled again.
                    countDownTimer.cancel();
                    getCodeButton.setText("重新获取");
                    getCodeButton.setEnabled(true);
                }
            }.start();
        }
    }

    private void submitResetForm() {
        String username = usernameInput.getText().toString().trim();
        String verifyCode = verifyCodeInput.getText().toString().trim();
        String newPwd = newPasswordInput.getText().toString().trim();
        String againNewPwd = againNewPasswordInput.getText().toString().trim();

        // Each check stops at the first failure with a toast. The number and code are required on
        // both paths below.
        if (TextUtils.isEmpty(username)) {
            ToastUtils.showLong("请输入手机号");
            return;
        }

        if (username.length() != 11) {
            ToastUtils.showLong("请输入正确的手机号");
            return;
        }

        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtils.showLong("请输入验证码");
            return;
        }

        // With both new-password fields left empty, the next step is ModifyPasswordActivity; its
        // RESULT_OK closes this screen too (onActivityResult, request code 0).
        if (TextUtils.isEmpty(newPwd) && TextUtils.isEmpty(againNewPwd)) {
            Bundle bundle = new Bundle();
            // The next screen receives the number and code in its bundle under the keys username
            // and verify_code.
            bundle.putString("username", username);
            bundle.putString("verify_code", verifyCode);
            ActivityNavigator.startForResultWithBundle(this, ModifyPasswordActivity.class, bundle, 0);
            return;
        }

        // From here on, at least one new-password field is filled, so an empty field is reported
        // instead of opening the next screen. For example, filling only the first field gives the
        // enter-again prompt.
        if (TextUtils.isEmpty(newPwd)) {
            ToastUtils.showLong("请输入新密码");
            return;
        }

        if (TextUtils.isEmpty(againNewPwd)) {
            ToastUtils.showLong("请再次输入新密码");
            return;
        }

        // Both values are compared after trimming, so a password with a trailing space matches the
        // same password without it.
        if (!newPwd.equals(againNewPwd)) {
            ToastUtils.showLong("两次密码输入不一致");
            return;
        }

        resetPassword(username, verifyCode, newPwd, againNewPwd);
    }

    private void resetPassword(String username, String verifyCode, String newPwd, String againNewPwd) {
        // The raw body is parsed here with org.json, which lets the code 2 branch read an account
        // list from the data field.
        OkGo.<String>get(Constants.resetPasswordUrl)
                .tag(mContext)
                .params("type", "reset")
                .params("mobile", username)
                .params("verify_code", verifyCode)
                .params("new_password", newPwd)
                .params("new_re_password", againNewPwd)
                .execute(new com.lzy.okgo.callback.StringCallback() {

                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);

                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        // Loading is dismissed before parsing, so it is cleared even when the
                        // parsing below throws.
                        dismissLoading();

                        String data = response.body();
                        // getInt and getString throw JSONException when code or msg is missing or
                        // the body is not JSON. The outer catch only prints it, so no toast is
                        // shown.
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            int code = jsonObject.getInt("code");
                            String msg = jsonObject.getString("msg");
                            if (code == 1) {
                                ToastUtils.showLong(msg);
                                ActivityNavigator.finishActivity(mContext);
                            } else if (code == 2) {
                                // Several accounts match this mobile number; let the user choose one
                                String userInfo = null;
                                try {
                                    userInfo = jsonObject.getString("data");
                                } catch (JSONException jsonException) {
                                    jsonException.printStackTrace();
                                }

                                TypeToken<List<MultiUser>> typeToken = new TypeToken<List<MultiUser>>() {
                                };
                                // Each MultiUser becomes one label: the role alone, or the role
                                // followed by the company in parentheses. For example, role A with
                                // company B gives A(B).
                                List<MultiUser> users = JsonUtils.fromJson(userInfo, typeToken.getType());
                                userRoles = new ArrayList<>();
                                for (MultiUser userEntity : users) {
                                    String role = userEntity.getRole();
                                    String company = userEntity.getCompany();
                                    if (TextUtils.isEmpty(company)) {
                                        userRoles.add(role);
                                    } else {
                                        userRoles.add(role + "(" + company + ")");
                                    }
                                }
                                // Reset to 0, so confirming without touching the spinner uses the
                                // first account in the list.
                                selectedUserIndex = 0;

                                // Because the dialog is not cancelable, back presses and outside
                                // taps do not close it; only its two buttons dismiss it.
                                AlertDialog dialog = new AlertDialog.Builder(mContext)
                                        .setView(R.layout.dialog_second_reset_pwd)
                                        .setCancelable(false)
                                        .show();
                                // Cancel only closes the dialog: no request is sent and the
                                // entered form stays as it is.
                                dialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
                                    dialog.dismiss();
                                });
                                dialog.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
                                    // Picks the account at the spinner position stored in
                                    // selectedUserIndex and resends the reset with its id. The
                                    // dialog closes as soon as the request is queued, without
                                    // waiting for the reply.
                                    resetPasswordForUser(users.get(selectedUserIndex).getId(), username, verifyCode, newPwd, againNewPwd);
                                    dialog.dismiss();
                                });
                                userSpinner = dialog.findViewById(R.id.nsMultiUser);
                                userSpinner.setOnSpinnerItemSelectedListener(
                                        new OnSpinnerItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(NiceSpinner parent, View view, int position, long id) {
                                                // Records every selection, so the confirm handler
                                                // always reads the latest position.
                                                selectedUserIndex = position;
                                            }
                                        }
                                );
                                // The adapter shows userRoles, which were built in the same order
                                // as users, so each spinner position maps to the matching account.
                                userSpinner.setAdapter(new LocationSpinnerAdapter(ResetPasswordActivity.this,
                                        R.layout.item_spinner, userRoles, getResources()));
                            } else {
                                // Any other code only shows msg and leaves the form open for
                                // editing.
                                ToastUtils.showLong(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        super.onError(response);

                        // Clears loading before showing the failure's exception message.
                        dismissLoading();

                        ToastUtils.showLong(response.getException().getMessage());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    /**
     * Sends the reset again with the mobile number, code, new password and the user_id of the
     * account chosen in the dialog.
     */
    private void resetPasswordForUser(int userId, String username, String verifyCode, String newPwd, String againNewPwd) {
        OkGo.<String>get(Constants.resetPasswordUrl)
                .tag(mContext)
                .params("type", "reset")
                .params("mobile", username)
                .params("verify_code", verifyCode)
                .params("new_password", newPwd)
                .params("user_id", userId)
                .execute(new com.lzy.okgo.callback.StringCallback() {

                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);

                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        // Here code 1 closes the screen and any other code just shows msg. A body
                        // that is not valid JSON is printed and nothing is shown.
                        dismissLoading();

                        String data = response.body();
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            int code = jsonObject.getInt("code");
                            String msg = jsonObject.getString("msg");
                            if (code == 1) {
                                ToastUtils.showLong(msg);
                                ActivityNavigator.finishActivity(mContext);
                            } else {
                                ToastUtils.showLong(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        super.onError(response);

                        dismissLoading();

                        ToastUtils.showLong(response.getException().getMessage());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or a different request code leaves this screen open, so the user can
        // try again or enter new passwords here.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            ActivityNavigator.finishActivity(mContext);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling stops pending ticks from touching the button after destruction. Setting the
        // field to null lets a later startCountDown build a new timer.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
