/*
 * Progress dialog that the user cannot dismiss, showing a text view and a progress bar from its
 * layout; setProgress updates the bar once the views exist.
 */
package com.alvolio.android.open.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import cn.bingoogolapple.progressbar.BGAProgressBar;

import com.alvolio.android.open.R;

public class LoadingContentDialog extends Dialog {

    public Context context;
    private TextView contentText;

    private BGAProgressBar progressBar;

    public LoadingContentDialog(Context context) {
        super(context, R.style.LoadingDialog);
        this.context = context;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Back presses and outside touches are both ignored, so only code can close the dialog.
        getWindow().setWindowAnimations(R.style.DialogWindowStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biz_dialog_loading_with_content);
        contentText = findViewById(R.id.tv_content);
        progressBar = findViewById(R.id.bgaPrograssbar);
    }

    /**
     * The fraction is dropped, so 42.9 shows as 42; calls made before onCreate find no bar and are
     * ignored.
     */
    public void setProgress(float current) {
        if(progressBar != null) {
            progressBar.setProgress((int)current);
        }
    }
}
