/*
 * Runs a phone-number sign-up screen: the user requests an SMS code, picks a province, city and
 * district from a three-level picker, fills in the form and submits it to the registration
 * endpoint. onClick routes taps to requestSmsCode, showRegionPicker and submitRegisterForm. The
 * picker's confirm callback stores its result in regionCode, which submitRegisterForm requires and
 * registerAccount sends. A successful code request starts a 60-second timer that keeps the code
 * button disabled, and onDestroy cancels that timer. Registration closes the screen only when the
 * server replies with code 1.
 */
package com.callelor.torrelia.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.AddressHelper;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.CityJson;
import com.callelor.torrelia.entity.Empty;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lzy.okgo.request.base.Request;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.JsonUtils;
import com.alvolio.android.open.tool.KeyboardUtils;
import com.alvolio.android.open.tool.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText verifyCodeInput;
    private TextView getCodeButton;
    private TextView nicknameInput;
    private TextView regionText;
    private Button registerButton;
    private CheckBox agreementCheckBox;
    /**
     * Created by the first successful code request and reused by later ones; onDestroy cancels it
     * and sets it back to null.
     */
    private CountDownTimer countDownTimer;
    /**
     * JSON text of the chosen region ids. It is null until the picker's confirm callback runs, and
     * an empty or null value blocks submission.
     */
    private String regionCode;

    @Override
    public int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // initEvent dereferences getCodeButton, regionText and registerButton, so it relies on
        // these fields being bound here first.
        usernameInput = findViewById(R.id.et_username);
        passwordInput = findViewById(R.id.et_password);
        verifyCodeInput = findViewById(R.id.et_verification_code);
        getCodeButton = findViewById(R.id.tv_get_verification_code);
        nicknameInput = findViewById(R.id.et_nickname);
        regionText = findViewById(R.id.tv_region);
        registerButton = findViewById(R.id.btn_register);
        agreementCheckBox = findViewById(R.id.cb_agreement);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {
        getCodeButton.setOnClickListener(this);
        regionText.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        // The agreement link has no field: its listener is set directly on the looked-up view and
        // is handled by the same onClick.
        findViewById(R.id.tv_service_agreement).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_verification_code:
                requestSmsCode();
                break;
            case R.id.tv_region:
                showRegionPicker();
                break;
            case R.id.btn_register:
                submitRegisterForm();
                break;
            case R.id.tv_service_agreement:
                // Opens the agreement page in the in-app web screen, with a fixed title and the
                // URL from Constants.
                WebPageActivity.newInstance(mContext, "示例科技软件许可与服务协议", Constants.agreementUrl);
                break;
            default:
                break;
        }
    }

    private void showRegionPicker() {
        // Closes the soft keyboard before the picker is shown.
        KeyboardUtils.hideSoftInput(this);
        AddressHelper addressHelper = AddressHelper.getInstance();
        // The three lists from the shared AddressHelper are nested by index: options2Items.get(p)
        // holds the city names of province p, and options3Items.get(p).get(c) holds the district
        // names of city c. The ids below come from options1Items' own citys and streets lists, so
        // those lists must keep the same order as the name lists, or the label and the stored ids
        // will disagree.
        ArrayList<CityJson.JsonData.Provinces> options1Items = addressHelper.getOptions1Items();
        ArrayList<ArrayList<String>> options2Items = addressHelper.getOptions2Items();
        ArrayList<ArrayList<ArrayList<String>>> options3Items = addressHelper.getOptions3Items();
        OptionsPickerView optionsPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                String tx = options1Items.get(options1).getPickerViewText() +
                        options2Items.get(options1).get(options2) +
                        options3Items.get(options1).get(options2).get(options3);

                // Example: indexes 0, 2, 5 read province 0, its city 2 and that city's street
                // entry 5, taking the id and name from each.
                int provinceId = options1Items.get(options1).id;
                String provinceName = options1Items.get(options1).name;

                int cityId = options1Items.get(options1).citys.get(options2).id;
                String cityName = options1Items.get(options1).citys.get(options2).name;

                int districtId = options1Items.get(options1).citys.get(options2).streets.get(options3).id;
                String districtName = options1Items.get(options1).citys.get(options2).streets.get(options3).name;

                // Region is sent as a JSON array: [1, province, city, district]
                List<Integer> list = new ArrayList<>();
                // The leading 1 is a constant written before the three ids; only the ids change
                // with the selection. For example, province 11, city 1101 and district 110101 give
                // the list 1, 11, 1101, 110101.
                list.add(1);
                list.add(provinceId);
                list.add(cityId);
                list.add(districtId);
                regionCode = JsonUtils.toJson(list);

                // The visible text joins the names with " - ", while the server receives only
                // regionCode.
                regionText.setText(provinceName + " - " + cityName + " - " + districtName);
            }
        })
                .setDividerColor(Color.GRAY)
                .setTextColorCenter(Color.BLACK)
                .setCancelColor(getResources().getColor(R.color.textColor333333))
                .setSubmitColor(getResources().getColor(R.color.textColor33929A))
                .setContentTextSize(20)
                .build();
        // Passes all three levels to the picker to fill its wheels; the selected indexes come back
        // to onOptionsSelect above.
        optionsPickerView.setPicker(options1Items, options2Items, options3Items);

        optionsPickerView.show();
    }

    private void requestSmsCode() {
        // The trimmed input must be non-empty and exactly 11 characters long. Only the length is
        // checked, not which characters are used.
        String username = usernameInput.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            ToastUtils.showLong("请输入手机号");
            return;
        }

        if (username.length() != 11) {
            ToastUtils.showLong("请输入正确的手机号");
            return;
        }

        // Sends a GET with the number as the mobile query parameter, tagged with mContext so that
        // requests from this context can be cancelled together by tag.
        com.lzy.okgo.OkGo.<AMBaseDto<Empty>>get(Constants.getSmsCodeUrl)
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
                                // The server's msg is shown on every parsed reply. Only code 1
                                // starts the countdown, so after any other code the button stays
                                // enabled for another try.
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

                                // onFinish runs after both success and error, so the loading view
                                // is cleared on either path.
                                dismissLoading();
                            }
                        }
                );
    }

    private void startCountDown() {
        // The button is disabled first, so repeated taps cannot send another code request while
        // the count runs.
        getCodeButton.setEnabled(false);

        // A timer left from an earlier request is restarted from the full 60 seconds instead of
        // being rebuilt.
        if (countDownTimer != null) {
            countDownTimer.start();
        } else {
            // Runs 60000 ms in total, ticking every 1000 ms. onTick uses integer division, so
            // 59,400 ms remaining shows 59 followed by the seconds suffix.
            countDownTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    getCodeButton.setText(millisUntilFinished / 1000 + "秒");
                }

                @Override
                public void onFinish() {
                    countDownTimer.cancel();
                    // When time runs out, the button is relabelled and re-enabled so the user can
                    // request a new code.
                    getCodeButton.setText("重新获取");
                    getCodeButton.setEnabled(true);
                }
            }.start();
        }
    }

    private void submitRegisterForm() {
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String verifyCode = verifyCodeInput.getText().toString().trim();
        String nickname = nicknameInput.getText().toString().trim();

        // Checks run in form order and stop at the first failure with a toast, so each tap reports
        // only one problem. All checks must pass before registerAccount is called.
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

        if (TextUtils.isEmpty(password)) {
            ToastUtils.showLong("请输入密码");
            return;
        }

        if (TextUtils.isEmpty(nickname)) {
            ToastUtils.showLong("请输入昵称");
            return;
        }

        // TextUtils.isEmpty treats null as empty, so this also catches a region that was never
        // picked.
        if (TextUtils.isEmpty(regionCode)) {
            ToastUtils.showLong("请选择所在地区");
            return;
        }

        if (!agreementCheckBox.isChecked()) {
            ToastUtils.showLong("请勾选软件许可及服务协议");
            return;
        }

        registerAccount(username, password, verifyCode, nickname);
    }

    private void registerAccount(final String username, String password, String verifyCode, String nickname) {
        // POSTs the form values. The region is sent as the JSON text built in the picker callback,
        // read from the field when this call runs.
        com.lzy.okgo.OkGo.<AMBaseDto<Empty>>post(Constants.registerUrl)
                .tag(mContext)
                .params("name", nickname)
                .params("mobile", username)
                .params("passwd", password)
                .params("verify_code", verifyCode)
                .params("region", regionCode)
                .execute(
                        new NewsCallback<AMBaseDto<Empty>>() {
                            @Override
                            public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                                super.onStart(request);

                                showLoading();
                            }

                            @Override
                            public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                                // In this callback, loading is dismissed in both onSuccess and
                                // onError rather than in onFinish.
                                dismissLoading();

                                ToastUtils.showLong(response.body().msg);

                                // Only code 1 closes the screen. Other codes leave the form filled
                                // so the user can correct it after reading msg.
                                if (response.body().code == 1) {
                                    ActivityNavigator.finishActivity(mContext);
                                }
                            }

                            @Override
                            public void onError(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                                super.onError(response);

                                dismissLoading();

                                // Shows the message of the exception carried by the failed
                                // response.
                                ToastUtils.showLong(response.getException().getMessage());
                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                            }
                        }
                );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks from reaching the button after the screen is gone. Clearing the
        // field makes a later startCountDown build a fresh timer.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
