/*
 * Lets the user enter or edit a bank card (holder name, card number, reserved phone, bank, branch)
 * and saves it to the server. initData fills the form from the first card of the cached user. It
 * then calls loadBanks, which fetches the bank list. That list backs the bank picker and is also
 * used to turn the prefilled bank name into selectedBank. submit checks the fields in a fixed
 * order and passes them to bindCard, which posts the card as JSON under the key "bank" to the
 * user-update endpoint. On success the screen finishes with RESULT_OK, either after rewriting the
 * cached card list or with the card returned in a bundle, depending on source.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Bank;
import com.callelor.torrelia.entity.BankCardBinding;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.User;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.JsonUtils;
import com.alvolio.android.open.tool.KeyboardUtils;
import com.alvolio.android.open.tool.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class BankCardBindingActivity extends BaseActivity {

    private EditText nameInput;
    private EditText cardNumberInput;
    private EditText phoneInput;
    private TextView bankNameView;
    private EditText branchNameInput;
    private Button submitButton; // 提交or修改按钮

    /**
     * 开户行列表
     */
    private List<Bank> banks;

    /**
     * 当前选中的开户行
     */
    private Bank selectedBank;

    /**
     * 页面来源
     */
    private String source = "";

    @Override
    public int getLayoutId() {
        return R.layout.activity_bank_card_binding;
    }

    @Override
    public void initView(Bundle savedInstanceState, View mContentView) {

        // When the "from" extra is absent, source becomes null. The success path compares it with
        // TextUtils.equals, which treats null as a non-match, so such callers get the bundle
        // result.
        source = getIntent().getStringExtra("from");
        nameInput = mContentView.findViewById(R.id.et_username);
        cardNumberInput = mContentView.findViewById(R.id.et_bank_card_number);
        phoneInput = mContentView.findViewById(R.id.et_phone_number);
        bankNameView = mContentView.findViewById(R.id.tv_bank_name);
        branchNameInput = mContentView.findViewById(R.id.et_branch_bank_name);
        submitButton = mContentView.findViewById(R.id.btn_commit);
    }

    @Override
    public void initEvent() {

        bankNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the keyboard attached to phoneInput is checked before the picker opens. The
                // picker itself only appears once loadBanks has filled banks.
                if (KeyboardUtils.isSoftInputShown(mContext, phoneInput)) {
                    KeyboardUtils.hideSoftInput(mContext, phoneInput);
                }
                showBankPicker();
            }
        });
       // btn_commit is the same view held in submitButton. Clicks go to submit, which does all
       // validation before any request is sent.
       findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               submit();
           }
       });
    }

    @Override
    public void initData() {

        // Only the first cached card is shown, and the button text changes to the modify label.
        // selectedBank is not set here; it is resolved later from the bankNameView text once the
        // bank list arrives.
        User user = UserCache.user(this);
        if (user != null && user.getBankCards() != null) {
            List<User.BankCard> cardslist = user.getBankCards();
            if (cardslist!=null&&cardslist.size()>0){
                User.BankCard bankCard = cardslist.get(0);
                nameInput.setText(bankCard.getName());
                cardNumberInput.setText(bankCard.getCardNo());
                phoneInput.setText(bankCard.getPhone());
                branchNameInput.setText(bankCard.getBranchName());
                bankNameView.setText(bankCard.getBankName());
                submitButton.setText("修改");
            }
        }

        // Must run after the prefill above, because onSuccess matches bank names against the text
        // already placed in bankNameView.
        loadBanks();
    }

    private void loadBanks() {

        GetRequest<AMBaseDto<List<Bank>>> request = OkGo.<AMBaseDto<List<Bank>>>get(Constants.banksUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext));

        request.execute(new NewsCallback<AMBaseDto<List<Bank>>>() {

            @Override
            public void onStart(Request<AMBaseDto<List<Bank>>, ? extends Request> request) {
                super.onStart(request);
                showLoading();

            }

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<List<Bank>>> response) {

                // A code of 1 counts as success. Any other code shows the server's msg and leaves
                // banks as it was, so the picker keeps reporting empty data.
                if (response.body().code == 1) {
                    banks = response.body().data;
                    if (banks != null && banks.size() > 0) {
                        // 找到当前项
                        for (Bank bank : banks) {
                            if (bank.getName().equalsIgnoreCase(bankNameView.getText().toString())) {
                                selectedBank = bank;
                            }
                        }
                    }
                } else {
                    ToastUtils.showLong(response.body().msg);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<AMBaseDto<List<Bank>>> response) {
                super.onError(response);
                // Network or parse failures show the exception's message, and banks stays
                // unchanged.
                ToastUtils.showLong(response.getException().getMessage());

            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Dismisses the loading shown in onStart once the request ends, whether it
                // succeeded or failed.
                dismissLoading();
            }
        });
    }

    private void showBankPicker() {

        // Single-level picker over banks. The chosen row index options1 maps straight into banks
        // because the same list is passed to setPicker. When no list has loaded or it is empty, a
        // "data is empty" toast appears instead.
        if (banks != null && banks.size() > 0) {
            com.bigkoo.pickerview.view.OptionsPickerView providerPickerOptions = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(this, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3, View v) {

                    selectedBank = banks.get(options1);
                    bankNameView.setText(selectedBank.getName());
                }
            })
                    .setDividerColor(0xFF888888)
                    .setTextColorCenter(0xFF000000)
                    .setCancelColor(getResources().getColor(R.color.textColor333333))
                    .setSubmitColor(getResources().getColor(R.color.textColor33929A))
                    .setContentTextSize(20)
                    .build();

            providerPickerOptions.setPicker(banks); //一级菜单设置
            providerPickerOptions.show();
        } else {
            ToastUtils.showLong("数据为空");
        }
    }

    /**
     * Checks run in this order and stop at the first failure with a toast: name, card number,
     * phone, bank, branch. All text is trimmed first, so an entry of only spaces counts as empty.
     */
    private void submit() {

        String username = nameInput.getText().toString().trim();
        String bankCardNumber = cardNumberInput.getText().toString().trim();
        String phoneNumber = phoneInput.getText().toString().trim();
        String branchBankName = branchNameInput.getText().toString().trim();

        if (TextUtils.isEmpty(username)) {
            ToastUtils.showLong("请输入姓名");
            return;
        }

        if (TextUtils.isEmpty(bankCardNumber)) {
            ToastUtils.showLong("请输入您的银行卡号");
            return;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtils.showLong("请输入银行预留手机号");
            return;
        } else if (phoneNumber.length() != 11) {
            ToastUtils.showLong("请输入正确的手机号");
            return;
        }

        // The bank comes from selectedBank, set by the picker or by the name match in loadBanks,
        // not from the bankNameView text.
        if (selectedBank == null) {
            ToastUtils.showLong("请选择开户银行");
            return;
        }

        if (TextUtils.isEmpty(branchBankName)) {
            ToastUtils.showLong("请输入开户支行");
            return;
        }

        bindCard(username, bankCardNumber, phoneNumber, selectedBank, branchBankName);
    }

    private void bindCard(String username, String bankCardNumber, String phoneNumber, Bank selectedBank, String branchBankName) {

        // The bank id becomes a string by concatenation, so id 7 is sent as "7". The bank name
        // also comes from selectedBank rather than from the visible text.
        final BankCardBinding bankCard = new BankCardBinding(username, bankCardNumber, phoneNumber, selectedBank.getName(), branchBankName, selectedBank.getId() + "");
        String bankCardString = JsonUtils.toJson(bankCard);

        // The whole card goes as one JSON string in the "value" param, with "key" naming which
        // user field to update. The auth-token header is read from UserCache.
        PostRequest<AMBaseDto<Empty>> request = OkGo.<AMBaseDto<Empty>>post(Constants.updateUserInfo)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("key", "bank")
                .params("value", bankCardString);

        request.execute(new NewsCallback<AMBaseDto<Empty>>() {

            @Override
            public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                super.onStart(request);
                showLoading();
            }

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {

                if (response.body().code == 1) {
                    // Result handling waits 200 ms. A non-1 code skips this and keeps the user on
                    // the form with the server's message.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Opened from the withdrawal flow, the cached user keeps only this
                            // card, with status 0, and the caller gets RESULT_OK. Any other
                            // caller gets the card in the result bundle under "bankCard", and the
                            // cache is not touched here.
                            if (TextUtils.equals(source, "withdrawalAddBankCard")) {
                                // Expects a cached user here. The new card copies its fields from
                                // the posted bankCard, but not the bank id.
                                User user = UserCache.user(mContext);
                                User.BankCard bankCardNew = new User.BankCard();
                                bankCardNew.setBankName(bankCard.getBank_name());
                                bankCardNew.setBranchName(bankCard.getBranch_name());
                                bankCardNew.setCardNo(bankCard.getCard_no());
                                bankCardNew.setName(bankCard.getName());
                                bankCardNew.setPhone(bankCard.getPhone());
                                bankCardNew.setStatus(0);
                                // Creates the list when it is missing, so the clear and add below
                                // have a list to act on.
                                if (user.getBankCards() == null) {
                                    user.setBankCards(new ArrayList<User.BankCard>());
                                }
                                user.getBankCards().clear();
                                user.getBankCards().add(bankCardNew);
                                // Writes the edited user back, so later reads from UserCache see
                                // only the new card.
                                UserCache.update(mContext, user);
                                ActivityNavigator.finishWithResult(mContext, RESULT_OK);
                            }else {
                                Bundle bundle = new Bundle();
                                // Callers read the posted BankCardBinding back under this key;
                                // putSerializable accepts it because the type is Serializable.
                                bundle.putSerializable("bankCard", bankCard);
                                ActivityNavigator.finishWithBundle(mContext, bundle, RESULT_OK);
                            }
                        }
                    },200);

                } else {
                    ToastUtils.showLong(response.body().msg);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                super.onError(response);
                // Shows the exception's message and leaves the form as entered, so the user can
                // submit again.
                ToastUtils.showLong(response.getException().getMessage());
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissLoading();
            }
        });
    }

}
