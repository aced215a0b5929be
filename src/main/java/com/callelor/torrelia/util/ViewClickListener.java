package com.callelor.torrelia.util;

import android.view.View;

/**
 * A click listener that drops repeated clicks within MIN_INTERVAL ms, so a quick double tap acts
 * once.
 */
public abstract class ViewClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL = 500;

    private long lastClickTime;

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime >= MIN_INTERVAL) {
            lastClickTime = now;
            onViewClick(v);
        }
    }

    public abstract void onViewClick(View v);
}
