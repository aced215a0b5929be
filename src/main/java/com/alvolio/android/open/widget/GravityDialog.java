/*
 * Base dialog with no title and a transparent background, placed on screen by the caller's gravity
 * and stretched to full height. Subclasses can use the stored context and window layout params.
 * Calling fitWidth afterwards spans the screen width and lets the height wrap its content.
 */
package com.alvolio.android.open.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.alvolio.android.open.R;

public class GravityDialog extends Dialog {
    protected Context mContext;
    protected WindowManager.LayoutParams mLayoutParams;

    /**
     * Dialog的抽象层
     *
     * @param context     上下文
     * @param dimAmount   未使用
     * @param gravityType 显示的位置
     */
    public GravityDialog(Context context, float dimAmount, int gravityType) {
        super(context);
        // The title feature must be requested before any content is set, which is why it comes
        // first in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.drawable.biz_transparent_bg);
        mContext = context;
        mLayoutParams = window.getAttributes();
        mLayoutParams.alpha = 1.0f;
        window.setAttributes(mLayoutParams);
        if (null != mLayoutParams) {
            mLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            mLayoutParams.gravity = gravityType;
        }
    }

    /**
     * 将Dialog横向布成铺屏状态
     */
    public void fitWidth() {
        Window window = getWindow();
        // Clearing the decor view padding lets the content reach the screen edges; otherwise the
        // default window padding keeps a margin even at full width.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // This replaces the full height set in the constructor, so after fitWidth the dialog is
        // only as tall as its content.
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

}
