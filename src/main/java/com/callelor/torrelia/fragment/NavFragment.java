/*
 * Runs the bottom tab bar: four NavigationButtons, each tied to a fragment class that is created
 * lazily in the host's container. initView binds and configures the buttons. The host must then
 * call setup with its FragmentManager, container id and listener. setup clears leftover fragments,
 * hides tabs by role and by the user's access entry, and selects the first visible tab. selectTab
 * keeps currentTab, detaches the old tab's fragment and attaches or creates the new one, and
 * reports changes to the listener.
 */
package com.callelor.torrelia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.User;
import com.callelor.torrelia.widget.NavigationButton;
import com.alvolio.android.open.base.BaseFragment;

import java.util.List;

/**
 * 底部导航Fragment
 *
 */
public class NavFragment extends BaseFragment implements View.OnClickListener {

    private Context mContext;
    private FragmentManager mFragmentManager;
    /**
     * Layout id in the host where tab fragments are added; it is supplied by setup.
     */
    private int mContainerId;
    private OnTabChangeListener tabChangeListener;

    /**
     * The tab now selected; null until the first selectTab call, which tells selectTab there is no
     * old fragment to detach.
     */
    private NavigationButton currentTab;
    private NavigationButton myTaskRepairItem, myTaskItem, taskHallItem, personalCenterItem;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_nav;
    }

    @Override
    public void initView(Bundle mInstanceState, View mRootView) {
        myTaskRepairItem = mRootView.findViewById(R.id.nav_item_my_task_repair);
        myTaskItem = mRootView.findViewById(R.id.nav_item_my_task);
        taskHallItem = mRootView.findViewById(R.id.nav_item_task_hall);
        personalCenterItem = mRootView.findViewById(R.id.nav_item_personal_center);

        // The repair tab and the my-task tab share an icon and label; role visibility in setup
        // keeps them from being shown together for the roles handled there.
        myTaskRepairItem.setup(R.drawable.tab_icon_my_task, R.string.main_tab_name_my_task, MyFixFragment.class);
        myTaskItem.setup(R.drawable.tab_icon_my_task, R.string.main_tab_name_my_task, MyTaskFragment.class);
        taskHallItem.setup(R.drawable.tab_icon_task_hall, R.string.main_tab_name_task_hall, TaskHallFragment.class);
        personalCenterItem.setup(R.drawable.tab_icon_personal_center, R.string.main_tab_name_personal_center, PersonalCenterFragment.class);
    }

    @Override
    public void initData() {
    }

    @Override
    public void initEvent() {
        myTaskRepairItem.setOnClickListener(this);
        myTaskItem.setOnClickListener(this);
        taskHallItem.setOnClickListener(this);
        personalCenterItem.setOnClickListener(this);
    }


    public NavigationButton getPersonalCenterItem() {
        return personalCenterItem;
    }

    @Override
    public void onClick(View v) {
        if (v instanceof NavigationButton) {
            NavigationButton nav = (NavigationButton) v;
            selectTab(nav);
        }
    }

    /**
     * Must run after initView, because it changes the visibility of buttons bound there, and
     * before any selectTab, because switchFragment needs mFragmentManager and mContainerId.
     */
    public void setup(Context context, FragmentManager fragmentManager, int containerId, OnTabChangeListener listener) {
        mContext = context;
        mFragmentManager = fragmentManager;
        mContainerId = containerId;
        tabChangeListener = listener;
        // Clears fragments left in the manager, for example ones restored after a configuration
        // change, so the new tab fragment is not stacked over them.
        removeStaleFragments();
        switch (UserCache.role(mContext)) {
            case Role.REVIEW:
                taskHallItem.setVisibility(View.GONE);
                myTaskRepairItem.setVisibility(View.GONE);
                break;
            case Role.DISTRIBUTION:
                myTaskRepairItem.setVisibility(View.GONE);
                break;
            case Role.MONITORING:
                myTaskRepairItem.setVisibility(View.GONE);
                break;
            case Role.MAINTENANCESUPERVISOR:
                taskHallItem.setVisibility(View.GONE);
                myTaskItem.setVisibility(View.GONE);
                break;
            case Role.REPAIRMAN:
                taskHallItem.setVisibility(View.GONE);
                myTaskItem.setVisibility(View.GONE);
                break;
        }

        // Access flags are applied after role hiding and can only hide more tabs; any value other
        // than 1 hides the tab, and a null entry leaves role visibility unchanged.
        User.AccessEntry accessEntry = UserCache.accessEntry(mContext);
        if (accessEntry != null && accessEntry.getTaskHall() != 1) {
            taskHallItem.setVisibility(View.GONE);
        }

        if (accessEntry != null && accessEntry.getMyTask() != 1) {
            myTaskItem.setVisibility(View.GONE);
        }

        // Picks the default tab by priority: my task, task hall, repair, then personal center.
        // Example: a maintenance supervisor has the hall and my-task tabs hidden, so the repair
        // tab is selected.
        if (myTaskItem.getVisibility() == View.VISIBLE) {
            selectTab(myTaskItem);
        } else if (taskHallItem.getVisibility() == View.VISIBLE) {
            selectTab(taskHallItem);
        } else if (myTaskRepairItem.getVisibility() == View.VISIBLE) {
            selectTab(myTaskRepairItem);
        } else {
            selectTab(personalCenterItem);
        }
    }

    /**
     * Removes every fragment in the manager except this one in a single transaction. commitNow
     * applies it at once, so the removal finishes before switchFragment adds the first tab.
     */
    private void removeStaleFragments() {
        FragmentTransaction ft = mFragmentManager.beginTransaction();

        List<Fragment> fragments = mFragmentManager.getFragments();
        // Nothing to remove; returning here avoids an empty commit.
        if (ft == null || fragments == null || fragments.size() == 0) {
            return;
        }

        boolean performCommit = false;
        for (Fragment fragment : fragments) {
            if (fragment != this && fragment != null) {
                ft.remove(fragment);
                performCommit = true;
            }
        }

        if (performCommit) {
            ft.commitNow();
        }
    }


    private void selectTab(NavigationButton newTab) {

        NavigationButton oldTab = this.currentTab;
        if (oldTab != null) {
            // Tapping the current tab does no fragment work and only sends a reselect event.
            if (oldTab == newTab) {
                notifyTabReselected(oldTab);
                return;
            } else {
                oldTab.setSelected(false);
            }
        }

        newTab.setSelected(true);
        switchFragment(oldTab, newTab);

        notifyTabSelected(newTab);
        // currentTab is updated last, so switchFragment above still receives the previous tab as
        // oldTab.
        this.currentTab = newTab;
    }

    private void switchFragment(NavigationButton oldTab, NavigationButton newTab) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();

        if (oldTab != null) {
            if (oldTab.getFragment() != null) {
                // Detach keeps the fragment in the manager, so reattaching it later restores the
                // same instance instead of creating a new one.
                ft.detach(oldTab.getFragment());
            }
        }

        if (newTab != null) {
            if (newTab.getFragment() == null) {
                // The first visit to a tab builds its fragment from the button's class. The
                // fragment is stored on the button, so later visits take the attach branch.
                Fragment fragment = Fragment.instantiate(mContext,
                        newTab.getClx().getName(), null);
                ft.add(mContainerId, fragment, newTab.getTag());
                newTab.setFragment(fragment);
            } else {
                ft.attach(newTab.getFragment());
            }
        }

        // An asynchronous commit; the fragment change is applied on a later main-thread pass,
        // unlike the commitNow in removeStaleFragments.
        ft.commit();
    }

    private void notifyTabSelected(NavigationButton newTab) {
        if (tabChangeListener != null) {
            this.tabChangeListener.onTabSelected(newTab);
        }
    }

    private void notifyTabReselected(NavigationButton tab) {
        if (tabChangeListener != null) {
            this.tabChangeListener.onTabReselected(tab);
        }
    }

    /**
     * Index 0 means the task tab of either kind, 1 the task hall and 2 personal center; other
     * values and hidden tabs are ignored.
     */
    public void setCurrentItem(int item) {
        switch (item) {
            case 0:
                if (myTaskItem.getVisibility() == View.VISIBLE) {
                    selectTab(myTaskItem);
                }

                // Checked after myTaskItem, so if both were visible the repair tab would end up
                // selected.
                if (myTaskRepairItem.getVisibility() == View.VISIBLE) {
                    selectTab(myTaskRepairItem);
                }

                break;
            case 1:
                if (taskHallItem.getVisibility() == View.VISIBLE) {
                    selectTab(taskHallItem);
                }

                break;
            case 2:
                if (personalCenterItem.getVisibility() == View.VISIBLE) {
                    selectTab(personalCenterItem);
                }
                break;
        }
    }


    /**
     * Implemented by the host to react to tab changes; onTabReselected fires only when the current
     * tab is tapped again.
     */
    public interface OnTabChangeListener {
        void onTabSelected(NavigationButton newTab);

        void onTabReselected(NavigationButton tab);
    }

}
