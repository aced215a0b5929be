/*
 * Shows a modal, title-less dialog with a transparent window that reports which saved task, out of
 * how many, is being uploaded. The caller sets total, then calls showProgress with a zero-based
 * index, and can observe dismissal through dismissListener.
 */
package com.callelor.torrelia.fragment;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.callelor.torrelia.R;

public class UploadsTipDialogFragment extends DialogFragment {

    DialogInterface.OnDismissListener dismissListener;
    private TextView tipText;
    /**
     * Defaults to 1, so the text reads 1/1 if setTotal is never called.
     */
    private int total = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither the back key nor outside taps close the dialog.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnDismissListener(dialog -> onViewDismissed(dialog));
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View v = inflater.inflate(R.layout.dialog_uploads_tip, container);
        tipText = v.findViewById(R.id.tv_search);
        // Writes the initial 1/total text, so setTotal has to come before the dialog is shown for
        // that first count to be right.
        showProgress(0);
        return v;
    }

    private void onViewDismissed(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Both the dialog's listener and this override forward to onViewDismissed, which does
        // nothing while dismissListener is null.
        onViewDismissed(dialog);
    }

    public void showProgress(int index) {
        // Calls made before the view exists are ignored; e.g. index 2 with total 5 reads 第3/5.
        if (tipText != null) {
            tipText.setText("正在上传第" + (index + 1) + "/" + total + "个已保存任务");
        }
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    private void init(View view) {
        initData();
        initViews(view);
        initEvent();
    }

    private void initViews(View view) {
    }

    private void initEvent() {
    }

    private void initData() {
    }
}
