/*
 * Loading spinner dialog that the user cannot dismiss; its theme and animations are set in the
 * constructor, and its layout is inflated in onCreate.
 */
package com.alvolio.android.open.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.alvolio.android.open.R;

public class LoadingDialog extends Dialog {

    public Context context;

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialog);
        this.context = context;
        // Only code can close it: back presses and outside touches are both ignored.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        getWindow().setWindowAnimations(R.style.DialogWindowStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biz_dialog_loading);
    }
}
