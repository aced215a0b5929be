/*
 * Shows a web page in a web view with a progress bar. newInstance packs a title and url into a
 * bundle, and initView reads them back, loads the url and fills the title bar. A title passed by
 * the caller stays fixed; when it is empty, the titles the page reports are shown instead. Back
 * first walks the web view's history, tel: and mailto: links are handed to other apps, and
 * onDestroy detaches and destroys the web view.
 */
package com.callelor.torrelia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.callelor.torrelia.R;
import com.callelor.torrelia.widget.TitleBar;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.widget.X5ProgressBarWebView;

public class WebPageActivity extends BaseActivity {

    private TitleBar titleBar;
    private X5ProgressBarWebView webView;
    private String url;
    private String title;

    @Override
    public int getLayoutId() {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        return R.layout.activity_web_page;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // Both extras are written by newInstance under these same keys; a missing extra reads as
        // null.
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        titleBar = findViewById(R.id.title_bar);
        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new UrlWebViewClient());
        webView.setCallback(new X5ProgressBarWebView.TitleCallback() {
            // Page titles can arrive for every page loaded later, but they reach the bar only
            // while the caller gave no title.
            @Override
            public void setTitle(String pageTitle) {
                // Without a title from the caller, show the page's own title
                if (TextUtils.isEmpty(title)) {
                    titleBar.setTitle(pageTitle);
                }
            }
        });
        webView.loadUrl(url);
        if (!TextUtils.isEmpty(title)) {
            titleBar.setTitle(title);
        }
    }

    @Override
    public void initEvent() {

    }

    @Override
    public void initData() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button finishes the activity, and the event is still passed on to super
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            ActivityNavigator.finishActivity(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first, so the activity closes only from the first
        // page loaded.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class UrlWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            super.onPageStarted(webView, s, bitmap);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);

        }

        /**
         * Returning true keeps the web view from loading tel: and mailto: links and sends them out
         * as ACTION_VIEW intents instead; every other url gets the default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            return super.shouldOverrideUrlLoading(webView, url);
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            try {
                // The view is removed from its parent before destroy. Any exception is caught so
                // that super.onDestroy still runs.
                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) {
                    parent.removeView(webView);
                }

                webView.removeAllViews();
                webView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * The keys here must match the ones initView reads.
     */
    public static void newInstance(Context context, String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        ActivityNavigator.startActivity(context, WebPageActivity.class, bundle);
    }
}
