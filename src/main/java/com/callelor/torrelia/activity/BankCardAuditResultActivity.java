/*
 * Shows the review result of a bank card binding and offers to bind again. initView takes the card
 * list from the "bankCards" extra and makes one of three status panels visible based on the first
 * card's status. The rebind button opens BankCardBindingActivity and closes this screen.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.User;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;

import java.util.List;

public class BankCardAuditResultActivity extends BaseActivity {

    private LinearLayout inReviewLayout;
    private LinearLayout approvedLayout;
    private LinearLayout rejectedLayout;
    private Button rebindButton;
    private List<User.BankCard> bankCards;

    @Override
    public int getLayoutId() {
        return R.layout.activity_bank_card_audit_result;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // The list is an unchecked cast of a Serializable extra. A null or empty list changes no
        // panel.
        bankCards = (List<User.BankCard>) getIntent().getSerializableExtra("bankCards");
        inReviewLayout = contentView.findViewById(R.id.ll_in_the_review);
        approvedLayout = contentView.findViewById(R.id.ll_approved);
        rejectedLayout = contentView.findViewById(R.id.ll_audit_did_not_pass);
        rebindButton = contentView.findViewById(R.id.btn_rebinding);

        if (bankCards != null && bankCards.size() > 0) {
            // Status 0 means in review, 1 approved and 2 rejected. Other values leave every panel
            // as the layout defines it.
            switch (bankCards.get(0).getStatus()) {
                case 0: {
                    inReviewLayout.setVisibility(View.VISIBLE);
                    break;
                }
                case 1: {
                    approvedLayout.setVisibility(View.VISIBLE);
                    break;
                }
                case 2: {
                    rejectedLayout.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    @Override
    public void initEvent() {
        rebindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openPage(mContext, BankCardBindingActivity.class);
                // Closing this screen after starting the binding form means that going back from
                // the form returns past this result page.
                finish();
            }
        });
    }
}
