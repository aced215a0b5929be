/*
 * Builds one task-list fragment per tab title, choosing the fragment class by the user role and a
 * per-tab isFirstItem flag by title and role. The role is read once through Role.get() when the
 * adapter is created, so a later role change only takes effect with a new adapter. The ViewPager
 * reports the visible page through setPrimaryItem, which getCurrentFragment then exposes.
 */
package com.callelor.torrelia.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.fragment.FixFragment;
import com.callelor.torrelia.fragment.TaskFragment;

public class TaskFragmentPagerAdapter extends FragmentPagerAdapter {

    private int type;
    private int role;
    private String[] titles;
    /**
     * Null until the pager first calls setPrimaryItem.
     */
    private Fragment currentFragment;

    public TaskFragmentPagerAdapter(FragmentManager fm, String[] titles, int type) {
        super(fm);
        this.titles = titles;
        this.type = type;
        role = Role.get();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Recorded before the super call, so the field is set by the time the base class finishes
        // its own handling.
        currentFragment = (Fragment)object;
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // REPAIRMAN and MAINTENANCESUPERVISOR get a FixFragment; every other role, listed or not,
        // gets a TaskFragment.
        if (role == Role.REPAIRMAN) {
            fragment = FixFragment.newInstance();
        }else if (role == Role.MAINTENANCESUPERVISOR) {
            fragment = FixFragment.newInstance();
        }else if( role == Role.MONITORING ){
            fragment = TaskFragment.newInstance();
        }else if( role == Role.DISTRIBUTION ){
            fragment = TaskFragment.newInstance();
        }else {
            fragment = TaskFragment.newInstance();
        }
        Bundle bundle = new Bundle();
        // The titles must not be null: switching on a null String throws a NullPointerException.
        switch(titles[position]){
            case "待分配":
                // Example: a REVIEW user on the "待分配" tab matches none of these branches, so
                // isFirstItem is left unset, not false, and only the type is passed.
                if (role == Role.REPAIRMAN) {
                    bundle.putBoolean("isFirstItem", true);
                }else if (role == Role.MAINTENANCESUPERVISOR) {
                    bundle.putBoolean("isFirstItem", true);
                }else if( role == Role.MONITORING ){
                    bundle.putBoolean("isFirstItem", true);
                }else if( role == Role.DISTRIBUTION ){
                    bundle.putBoolean("isFirstItem", true);
                }

                break;
            case "待执行":
                if (role == Role.REPAIRMAN) {
                    bundle.putBoolean("isFirstItem", true);
                }else if (role == Role.MAINTENANCESUPERVISOR) {
                    bundle.putBoolean("isFirstItem", true);
                }else if( role == Role.MONITORING ){
                    bundle.putBoolean("isFirstItem", true);
                }else if( role == Role.DISTRIBUTION ){
                    bundle.putBoolean("isFirstItem", true);
                }
                break;
            case "待审核":
                // Only REVIEW and MAINTENANCESUPERVISOR get the flag on this tab; other roles
                // leave it unset.
                if( role == Role.REVIEW ){
                    bundle.putBoolean("isFirstItem", true);
                }else if (role == Role.MAINTENANCESUPERVISOR) {
                    bundle.putBoolean("isFirstItem", true);
                }
                break;
            case "全部":
                // This tab sets the flag for every role.
                bundle.putBoolean("isFirstItem", true);
                break;
            default:
                // Any title not listed above gets an explicit false.
                bundle.putBoolean("isFirstItem", false);
                break;
        }
        // Every fragment receives the type given to the constructor, whatever its tab.
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
