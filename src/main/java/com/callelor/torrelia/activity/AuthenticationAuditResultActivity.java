/*
 * Shows the review result of a real-name verification and offers re-certification. initView takes
 * the card list from the "idCards" extra and makes one of three status panels visible based on the
 * first card's status. initEvent makes the button open AuthenticationActivity and close this
 * screen.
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

/**
 * @Des: 查看实名认证审核结果
 */
public class AuthenticationAuditResultActivity extends BaseActivity {

    private LinearLayout inReviewLayout;
    private LinearLayout approvedLayout;
    private LinearLayout rejectedLayout;
    private Button recertifyButton;
    private List<User.IdCards> idCards;

    @Override
    public int getLayoutId() {
        return R.layout.activity_authentication_audit_result;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // The list arrives as a Serializable extra and is cast unchecked. A missing extra gives
        // null, which skips the status switch.
        idCards = (List<User.IdCards>) getIntent().getSerializableExtra("idCards");
        inReviewLayout = contentView.findViewById(R.id.ll_in_the_review);
        approvedLayout = contentView.findViewById(R.id.ll_approved);
        rejectedLayout = contentView.findViewById(R.id.ll_audit_did_not_pass);
        recertifyButton = contentView.findViewById(R.id.btn_recertification);

        if (idCards != null && idCards.size() > 0) {
            // Status 0 shows the in-review panel, 1 the approved panel and 2 the rejected panel.
            // Any other status leaves all three panels as the layout set them.
            switch (idCards.get(0).getStatus()) {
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
        recertifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openPage(mContext, AuthenticationActivity.class);
                // Finishing after opening the form means that going back from the form skips this
                // result screen.
                finish();
            }
        });
    }
}
