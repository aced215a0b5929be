/*
 * Web view that shows a thin progress bar along its top while pages load, and passes page titles
 * to an optional callback. It installs its own chrome client, which reports load progress to
 * animateProgress. The field progress holds the last value drawn, so each animation starts from
 * where the previous one stopped. The bar hides itself and resets to zero once it reaches 100.
 */
package com.alvolio.android.open.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

public class X5ProgressBarWebView extends X5WebView {

    private WebViewProgressBar progressBar;
    private TitleCallback titleCallback;
    private ObjectAnimator progressAnimator;
    /**
     * The last value drawn on the bar; it is the start point of the next animation and is reset to
     * 0 once a load completes.
     */
    private int progress = 0;

    public X5ProgressBarWebView(Context context) {
        super(context);
        initProgress();
    }

    public X5ProgressBarWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initProgress();
    }

    public X5ProgressBarWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initProgress();
    }

    private void initProgress() {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBar = new WebViewProgressBar(getContext());
        progressBar.setLayoutParams(params);
        progressBar.setVisibility(GONE);
        progressBar.setAlpha(1f);
        // The bar is added as a child of the web view itself, so it sits over the page content.
        addView(progressBar);
        setWebChromeClient(new ProgressChromeClient());
    }

    /**
     * Each new progress report cancels the running animation and starts a 500 ms decelerating one
     * from the current value; for example, going from 30 to 80 draws the bar easing from 30 to 80.
     */
    private void animateProgress(int targetProgress) {
        if (progressAnimator != null)
            progressAnimator.cancel();

        // Animating the bar's "progress" property calls the bar's setProgress during the
        // animation; the update listener also saves the value into the field.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", this.progress, targetProgress);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Integer) animation.getAnimatedValue();
                progressBar.setProgress(progress);
            }
        });
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The bar is hidden only when the value reached 100, so a load that pauses partway
                // keeps it visible.
                if (progress >= 100 && progressBar != null) {
                    progressBar.setVisibility(GONE);
                    progress = 0;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        progressAnimator.setDuration(500L);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }


    /**
     * Because this client is set in initProgress, setting another chrome client on the view would
     * stop the progress bar and the title callback.
     */
    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            // Values above 100 are ignored; any other value shows the bar again if it was hidden.
            if (newProgress <= 100 && progressBar != null) {
                if (GONE == progressBar.getVisibility()) {
                    progressBar.setVisibility(VISIBLE);
                }
                animateProgress(newProgress);
            }
            super.onProgressChanged(webView, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            // Empty or null titles are not passed to the callback, so it only gets real page
            // titles.
            if (titleCallback != null && !TextUtils.isEmpty(title)) {
                titleCallback.setTitle(title);
            }
        }
    }

    /**
     * Only one callback is kept; a new one replaces the old, and null stops title updates.
     */
    public void setCallback(TitleCallback callback) {
        titleCallback = callback;
    }

    public interface TitleCallback {
        void setTitle(String title);
    }


}
