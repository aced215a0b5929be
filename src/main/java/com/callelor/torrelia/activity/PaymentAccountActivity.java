/*
 * Lists the logged-in user's payment accounts so that one can be picked and returned to the
 * caller. initView registers one item binder per class on a MultiTypeAdapter: section headers,
 * third-party accounts and bank cards. initData builds the item list from the cached User. Tapping
 * an account finishes the activity with RESULT_OK and a bundle holding "accountType" and
 * "account", plus "bankName" for cards. The add-card row opens the binding screen with request
 * code 17, and its result triggers initData again.
 */
package com.callelor.torrelia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.VisibleForTesting;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.BankCardAdapter2;
import com.callelor.torrelia.adapter.PaymentAccountThirdAdapter;
import com.callelor.torrelia.adapter.PaymentAccountTypeAdapter;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.PaymentAccountThird;
import com.callelor.torrelia.entity.PaymentAccountType;
import com.callelor.torrelia.entity.User;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

public class PaymentAccountActivity extends BaseActivity {
    /**
     * Type codes stored in PaymentAccountThird items for the Alipay and Weixin accounts.
     */
    public static final int ALIPAY_TYPE = 18;
    public static final int WEIXIN_TYPE = 19;
    public static final int BACK_CARD_TYPE = 20;

    private RecyclerView recyclerView;
    @VisibleForTesting
    private MultiTypeAdapter adapter;
    @VisibleForTesting
    private List<Object> items;

    private PaymentAccountThirdAdapter thirdPartyAdapter;
    private BankCardAdapter2 bankCardAdapter;

    private View addBankCardView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_payment_account;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        recyclerView = contentView.findViewById(R.id.recycler_view);
        addBankCardView = contentView.findViewById(R.id.ll_add_bank_card);

        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new MultiTypeAdapter();
        // MultiTypeAdapter picks each row's binder by the item's class, so the list can mix
        // headers, third-party accounts and cards.
        adapter.register(PaymentAccountType.class, new PaymentAccountTypeAdapter());

        // 第三方支付账号适配器
        thirdPartyAdapter = new PaymentAccountThirdAdapter();
        adapter.register(PaymentAccountThird.class, thirdPartyAdapter);
        // 银行卡
        bankCardAdapter = new BankCardAdapter2();
        adapter.register(User.BankCard.class, bankCardAdapter);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initEvent() {
        // 添加银行卡
        addBankCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 打开绑定银行卡界面
                Bundle bundle = new Bundle();
                bundle.putString("from", "withdrawalAddBankCard");
                // Request code 17 marks the binding screen's result in onActivityResult; "from"
                // tells that screen which flow opened it.
                ActivityNavigator.startActivityForResult(PaymentAccountActivity.this, BankCardBindingActivity.class, bundle, 17);
            }
        });
        // 第三方支付账号点击事件
        thirdPartyAdapter.setListener(new PaymentAccountThirdAdapter.OnAccountClickListener() {
            @Override
            public void onAccountClick(int type, String account) {
                Bundle bundle = new Bundle();
                bundle.putInt("accountType", type);
                bundle.putString("account", account);
                // Returns the tapped account to the caller and finishes this activity.
                ActivityNavigator.finishWithResult(mContext, bundle, RESULT_OK);
            }
        });
        // 银行卡点击事件
        bankCardAdapter.setListener(new BankCardAdapter2.OnBankCardClickListener() {
            @Override
            public void onBankCardSelected(int type, String bankName, String bankCard) {
                Bundle bundle = new Bundle();
                bundle.putInt("accountType", type);
                bundle.putString("bankName", bankName);
                bundle.putString("account", bankCard);
                // Cards also send bankName, so the caller can tell a card apart from a third-party
                // account.
                ActivityNavigator.finishWithResult(mContext, bundle, RESULT_OK);
            }
        });
    }

    @Override
    public void initData() {
        User user = UserCache.user(mContext);
        items = new ArrayList<>();
        // The "第三方支付账号" header is added only when at least one of the two accounts is non-empty,
        // with Alipay listed before Weixin.
        if (!TextUtils.isEmpty(user.getWeixin()) || !TextUtils.isEmpty(user.getAlipay())) {
            items.add(new PaymentAccountType("第三方支付账号"));
            if (!TextUtils.isEmpty(user.getAlipay())) {
                items.add(new PaymentAccountThird(ALIPAY_TYPE, user.getAlipay()));
            }
            if (!TextUtils.isEmpty(user.getWeixin())) {
                items.add(new PaymentAccountThird(WEIXIN_TYPE, user.getWeixin()));
            }
        }

        // With no cards, only the add-card row is shown. With, say, Alipay alone and two cards,
        // the list is header, Alipay, header, card, card.
        if (user.getBankCards() == null || user.getBankCards().size() == 0) {
            addBankCardView.setVisibility(View.VISIBLE);
        } else {
            items.add(new PaymentAccountType("银行卡"));
            for (int i = 0; i < user.getBankCards().size(); i++) {
                items.add(user.getBankCards().get(i));
            }
            addBankCardView.setVisibility(View.GONE);
        }

        // items is a new list on every call, so running initData again replaces the rows instead
        // of appending duplicates.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebuilds the list when either the request code is 17 or the result is RESULT_OK, reading
        // the User again from UserCache.
        if (requestCode == 17 || resultCode == RESULT_OK) {
            // 重新获取绑定的银行卡
            initData();
        }
    }
}
