/*
 * Hosts one task screen for review, distribution and monitoring users, picked from the cached user
 * role. initView maps REVIEW to TaskReviewFragment, DISTRIBUTION to TaskDistributionFragment and
 * MONITORING to TaskMonitoringFragment. It then adds the chosen fragment to R.id.container_layout
 * inside a child fragment transaction with a fade. A role outside these three adds nothing, so the
 * container stays empty. The remaining lifecycle and ActionCallback overrides add no behaviour.
 */
package com.callelor.torrelia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.page.ActionCallback;
import com.alvolio.android.open.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的任务Fragment 包括广告业务主管、其他
 *
 */
public class MyTaskFragment extends BaseFragment implements ActionCallback {

    private FragmentManager mFragmentManager;
    /**
     * Sized for one element; at most one fragment is added and only index 0 is shown.
     */
    private List<Fragment> mFragments = new ArrayList<>(1);

    @Override
    public int getLayoutId() {
        return R.layout.fragment_my_task;
    }

    @Override
    public void initView(Bundle mInstanceState, View mRootView) {
        mFragmentManager = getChildFragmentManager();

        // Exactly one case can match, so the list ends with zero or one fragment.
        switch (UserCache.role(mContext)) {
            case Role.REVIEW:
                TaskReviewFragment adServiceSupervisorFragment = TaskReviewFragment.newInstance();
                mFragments.add(adServiceSupervisorFragment);
                break;
            case Role.DISTRIBUTION:
                TaskDistributionFragment disAdServiceSupervisorFragment = TaskDistributionFragment.newInstance();
                mFragments.add(disAdServiceSupervisorFragment);
                break;
            case Role.MONITORING:
                TaskMonitoringFragment monitoringFragment = TaskMonitoringFragment.newInstance();
                mFragments.add(monitoringFragment);
                break;
        }
        // Without this check, a role with no case would make mFragments.get(0) throw on the empty
        // list.
        if (mFragments.size() > 0) {
            mFragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .add(R.id.container_layout, mFragments.get(0))
                    .show(mFragments.get(0))
                    .commit();
        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void execute() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
