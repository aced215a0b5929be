package com.alvolio.android.open.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.widget.LoadingDialog;

/**
 * Template base activity: onCreate sets the layout from getLayoutId() (0 = none) and then calls
 * initView, initEvent and initData, so listeners that initData sets from the data (e.g. the details
 * screens' distance checks on their execute buttons) replace the ones initEvent set. The activity is
 * kept in ActivityNavigator's stack while it lives.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected String TAG = getClass().getSimpleName();
    protected Context mContext;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        ActivityNavigator.addActivity(this);
        View contentView = null;
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
            ViewGroup content = findViewById(android.R.id.content);
            contentView = content.getChildAt(0);
        }
        initView(savedInstanceState, contentView);
        initEvent();
        initData();
    }

    public abstract int getLayoutId();

    public abstract void initView(Bundle savedInstanceState, View contentView);

    public abstract void initData();

    public abstract void initEvent();

    public void showLoading() {
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** A longer notice that stays a few seconds. */
    public void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /** A notice the user has to acknowledge. */
    public void showAlert(String msg) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("确定", null).show();
    }

    @Override
    protected void onDestroy() {
        dismissLoading();
        ActivityNavigator.removeActivity(this);
        super.onDestroy();
    }
}
