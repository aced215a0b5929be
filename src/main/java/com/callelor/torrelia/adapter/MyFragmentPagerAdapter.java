/*
 * Pages over a list of PageFragment entries. It returns each entry's fragment as the page and its
 * title as the page title.
 */
package com.callelor.torrelia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;

import com.callelor.torrelia.entity.PageFragment;

import java.util.List;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    private List<PageFragment> mList;

    @Override
    public Fragment getItem(int i) {
        // The page index goes straight into the list, so it must stay below getCount.
        return mList.get(i).getFragment();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null or empty title falls back to the default page title from FragmentPagerAdapter.
        if (!TextUtils.isEmpty(mList.get(position).getTitle()))
            return mList.get(position).getTitle();
        else
            return super.getPageTitle(position);
    }

    protected MyFragmentPagerAdapter() {
        super(null);
    }
}
