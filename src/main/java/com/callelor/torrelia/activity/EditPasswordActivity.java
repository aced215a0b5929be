/*
 * Lets a user reset the password for a mobile number, prefilled from the cached user, in two
 * network steps. A tap on the get-code view checks the number and requests an SMS code; a code-1
 * reply locks that view behind a 60-second countdown. A tap on the OK button checks the code and
 * both password fields locally, then sends the reset request. A code-1 reply closes the screen,
 * while a code-2 reply lists several accounts on that number in a non-cancelable dialog whose
 * spinner picks one for a second reset request carrying its user id. The countdown timer is
 * created once, reused, and cancelled in onDestroy.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.LocationSpinnerAdapter;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.MultiUser;
import com.alvolio.android.open.tool.JsonUtils;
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

public class EditPasswordActivity extends BaseActivity implements View.OnClickListener {


    private EditText phoneInput;
    private EditText codeInput;
    private TextView getCodeButton;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    /**
     * Created on the first successful code request and restarted on later ones; cancelled and
     * cleared in onDestroy.
     */
    private CountDownTimer countDownTimer;
    /**
     * Spinner labels built from the code-2 account list in the same order as that list, so a
     * spinner position is also an index into the accounts.
     */
    private List<String> userRoles;
    private NiceSpinner userSpinner;
    /**
     * Spinner position of the chosen account; set back to 0 each time the dialog is built, so
     * confirming without touching the spinner picks the first account.
     */
    private int selectedUserIndex;

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_password;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        phoneInput = findViewById(R.id.et_username);
        codeInput = findViewById(R.id.et_verification_code);
        getCodeButton = findViewById(R.id.tv_get_verification_code);
        newPasswordInput = findViewById(R.id.et_new_password);
        confirmPasswordInput = findViewById(R.id.et_again_new_password);
    }

    @Override
    public void initData() {

    }

    /**
     * Both clickable views route to onClick below; the phone field is prefilled from UserCache but
     * stays editable, and whatever it holds at tap time is what gets sent.
     */
    @Override
    public void initEvent() {
        getCodeButton.setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        String mobile = UserCache.user(this).getMobile();
        phoneInput.setText(mobile);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_verification_code:
                requestVerifyCode();
                break;
            case R.id.btn_ok:
                submitPasswordReset();
                break;
        }
    }

    /**
     * Checks the trimmed number is non-empty and exactly 11 characters before any request, e.g. a
     * 10-character entry stops here with a toast and nothing is sent.
     */
    private void requestVerifyCode() {
        String phoneNumber = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtils.showLong("请输入手机号");
            return;
        }
        if (phoneNumber.length() != 11) {
            ToastUtils.showLong("请输入正确的手机号");
            return;
        }

        // GET with the number as the mobile query parameter, tagged with mContext.
        OkGo.<AMBaseDto<Empty>>get(Constants.getSmsCodeUrl)
                .tag(mContext)
                .params("mobile", phoneNumber, new boolean[0])
                .execute(new NewsCallback<AMBaseDto<Empty>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                        super.onStart(request);
                        // showLoading here and dismissLoading in onFinish bracket the request, so
                        // the indicator is cleared on success and on error alike.
                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        // The server message is shown for every reply, but only code 1 starts the
                        // countdown, so a rejected request leaves the get-code view usable.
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
                        dismissLoading();

                    }
                });

    }

    private void startCountDown() {
        // Disabled first so the code cannot be requested again while waiting; a repeat call
        // restarts the existing timer rather than creating a second one.
        getCodeButton.setEnabled(false);
        if (countDownTimer != null) {
            countDownTimer.start();
            return;
        }
        // 60 000 ms in total with a tick every 1 000 ms; each tick shows whole seconds left, e.g.
        // 59 400 ms remaining shows 59 with the seconds suffix.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getCodeButton.setText((millisUntilFinished / 1000) + "秒");
            }

            @Override
            public void onFinish() {
                countDownTimer.cancel();
                // When the wait ends the label switches to the retry text and the view is enabled
                // again.
                getCodeButton.setText("重新获取");
                getCodeButton.setEnabled(true);
            }
        };
        countDownTimer.start();
    }

    /**
     * All fields are trimmed, so surrounding spaces in the passwords are dropped before comparing.
     * Checks run in order (code, new password, confirmation, equality) and stop at the first
     * failure with a toast.
     */
    private void submitPasswordReset() {
        String phoneNumber = phoneInput.getText().toString().trim();
        String verificationCode = codeInput.getText().toString().trim();
        String newPassword = newPasswordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();

        if (TextUtils.isEmpty(verificationCode)) {
            ToastUtils.showLong("请输入验证码");
            return;
        }
        if (TextUtils.isEmpty(newPassword)) {
            ToastUtils.showLong("请输入新密码");
            return;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            ToastUtils.showLong("请再次输入新密码");
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            ToastUtils.showLong("两次密码输入不一致");
            return;
        }

        resetPassword(phoneNumber, verificationCode, newPassword, confirmPassword);
    }

    /**
     * Sends type=reset with the number, code and both password fields. The reply is read as a raw
     * string and parsed by hand because what its data holds depends on its code.
     */
    private void resetPassword(String username, String verificationCode, String password, String rePassword) {
        OkGo.<String>get(Constants.resetPasswordUrl)
                .tag(mContext)
                .params("type", "reset", new boolean[0])
                .params("mobile", username, new boolean[0])
                .params("verify_code", verificationCode, new boolean[0])
                .params("new_password", password, new boolean[0])
                .params("new_re_password", rePassword, new boolean[0])
                .execute(new com.lzy.okgo.callback.StringCallback() {
                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);
                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        // Loading is dismissed here and in onError rather than in onFinish.
                        dismissLoading();
                        String responseBody = response.body();
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);

                            // A missing code or msg key throws JSONException, which the outer
                            // catch only logs, so the user then sees no message.
                            int status = jsonObject.getInt("code");
                            String message = jsonObject.getString("msg");

                            if (status == 1) {
                                ToastUtils.showLong(message);
                                ActivityNavigator.finishActivity(mContext);
                            } else if (status == 2) {
                                // Stays null if data is absent, since the inner catch only logs.
                                String dataString = null;
                                try {
                                    dataString = jsonObject.getString("data");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                List<MultiUser> users = JsonUtils.fromJson(dataString,
                                        new TypeToken<List<MultiUser>>() {
                                        }.getType());

                                // Each label is the role alone, or the role followed by the
                                // company in parentheses when the company is non-empty, e.g. role
                                // "admin" with company "North" gives "admin(North)".
                                userRoles = new ArrayList<>();
                                for (MultiUser user : users) {
                                    String role = user.getRole();
                                    String company = user.getCompany();
                                    if (TextUtils.isEmpty(company)) {
                                        userRoles.add(role);
                                    } else {
                                        userRoles.add(role + "(" + company + ")");
                                    }
                                }

                                selectedUserIndex = 0;

                                // 显示多选用户弹窗
                                AlertDialog dialog = new AlertDialog.Builder(mContext)
                                        .setView(R.layout.dialog_second_reset_pwd)
                                        .setCancelable(false)
                                        .show();
                                // The dialog is built non-cancelable, so these two views are the
                                // only way to close it; cancel just closes it and leaves this
                                // screen open with no reset done.
                                dialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
                                    dialog.dismiss();
                                });
                                // Confirm sends the second request for the account at
                                // selectedUserIndex, reusing the phone, code and password from the
                                // first request.
                                dialog.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
                                    // 确定用户
                                    resetPasswordForUser(users.get(selectedUserIndex).getId(), username, verificationCode, password, rePassword);
                                    dialog.dismiss();
                                });

                                // The listener keeps selectedUserIndex in step with the spinner;
                                // the adapter gets userRoles, whose order matches users.
                                userSpinner = dialog.findViewById(R.id.nsMultiUser);
                                userSpinner.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(NiceSpinner parent, View view, int position, long id) {
                                        selectedUserIndex = position;
                                    }
                                });
                                userSpinner.setAdapter(new LocationSpinnerAdapter(EditPasswordActivity.this,
                                        R.layout.item_spinner, userRoles, getResources()));
                            } else {
                                // Any other code shows the server message and the screen stays
                                // open for another try.
                                ToastUtils.showLong(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        super.onError(response);
                        dismissLoading();
                        // The toast text comes from the exception attached to the failed response.
                        ToastUtils.showLong(response.getException().getMessage());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }
                });
    }

    /**
     * Same request as resetPassword, but it adds the chosen account's user_id and leaves out
     * new_re_password. Code 1 closes the screen; any other code only shows the message, with no
     * further account choice.
     */
    private void resetPasswordForUser(int id, String username, String verificationCode, String password, String rePassword) {
        OkGo.<String>get(Constants.resetPasswordUrl)
                .tag(mContext)
                .params("type", "reset", new boolean[0])
                .params("mobile", username, new boolean[0])
                .params("verify_code", verificationCode, new boolean[0])
                .params("new_password", password, new boolean[0])
                .params("user_id", id, new boolean[0])
                .execute(new com.lzy.okgo.callback.StringCallback() {
                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);
                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        dismissLoading();
                        String responseBody = response.body();
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);

                            int status = jsonObject.getInt("code");
                            String message = jsonObject.getString("msg");

                            if (status == 1) {
                                ToastUtils.showLong(message);
                                ActivityNavigator.finishActivity(mContext);
                            } else {
                                ToastUtils.showLong(message);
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
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the pending countdown stops its callbacks from touching views of a destroyed
        // activity; the reference is cleared too.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

}
