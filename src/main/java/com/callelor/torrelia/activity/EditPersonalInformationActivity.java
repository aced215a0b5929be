/*
 * Shows the signed-in user's profile and lets each row change one field. The profile comes from
 * UserCache into the shared `user` field, and loadUserInfo renders it. Gender, birthday and region
 * are posted at once through updateUserInfo. Other rows open a child screen for a result, and
 * onActivityResult routes the returned values either to updateUserInfo or straight to
 * applyUserField. The avatar goes through the picture selector and then uploadAvatar. Every path
 * ends in applyUserField, which edits `user`, saves it back to UserCache, re-renders the screen
 * and posts UpdateLoginStatus on EventBus.
 */
package com.callelor.torrelia.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.AddressHelper;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.BankCardBinding;
import com.callelor.torrelia.entity.CityJson;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.UpdateAvatar;
import com.callelor.torrelia.entity.User;
import com.callelor.torrelia.event.UpdateLoginStatus;
import com.callelor.torrelia.widget.OptionsDialog;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.DateUtils2;
import com.alvolio.android.open.tool.ImageLoader;
import com.alvolio.android.open.tool.JsonUtils;
import com.alvolio.android.open.tool.ToastUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 修改个人信息
 */

public class EditPersonalInformationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Row value views, bound once in initView and rewritten on every loadUserInfo pass.
     */
    private ImageView avatarImage;
    private TextView genderText;
    private TextView birthdayText;
    private TextView districtText;
    private TextView authenticationText;
    private TextView bankCardText;
    private TextView phoneText;
    private TextView zipCodeText;
    private TextView emailText;
    private TextView wechatIdText;
    private TextView aliPayIdText;

    /**
     * Shared profile object, loaded lazily by loadUserInfo and edited in place by applyUserField;
     * onClick dereferences it, so it must be loaded (initData) before any row is tapped.
     */
    private User user;

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_personal_information;
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        avatarImage = view.findViewById(R.id.iv_avatar);
        genderText = view.findViewById(R.id.tv_gender);
        birthdayText = view.findViewById(R.id.tv_birthday);
        districtText = view.findViewById(R.id.tv_district);
        authenticationText = view.findViewById(R.id.tv_authentication);
        bankCardText = view.findViewById(R.id.tv_bank_card);
        phoneText = view.findViewById(R.id.tv_phone_number);
        zipCodeText = view.findViewById(R.id.tv_zip_code);
        emailText = view.findViewById(R.id.tv_email);
        wechatIdText = view.findViewById(R.id.tv_wechat_id);
        aliPayIdText = view.findViewById(R.id.tv_ali_pay_id);

        // For the REVIEW role the bank card, WeChat and Alipay rows are hidden; initEvent still
        // attaches listeners to them, but gone views cannot be tapped.
        if (Role.get() == Role.REVIEW) {
            findViewById(R.id.ll_bank_card_binding).setVisibility(View.GONE);
            findViewById(R.id.ll_wechat_binding).setVisibility(View.GONE);
            findViewById(R.id.ll_ali_pay_binding).setVisibility(View.GONE);
        }
    }

    @Override
    public void initEvent() {
        findViewById(R.id.ll_select_avatar).setOnClickListener(this);
        findViewById(R.id.ll_select_birthday).setOnClickListener(this);
        findViewById(R.id.ll_district).setOnClickListener(this);
        findViewById(R.id.ll_select_gender).setOnClickListener(this);
        findViewById(R.id.ll_authentication).setOnClickListener(this);
        findViewById(R.id.ll_bank_card_binding).setOnClickListener(this);
        findViewById(R.id.ll_phone_number_binding).setOnClickListener(this);
        findViewById(R.id.ll_email_binding).setOnClickListener(this);
        findViewById(R.id.ll_zip_code_binding).setOnClickListener(this);
        findViewById(R.id.ll_wechat_binding).setOnClickListener(this);
        findViewById(R.id.ll_ali_pay_binding).setOnClickListener(this);
    }

    /**
     * Fills every row from the cached profile once the views and listeners exist.
     */
    @Override
    public void initData() {
        loadUserInfo();
    }

    /**
     * Dispatches row taps; the request codes used here (20–25, 32) must match the branches in
     * onActivityResult, or the child screen's result is dropped.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_select_avatar:
                showAvatarPicker();
                break;
            case R.id.ll_select_birthday:
                showBirthdayPicker();
                break;
            case R.id.ll_district:
                showDistrictPicker();
                break;
            case R.id.ll_select_gender:
                showGenderPicker();
                break;
            case R.id.ll_authentication:
                // If any identity record already exists, the audit result screen is shown with the
                // list instead of starting a new submission; the cast requires the list's runtime
                // class to be Serializable.
                if (user.getIdCards() != null && user.getIdCards().size() > 0) {
                    Bundle idCards = new Bundle();
                    idCards.putSerializable("idCards", (java.io.Serializable) user.getIdCards());
                    ActivityNavigator.startActivity(mContext, AuthenticationAuditResultActivity.class, idCards);
                    break;
                }
                // With no identity record, the authentication screen is opened for result code 20,
                // which onActivityResult turns into a pending record.
                ActivityNavigator.startForResult(this, AuthenticationActivity.class, 20);
                break;
            case R.id.ll_bank_card_binding:
                // Same rule as identity: an existing bank card opens the audit result, otherwise
                // binding starts with code 21.
                if (user.getBankCards() != null && user.getBankCards().size() > 0) {
                    Bundle cards = new Bundle();
                    cards.putSerializable("bankCards", (java.io.Serializable) user.getBankCards());
                    ActivityNavigator.startActivity(mContext, BankCardAuditResultActivity.class, cards);
                    break;
                }
                ActivityNavigator.startForResult(this, BankCardBindingActivity.class, 21);
                break;
            case R.id.ll_phone_number_binding:
                // The current value is passed so the child screen can prefill it; phone uses code
                // 22.
                Bundle bundle = new Bundle();
                bundle.putString("phoneNumber", user.getMobile());
                ActivityNavigator.startForResultWithBundle(this, PhoneNumberBindingActivity.class, bundle, 22);
                break;
            case R.id.ll_email_binding:
                // Email uses code 24, read back under the "email" extra.
                Bundle bundle1 = new Bundle();
                bundle1.putString("email", user.getEmail());
                ActivityNavigator.startForResultWithBundle(this, EmailBindingActivity.class, bundle1, 24);
                break;
            case R.id.ll_zip_code_binding:
                // Zip code uses code 23, read back under "zipCode".
                Bundle bundle2 = new Bundle();
                bundle2.putString("zipCode", user.getPostCode());
                ActivityNavigator.startForResultWithBundle(this, ZipCodeBindingActivity.class, bundle2, 23);
                break;
            case R.id.ll_wechat_binding:
                // WeChat uses code 25, read back under "wechatId".
                Bundle bundle3 = new Bundle();
                bundle3.putString("wechatId", user.getWeixin());
                ActivityNavigator.startForResultWithBundle(this, WechatBindingActivity.class, bundle3, 25);
                break;
            case R.id.ll_ali_pay_binding:
                // Alipay uses code 32, read back under "aliPayId".
                Bundle bundle4 = new Bundle();
                bundle4.putString("aliPayId", user.getAlipay());
                ActivityNavigator.startForResultWithBundle(this, AliPayBindingActivity.class, bundle4, 32);
                break;
        }
    }

    //加载用户信息
    private void loadUserInfo() {
        // Loaded only on the first call; later calls reuse the same edited object, so changes made
        // by applyUserField show without reading the cache again.
        if (user == null) {
            user = UserCache.user(mContext);
        }
        // An empty URL shows the default drawable directly; otherwise the default is also used as
        // placeholder and error image while loading.
        if (!TextUtils.isEmpty(user.getAvatar())) {
            ImageLoader.loadImage(mContext, user.getAvatar(), avatarImage, R.drawable.ic_avatar_default, R.drawable.ic_avatar_default);
        } else {
            avatarImage.setImageResource(R.drawable.ic_avatar_default);
        }
        // Only "M" and "F" map to 男 and 女; any other code, or none, shows 未设置.
        if (!TextUtils.isEmpty(user.getGender())) {
            if (user.getGender().equals("M")) {
                genderText.setText("男");
            } else if (user.getGender().equals("F")) {
                genderText.setText("女");
            } else {
                genderText.setText("未设置");
            }
        } else {
            genderText.setText("未设置");
        }
        if (!TextUtils.isEmpty(user.getBirth())) {
            birthdayText.setText(user.getBirth());
        } else {
            birthdayText.setText("未设置");
        }
        // A 4-entry region list holds a leading entry and then province, city and street ids at
        // indexes 1–3, the shape showDistrictPicker writes; e.g. [1, 5, 52, 520] looks up province
        // 5, city 52, street 520.
        if (user.getRegions() != null && user.getRegions().size() == 4) {
            ArrayList<CityJson.JsonData.Provinces> options1Items = AddressHelper.getInstance().getOptions1Items();
            // If the address data is null or empty, the district text is left as it was.
            if (options1Items != null && options1Items.size() > 0) {
                int provinceId = user.getRegions().get(1);
                int cityId = user.getRegions().get(2);
                int streetId = user.getRegions().get(3);
                String province = "";
                String city = "";
                String street = "";
                // Nested linear search by id; any level that isn't found stays "", so the text is
                // just the names found, joined with no separator, and is empty when the province
                // id is unknown.
                for (int i = 0; i < options1Items.size(); i++) {
                    if (provinceId == options1Items.get(i).id) {
                        province = options1Items.get(i).name;
                        for (int j = 0; j < options1Items.get(i).citys.size(); j++) {
                            if (cityId == options1Items.get(i).citys.get(j).id) {
                                city = options1Items.get(i).citys.get(j).name;
                                for (int k = 0; k < options1Items.get(i).citys.get(j).streets.size(); k++) {
                                    if (streetId == options1Items.get(i).citys.get(j).streets.get(k).id) {
                                        street = options1Items.get(i).citys.get(j).streets.get(k).name;
                                    }
                                }
                            }
                        }
                    }
                }
                districtText.setText(province + city + street);
            }
        } else if (user.getRegions() != null && user.getRegions().size() == 3) {
            ArrayList<CityJson.JsonData.Provinces> options1Items = AddressHelper.getInstance().getOptions1Items();
            if (options1Items != null && options1Items.size() > 0) {
                int provinceId = user.getRegions().get(0);
                int cityId = user.getRegions().get(1);
                int streetId = user.getRegions().get(2);
                String province = "";
                String city = "";
                String street = "";
                for (int i = 0; i < options1Items.size(); i++) {
                    if (provinceId == options1Items.get(i).id) {
                        province = options1Items.get(i).name;
                        for (int j = 0; j < options1Items.get(i).citys.size(); j++) {
                            if (cityId == options1Items.get(i).citys.get(j).id) {
                                city = options1Items.get(i).citys.get(j).name;
                                for (int k = 0; k < options1Items.get(i).citys.get(j).streets.size(); k++) {
                                    if (streetId == options1Items.get(i).citys.get(j).streets.get(k).id) {
                                        street = options1Items.get(i).citys.get(j).streets.get(k).name;
                                    }
                                }
                            }
                        }
                    }
                }
                districtText.setText(province + city + street);
            }
        }
        // Only the first identity record counts: status 0 reads "under review", 1 "verified", 2
        // "rejected", and any other value falls back to the "go verify" prompt.
        if (user.getIdCards() != null && user.getIdCards().size() > 0) {
            switch (user.getIdCards().get(0).getStatus()) {
                case 0:
                    authenticationText.setText("审核中");
                    break;
                case 1:
                    authenticationText.setText("已认证");
                    break;
                case 2:
                    authenticationText.setText("审核不通过");
                    break;
                default:
                    authenticationText.setText("去认证");
                    break;
            }
        } else {
            authenticationText.setText("去认证");
        }
        // Only the first card counts: statuses 0 and 1 both show the card number, and 2 shows
        // "rejected"; any other status has no case, so the text stays as it was.
        if (user.getBankCards() != null && user.getBankCards().size() > 0) {
            User.BankCard card = user.getBankCards().get(0);
            switch (card.getStatus()) {
                case 0:
                    bankCardText.setText(card.getCardNo());
                    break;
                case 1:
                    bankCardText.setText(card.getCardNo());
                    break;
                case 2:
                    bankCardText.setText("审核不通过");
                    break;
            }
        } else {
            bankCardText.setText("去绑定");
        }
        // Each remaining row shows its value, or a bind/add prompt when the value is null or
        // empty.
        if (!TextUtils.isEmpty(user.getMobile())) {
            phoneText.setText(user.getMobile());
        } else {
            phoneText.setText("去绑定");
        }
        if (!TextUtils.isEmpty(user.getPostCode())) {
            zipCodeText.setText(user.getPostCode());
        } else {
            zipCodeText.setText("去绑定");
        }
        if (!TextUtils.isEmpty(user.getEmail())) {
            emailText.setText(user.getEmail());
        } else {
            emailText.setText("去添加");
        }
        if (!TextUtils.isEmpty(user.getWeixin())) {
            wechatIdText.setText(user.getWeixin());
        } else {
            wechatIdText.setText("去添加");
        }
        if (!TextUtils.isEmpty(user.getAlipay())) {
            aliPayIdText.setText(user.getAlipay());
        } else {
            aliPayIdText.setText("去添加");
        }
    }

    //设置头像
    private void showAvatarPicker() {
        // Index 0 opens the camera and any other index opens the gallery limited to one image;
        // both compress and crop with a circular overlay, and the result comes back under
        // PictureConfig.CHOOSE_REQUEST.
        String[] items = {"拍照", "从手机相册选择"};
        OptionsDialog dialog = new OptionsDialog(mContext);
        dialog.setOptions(items, new OptionsDialog.OnOptionClickListener() {
            @Override
            public void onClick(OptionsDialog dialog, int which) {
                if (which == 0) {
                    PictureSelector.create(EditPersonalInformationActivity.this)
                            .openCamera(PictureMimeType.ofImage())
                            .compress(true)
                            .enableCrop(true)
                            .circleDimmedLayer(true)
                            .forResult(PictureConfig.CHOOSE_REQUEST);
                } else {
                    PictureSelector.create(EditPersonalInformationActivity.this)
                            .openGallery(PictureMimeType.ofImage())
                            .maxSelectNum(1)
                            .compress(true)
                            .enableCrop(true)
                            .circleDimmedLayer(true)
                            .forResult(PictureConfig.CHOOSE_REQUEST);
                }
            }
        });
        dialog.show();
    }

    //生日
    private void showBirthdayPicker() {
        // Only year, month and day columns are shown; the chosen date is formatted like 1990-03-07
        // and sent as "birthday", which applyUserField stores as the birth value once the server
        // accepts it.
        new TimePickerBuilder(mContext, new OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date, View v) {
                String birthday = DateUtils2.formatDate(date, new SimpleDateFormat("yyyy-MM-dd"));
                updateUserInfo("birthday", birthday);
            }
        }).setType(new boolean[]{true, true, true, false, false, false})
                .setLabel("年", "月", "日", "", "", "")
                .setContentTextSize(18)
                .setCancelColor(Color.BLACK)
                .setSubmitColor(getResources().getColor(R.color.colorPrimary))
                .build()
                .show();
    }

    //地区
    private void showDistrictPicker() {
        // Three parallel lists from AddressHelper: provinces, city names per province, and street
        // names per city per province. The picker's indexes address them in the same order as each
        // province's citys and streets lists, which is what lets the ids be read back by position.
        AddressHelper instance = AddressHelper.getInstance();
        final ArrayList<CityJson.JsonData.Provinces> options1Items = instance.getOptions1Items();
        final ArrayList<ArrayList<String>> options2Items = instance.getOptions2Items();
        final ArrayList<ArrayList<ArrayList<String>>> options3Items = instance.getOptions3Items();
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String tx = options1Items.get(options1).getPickerViewText()
                        + options2Items.get(options1).get(option2)
                        + options3Items.get(options1).get(option2).get(options3);
                // Builds [1, provinceId, cityId, streetId]; the leading 1 is why loadUserInfo's
                // 4-entry branch starts at index 1. Picking positions (0, 2, 1) takes the ids of
                // province 0, its city 2 and that city's street 1.
                List<Integer> regionsId = new ArrayList<>();
                regionsId.add(1);
                int provinceId = options1Items.get(options1).id;
                regionsId.add(provinceId);
                int cityId = options1Items.get(options1).citys.get(option2).id;
                regionsId.add(cityId);
                int streetId = options1Items.get(options1).citys.get(option2).streets.get(options3).id;
                regionsId.add(streetId);
                Log.d("test", JsonUtils.toJson(regionsId));
                // Sent as a JSON array string such as "[1,5,52,520]"; applyUserField parses the
                // same string back into a List<Integer>.
                updateUserInfo("regions", JsonUtils.toJson(regionsId));
            }
        }).setDividerColor(Color.GRAY)
                .setTextColorCenter(Color.BLACK)
                .setCancelColor(getResources().getColor(R.color.textColor333333))
                .setSubmitColor(getResources().getColor(R.color.textColor33929A))
                .setContentTextSize(20)
                .build();
        // The lists must keep the nesting AddressHelper built, or the ids read in the listener
        // will not match the names shown.
        pvOptions.setPicker(options1Items, options2Items, options3Items);
        pvOptions.show();
    }


    //性别
    private void showGenderPicker() {
        // Index 0 means "M" and any other index "F"; no request is sent when the choice equals the
        // current gender.
        String[] items = {"男", "女"};
        OptionsDialog dialog = new OptionsDialog(mContext);
        dialog.setOptions(items, new OptionsDialog.OnOptionClickListener() {
            @Override
            public void onClick(OptionsDialog dialog, int which) {
                if (which == 0) {//男
                    if (!"M".equals(user.getGender())) updateUserInfo("gender", "M");
                } else {//女
                    if (!"F".equals(user.getGender())) updateUserInfo("gender", "F");
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first selected item's cropped path is uploaded; a cancelled pick or an empty list
        // does nothing.
        if (requestCode == PictureConfig.CHOOSE_REQUEST && resultCode == RESULT_OK) {
            List<LocalMedia> images = PictureSelector.obtainMultipleResult(data);
            if (images != null && images.size() > 0) {
                uploadAvatar(images.get(0).getCutPath());
            }
        } else if (requestCode == 20 && resultCode == RESULT_OK) { //认证
            // Identity, bank card and phone results are written straight into the cached user; no
            // updateUserInfo request is made from this screen. The front and back URLs become
            // params[0] and params[1].
            applyUserField("authentication",
                    data.getStringExtra("idCardPositiveUrl"),
                    data.getStringExtra("idCardReverseUrl"));
        } else if (requestCode == 21 && resultCode == RESULT_OK) { //银行卡
            applyUserField("bankCard", (BankCardBinding) data.getSerializableExtra("bankCard"));
        } else if (requestCode == 22 && resultCode == RESULT_OK) { //手机
            applyUserField("phoneNumber", data.getStringExtra("phoneNumber"));
        } else if (requestCode == 23 && resultCode == RESULT_OK) { //邮编
            // These four results go through updateUserInfo, and the key sent also picks the
            // applyUserField case on success, so the keys must match its switch labels.
            updateUserInfo("post_code", data.getStringExtra("zipCode"));
        } else if (requestCode == 24 && resultCode == RESULT_OK) { //邮箱
            updateUserInfo("email", data.getStringExtra("email"));
        } else if (requestCode == 25 && resultCode == RESULT_OK) { //微信号
            updateUserInfo("weixin", data.getStringExtra("wechatId"));
        } else if (requestCode == 32 && resultCode == RESULT_OK) { //阿里pay
            updateUserInfo("alipay", data.getStringExtra("aliPayId"));
        }
    }

    //头像上传
    private void uploadAvatar(String path) {
        // Posts a one-file multipart body under "avatar_file" with key "avatar" to the same
        // endpoint updateUserInfo uses.
        List<File> files = new ArrayList<>();
        files.add(new File(path));

        com.lzy.okgo.OkGo.<AMBaseDto<UpdateAvatar>>post(Constants.updateUserInfo)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("key", "avatar", new boolean[0])
                .addFileParams("avatar_file", files)
                .execute(new NewsCallback<AMBaseDto<UpdateAvatar>>() {
                    @Override
                    public void onStart(com.lzy.okgo.request.base.Request<AMBaseDto<UpdateAvatar>, ? extends com.lzy.okgo.request.base.Request> request) {
                        super.onStart(request);
                        // The loading indicator shown here is dismissed in onFinish, which runs
                        // after both success and error.
                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<UpdateAvatar>> response) {
                        // Code 1 with data is success, and the first returned URL becomes the
                        // avatar; a success with an empty URL list changes nothing and shows
                        // nothing.
                        if (response.body().code == 1 && response.body().data != null) {
                            List<String> avatarUrls = response.body().data.getAvatarUrls();
                            if (avatarUrls != null && avatarUrls.size() > 0) {
                                applyUserField("avatar", avatarUrls.get(0));
                            }
                        } else {
                            ToastUtils.showLong(response.body().msg);
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<UpdateAvatar>> response) {
                        super.onError(response);
                        // Network or parse failures show the exception message; the profile is not
                        // touched.
                        ToastUtils.showLong(response.getException().getMessage());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismissLoading();
                    }
                });
    }

    //修改用户信息
    private void updateUserInfo(final String key, final String value) {
        // Sends one key/value pair as form fields. The local user changes only after the server
        // answers code 1, so a rejected or failed call leaves the shown value intact.
        com.lzy.okgo.OkGo.<AMBaseDto<Empty>>post(Constants.updateUserInfo)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("key", key, new boolean[0])
                .params("value", value, new boolean[0])
                .execute(new NewsCallback<AMBaseDto<Empty>>() {
                    @Override
                    public void onStart(com.lzy.okgo.request.base.Request<AMBaseDto<Empty>, ? extends com.lzy.okgo.request.base.Request> request) {
                        super.onStart(request);
                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        if (response.body().code == 1) {
                            // The request key doubles as the applyUserField field name, so the
                            // accepted value is applied under the same label.
                            applyUserField(key, value);
                        } else {
                            ToastUtils.showLong(response.body().msg);
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        super.onError(response);
                        ToastUtils.showLong(response.getException().getMessage());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismissLoading();
                    }
                });
    }

    //应用 user 变化
    private void applyUserField(String field, Object... params) {
        // Most cases read params[0] through String.valueOf, so a null argument is stored as the
        // text "null". An unknown field matches no case, but the user is still saved, re-rendered
        // and announced.
        switch (field) {
            case "avatar":
                user.setAvatar(String.valueOf(params[0]));
                break;
            case "gender":
                user.setGender(String.valueOf(params[0]));
                break;
            case "birthday":
                user.setBirth(String.valueOf(params[0]));
                break;
            case "regions":
                // Parses the JSON array string produced in showDistrictPicker back into ids.
                List<Integer> regions = JsonUtils.fromJson(String.valueOf(params[0]), new TypeToken<List<Integer>>() {
                }.getType());
                user.setRegions(regions);
                break;
            case "authentication":
                // Replaces any earlier records with one new record at status 0. loadUserInfo then
                // shows "under review", and the next tap on the row opens the audit result screen.
                User.IdCards idCards = new User.IdCards();
                idCards.setFrontUrl(String.valueOf(params[0]));
                idCards.setBackUrl(String.valueOf(params[1]));
                idCards.setStatus(0);
                List<User.IdCards> idCardsList = new ArrayList<>(1);
                idCardsList.add(idCards);
                user.setIdCards(idCardsList);
                break;
            case "bankCard":
                BankCardBinding bankCard = (BankCardBinding) params[0];
                // Copies the binding into a status-0 card. The list is created if missing and
                // cleared first, so exactly one card remains and loadUserInfo shows its number.
                User.BankCard card = new User.BankCard();
                card.setBankName(bankCard.getBank_name());
                card.setBranchName(bankCard.getBranch_name());
                card.setCardNo(bankCard.getCard_no());
                card.setPhone(bankCard.getPhone());
                card.setName(bankCard.getName());
                card.setStatus(0);
                if (user.getBankCards() == null) {
                    user.setBankCards(new ArrayList<User.BankCard>());
                }
                user.getBankCards().clear();
                user.getBankCards().add(card);
                break;
            case "phoneNumber":
                user.setMobile(String.valueOf(params[0]));
                break;
            case "post_code":
                user.setPostCode(String.valueOf(params[0]));
                break;
            case "email":
                user.setEmail(String.valueOf(params[0]));
                break;
            case "weixin":
                user.setWeixin(String.valueOf(params[0]));
                break;
            case "alipay":
                user.setAlipay(String.valueOf(params[0]));
                break;
        }
        // Saves the edited user to the cache, redraws every row from it, then notifies other
        // screens through EventBus.
        UserCache.update(mContext, user);
        loadUserInfo();
        //更新登录状态
        EventBus.getDefault().post(new UpdateLoginStatus());
    }

}
