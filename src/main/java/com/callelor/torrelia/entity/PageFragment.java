package com.callelor.torrelia.entity;

import android.support.v4.app.Fragment;

/**
 * A page of a view pager: its fragment and tab title.
 */
public class PageFragment {

    private Fragment fragment;
    private String title;

    public Fragment getFragment() {
        return fragment;
    }

    public String getTitle() {
        return title;
    }
}
