package com.alvolio.android.open.tool;

import android.content.Context;

/**
 * Status bar measurements, for content laid out under a translucent status bar.
 */
public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    /**
     * Height of the system status bar in pixels, 0 if the system does not define it.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
