/*
 * Shows the About Us screen from a fixed layout and wires up its two buttons. Checking the version
 * only shows a long toast saying no new version is available. The agreement row opens
 * WebPageActivity with the app agreement title and Constants.agreementPrivateUrl. initData and
 * initView have nothing to set up.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Constants;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ToastUtils;

public class AboutUsActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {

    }

    @Override
    public void initEvent() {
        findViewById(R.id.btn_check_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.showLong("暂无新版本");
            }
        });
        findViewById(R.id.ll_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebPageActivity.newInstance(AboutUsActivity.this, getString(R.string.app_agreement), Constants.agreementPrivateUrl);
            }
        });
    }
}
