/*
 * A static help menu with two tappable rows, the FAQ and the handbook; the activity is its own
 * click listener, and initView and initData stay empty because nothing is loaded.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Constants;
import com.alvolio.android.open.base.BaseActivity;

public class HelpCenterActivity extends BaseActivity implements View.OnClickListener {


    @Override
    public void initView(Bundle savedInstanceState, View contentView) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_help_center;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {
        // Each row opens PDFActivity with a fixed title and its own URL constant.
        findViewById(R.id.ll_browse_FAQ).setOnClickListener(this);
        findViewById(R.id.ll_browse_book).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id; any other id falls through to default and does nothing.
        switch (v.getId()) {
            case R.id.ll_browse_book:
            PDFActivity.newInstance(mContext, "监测员手册" , Constants.handbookUrl);
                break;
            case R.id.ll_browse_FAQ:
                PDFActivity.newInstance(mContext, "FAQ" , Constants.fAQUrl);
                break;
            default:
                break;
        }
    }
}
