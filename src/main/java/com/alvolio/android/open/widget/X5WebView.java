/*
 * Every constructor applies the same settings after the base constructor has built the view, so
 * views inflated from layouts and views created in code behave alike.
 */
package com.alvolio.android.open.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * X5 (TBS) web view with the library's default settings: JavaScript and DOM storage on, pages
 * fitted to the view width.
 */
public class X5WebView extends WebView {

    public X5WebView(Context context) {
        super(context);
        initSettings();
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public X5WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSettings();
    }

    private void initSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets page scripts open new windows without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // Together with overview mode, this honours the page's viewport tag and zooms out so the
        // whole page width fits at first load.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
    }
}
