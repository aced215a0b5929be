/*
 * Reaches into TabLayout's internal tab strip, its first child, and sets margins on each tab view,
 * converting dp to pixels.
 */
package com.alvolio.android.open.tool;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;

/**
 * TabLayout helpers.
 */
public final class TabLayoutUtils {

    private TabLayoutUtils() {
    }

    /**
     * Sets left and right margins (dp) on every tab view added so far, which also narrows the
     * selected-tab indicator drawn under it.
     */
    public static void setTabMargins(Context context, TabLayout tabLayout, int leftDp, int rightDp) {
        // Returns without changes when the layout is empty or its first child is not a ViewGroup.
        if (tabLayout.getChildCount() == 0 || !(tabLayout.getChildAt(0) instanceof ViewGroup)) {
            return;
        }
        int left = DensityUtils.dip2px(context, leftDp);
        int right = DensityUtils.dip2px(context, rightDp);
        // The strip's children are the tab views, one per tab, in order.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tabView = tabStrip.getChildAt(i);
            ViewGroup.LayoutParams params = tabView.getLayoutParams();
            // Tabs whose layout params hold no margins are skipped.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                marginParams.leftMargin = left;
                marginParams.rightMargin = right;
                // Setting the params again requests a layout, so the new margins are applied.
                tabView.setLayoutParams(marginParams);
            }
        }
        // Forces a redraw so the indicator is drawn at the new tab bounds.
        tabStrip.invalidate();
    }
}
