/*
 * Lets the user select settlements and an account and then request their payout. initView builds
 * the settlement list with an available-balance header and registers for AmountEvent. initData
 * takes the user's first bank card as the default account and loads the settlements from the
 * server. Tapping a row toggles its selection and recomputes the shown total. submitWithdrawal
 * joins the selected ids and posts them with the chosen account; on success it opens
 * WithdrawalOfActivity and closes this screen. The account can be replaced through
 * PaymentAccountActivity.
 */
package com.callelor.torrelia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.SettlementAdapter;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.UpdateAmount;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.Settlement;
import com.callelor.torrelia.entity.User;
import com.callelor.torrelia.event.AmountEvent;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.request.GetRequest;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.NumberUtils;
import com.alvolio.android.open.tool.ToastUtils;

import java.math.BigDecimal;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WithdrawalActivity extends BaseActivity {

    private TextView bankNameView;
    private TextView availableBalanceView;
    private TextView amountView;
    private SettlementAdapter settlementAdapter;

    /**
     * account, accountType and bankName together describe the payout account. accountType 0 means
     * no account has been chosen, and submitWithdrawal refuses to send in that state.
     */
    private String account;
    private int accountType;
    private String bankName;
    /**
     * Holds the available balance from the latest AmountEvent. It is 0 until an event arrives, so
     * the header first shows a zero balance.
     */
    private double amount;

    @Override
    public int getLayoutId() {
        return R.layout.activity_withdrawal;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        bankNameView = contentView.findViewById(R.id.tv_bank_name);
        amountView = contentView.findViewById(R.id.tv_withdrawal_amount);

        RecyclerView settlementView = contentView.findViewById(R.id.rv_settlement);
        settlementView.setLayoutManager(new LinearLayoutManager(mContext));

        settlementAdapter = new SettlementAdapter();
        settlementView.setAdapter(settlementAdapter);

        // The header is inflated against the list's parent with attach false, so its layout params
        // resolve without adding it there. The adapter shows it above the rows.
        View availableBalanceContentView = LayoutInflater.from(mContext)
                .inflate(R.layout.layout_settlement_available_balance,
                        (ViewGroup) settlementView.getParent(),
                        false);
        availableBalanceView = availableBalanceContentView.findViewById(R.id.tv_available_balance);
        availableBalanceView.setText("可提现 " + NumberUtils.format(amount, 2) + "元");
        settlementAdapter.addHeaderView(availableBalanceContentView);

        // Registered here and unregistered in onDestroy. onMessageEvent writes to
        // availableBalanceView, which exists only from this point on.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initEvent() {
        // Uses the settlementAdapter created in initView; it throws NullPointerException if called
        // before initView.
        findViewById(R.id.ll_add_bank_card).setOnClickListener(v -> onAddBankCardClick(v));
        findViewById(R.id.btn_confirm_withdrawal).setOnClickListener(v -> onConfirmClick(v));
        settlementAdapter.setOnItemClickListener((adapter, view, position) -> onItemSelectToggle(adapter, view, position));
        settlementAdapter.setOnItemChildClickListener((adapter, view, position) -> onItemChildClick(adapter, view, position));
    }

    private void onAddBankCardClick(View v) {
        // Request code 17 must match the check in onActivityResult.
        ActivityNavigator.startActivityForResult(WithdrawalActivity.this, PaymentAccountActivity.class, 17);
    }

    private void onConfirmClick(View v) {
        submitWithdrawal();
    }

    private void onItemSelectToggle(BaseQuickAdapter adapter, View view, int position) {
        // getItem can return null, so a stale position is ignored. The selected flag lives on the
        // model, so the whole list is redrawn and the total is recomputed from all rows.
        Settlement.SettlementModel item = settlementAdapter.getItem(position);
        if (item != null) {
            item.setSelect(!item.isSelect());
            settlementAdapter.notifyDataSetChanged();
            updateTotalAmount();
        }
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Each row has two clickable children. The task count opens that settlement's tasks by id.
        // The date opens its close receipt as a PDF, or shows a toast when the receipt is still
        // empty.
        if (view.getId() == R.id.tv_task_count) {
            Settlement.SettlementModel item = settlementAdapter.getItem(position);
            if (item != null) {
                startActivity(TaskSettlementActivity.createIntent(mContext, item.getId()));
            }
        } else if (view.getId() == R.id.tv_created_at) {
            String closeReceipt = settlementAdapter.getData().get(position).getCloseReceipt();
            if (!TextUtils.isEmpty(closeReceipt)) {
                PDFActivity.newInstance(mContext, "结算单", closeReceipt);
            } else {
                ToastUtils.showShort("结算单正在生成中，请稍后查看。");
            }
        }
    }

    @Override
    public void initData() {
        List<User.BankCard> bankCards = UserCache.user(mContext).getBankCards();
        if (bankCards != null && bankCards.size() > 0) {
            // Only the first card becomes the default. With no cards, accountType stays 0 until
            // the user picks an account.
            User.BankCard bankCard = bankCards.get(0);
            // Bank card account
            accountType = PaymentAccountActivity.BACK_CARD_TYPE;
            account = bankCard.getCardNo();
            bankName = bankCard.getBankName();
            refreshAccountText();
        }
        loadSettlements();
    }

    private void loadSettlements() {
        ((GetRequest) ((GetRequest) com.lzy.okgo.OkGo.get(Constants.settlementUrl)
                .tag(mContext))
                .headers("auth-token", UserCache.token(mContext)))
                .execute(new NewsCallback<AMBaseDto<Settlement>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<Settlement>, ? extends Request> request) {
                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Settlement>> response) {
                        // Only code 1 replaces the rows; any other code leaves the current list
                        // and shows nothing. The loading indicator opens in onStart and closes in
                        // onFinish, whatever the outcome.
                        if (response.body().code == 1) {
                            settlementAdapter.setNewData(response.body().data.getList());
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<Settlement>> response) {
                        ToastUtils.showLong(response.getException().getMessage());
                    }

                    @Override
                    public void onFinish() {
                        dismissLoading();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result extras overwrite all three account fields. A missing accountType reads as 0,
        // which submitWithdrawal treats as no account.
        if (requestCode == 17 && resultCode == Activity.RESULT_OK) {
            accountType = data.getIntExtra("accountType", 0);
            account = data.getStringExtra("account");
            bankName = data.getStringExtra("bankName");
            refreshAccountText();
        }
    }

    private void refreshAccountText() {
        // Bank cards show the bank name before the account, and the other two types show a fixed
        // label. Any other accountType leaves the text unchanged.
        switch (accountType) {
            case PaymentAccountActivity.ALIPAY_TYPE:
                bankNameView.setText("支付宝：" + account);
                break;
            case PaymentAccountActivity.WEIXIN_TYPE:
                bankNameView.setText("微信：" + account);
                break;
            case PaymentAccountActivity.BACK_CARD_TYPE:
                bankNameView.setText(bankName + "：" + account);
                break;
        }
    }

    private void updateTotalAmount() {
        // Fees are summed in BigDecimal and rounded half up to two places. For example, fees 10.25
        // and 0.125 give 10.375, shown as 10.38; with nothing selected the label shows 0.00.
        BigDecimal amount = new BigDecimal(0.0);
        for (Settlement.SettlementModel item : settlementAdapter.getData()) {
            if (item.isSelect()) {
                amount = amount.add(new BigDecimal(item.getRealFee()));
            }
        }
        amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
        amountView.setText(amount.toString());
    }

    private void submitWithdrawal() {
        // 0 is the default account type, meaning neither initData nor onActivityResult has set
        // one.
        if (accountType == 0) {
            ToastUtils.showLong("请选择提现账户");
        } else {
            // Selected ids are joined with commas and the trailing comma is dropped, so ids 3 and
            // 7 give "3,7," and then "3,7". An empty builder means no row is selected.
            StringBuilder ids = new StringBuilder();
            for (Settlement.SettlementModel item : settlementAdapter.getData()) {
                if (item.isSelect()) {
                    ids.append(item.getId()).append(",");
                }
            }
            if (ids.length() > 0) {
                requestWithdrawal(ids.deleteCharAt(ids.length() - 1).toString());
            } else {
                ToastUtils.showLong("请选择可提现金额");
            }
        }
    }

    private void requestWithdrawal(String ids) {
        // Map the account type to the server's cash type
        int cashType = 0;
        // Any type outside the three cases keeps cash_type 0, which is the same value sent for a
        // bank card.
        switch (accountType) {
            case PaymentAccountActivity.ALIPAY_TYPE:
                cashType = 1;
                break;
            case PaymentAccountActivity.WEIXIN_TYPE:
                cashType = 2;
                break;
            case PaymentAccountActivity.BACK_CARD_TYPE:
                cashType = 0;
                break;
        }
        ((com.lzy.okgo.request.PostRequest) ((com.lzy.okgo.request.PostRequest) ((com.lzy.okgo.request.PostRequest) ((com.lzy.okgo.request.PostRequest) ((com.lzy.okgo.request.PostRequest) com.lzy.okgo.OkGo.post(Constants.withdrawalUrl)
                .tag(mContext))
                .headers("auth-token", UserCache.token(mContext)))
                .params("cash_type", cashType, new boolean[0]))
                .params("cash_account", account, new boolean[0]))
                .params("id", ids, new boolean[0]))
                .execute(new NewsCallback<AMBaseDto<Empty>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                        super.onStart(request);
                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        // Unlike loadSettlements, loading is closed here in onSuccess and onError.
                        // The server message is shown for every response; only code 1 opens the
                        // confirmation screen and closes this one, and other codes keep the
                        // selection for another try.
                        dismissLoading();
                        ToastUtils.showLong(response.body().msg);
                        if (response.body().code == 1) {
                            ActivityNavigator.startActivity(mContext, WithdrawalOfActivity.class);
                            finish();
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        super.onError(response);
                        dismissLoading();
                        ToastUtils.showLong(response.getException().getMessage());
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from PaymentAccountActivity. The balance
        // label changes only when an AmountEvent reaches onMessageEvent.
        UpdateAmount.getInstance().update(mContext);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AmountEvent event) {
        if (event != null) {
            amount = event.amount.getUsableAmount();
            availableBalanceView.setText("可提现 " + NumberUtils.format(amount, 2) + "元");
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in initView.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
