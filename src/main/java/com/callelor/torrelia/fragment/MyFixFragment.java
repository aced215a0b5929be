/*
 * Hosts one task screen for the maintenance roles, chosen from the cached user role. In initView,
 * the role selects TaskRepairmanFragment for a repairman or TaskMaintenanceSupervisorFragment for
 * a maintenance supervisor. That fragment is then added to R.id.container_layout through the child
 * fragment manager. For any other role the list stays empty and nothing is added, so the container
 * is left blank. The remaining lifecycle and ActionCallback methods add no behaviour.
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
 * 我的运维Fragment  包括维修人员和管理员
 *
 */
public class MyFixFragment extends BaseFragment implements ActionCallback {

    private FragmentManager mFragmentManager;
    /**
     * Holds at most one entry, because each switch branch adds exactly one fragment; only index 0
     * is ever read.
     */
    private List<Fragment> mFragments = new ArrayList<>(1);

    @Override
    public int getLayoutId() {
        return R.layout.fragment_my_fix;
    }

    @Override
    public void initView(Bundle mInstanceState, View mRootView) {
        // Uses the child manager so the nested task fragment belongs to this fragment and is
        // removed along with it.
        mFragmentManager = getChildFragmentManager();

        switch (UserCache.role(mContext)) {
            case Role.REPAIRMAN:
                TaskRepairmanFragment repairmanFragment = TaskRepairmanFragment.newInstance();
                mFragments.add(repairmanFragment);
                break;
            case Role.MAINTENANCESUPERVISOR:
                TaskMaintenanceSupervisorFragment supervisorFragment = TaskMaintenanceSupervisorFragment.create();
                mFragments.add(supervisorFragment);
                break;

        }
        // The guard keeps mFragments.get(0) from throwing when the role matched no case.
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
