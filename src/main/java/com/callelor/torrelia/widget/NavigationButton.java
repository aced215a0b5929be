package com.callelor.torrelia.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.callelor.torrelia.R;

/**
 * One bottom tab: icon, title and an unread-count badge. It also carries the tab's fragment
 * class, the fragment once created, and the tag the fragment is added under (the class name).
 */
public class NavigationButton extends FrameLayout {

    private ImageView iconView;
    private TextView titleView;
    private TextView dotView;

    private Class<?> clx;
    private Fragment fragment;
    private String tag;

    public NavigationButton(Context context) {
        this(context, null);
    }

    public NavigationButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_nav_button, this, true);
        iconView = findViewById(R.id.iv_nav_icon);
        titleView = findViewById(R.id.tv_nav_title);
        dotView = findViewById(R.id.tv_nav_dot);
    }

    public void setup(@DrawableRes int iconRes, @StringRes int titleRes, Class<?> clx) {
        iconView.setImageResource(iconRes);
        titleView.setText(titleRes);
        this.clx = clx;
        this.tag = clx.getName();
    }

    /**
     * 0 or less hides the badge; above 99 it shows "99+".
     */
    public void setDotCount(int count) {
        if (count > 0) {
            dotView.setText(count > 99 ? "99+" : String.valueOf(count));
            dotView.setVisibility(View.VISIBLE);
        } else {
            dotView.setVisibility(View.GONE);
        }
    }

    public Class<?> getClx() {
        return clx;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The fragment tag of this tab (its fragment class name), not the View tag.
     */
    @Override
    public String getTag() {
        return tag;
    }
}
