/*
 * Hosts a tabbed list of the user's own tasks, with a row of task-type buttons shown according to
 * the cached access entry and a drop-down filter popup. The selected button sets the task type in
 * taskParams, the selected tab sets its status code, and the popup fills the distance, date and
 * location fields. Each change is published through MyTaskParams and the page fragment currently
 * shown is told to reload. Every refresh also fetches a location list that seeds the popup the
 * next time it opens. EventBus events, registered in initView and dropped in onDestroy, update the
 * rejected tab's count label and the popup's date.
 */
package com.callelor.torrelia.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.activity.NearTaskActivity;
import com.callelor.torrelia.adapter.TaskFragmentPagerAdapter;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.MyTaskParams;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.TaskParams;
import com.callelor.torrelia.common.TaskType;
import com.callelor.torrelia.common.UpdateRejectCount;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Locate;
import com.callelor.torrelia.entity.User;
import com.callelor.torrelia.event.DateEvent;
import com.callelor.torrelia.event.RejectCountEvent;
import com.callelor.torrelia.widget.TaskScreeningPopup2;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.alvolio.android.open.base.BaseFragment;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaskMonitoringFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout titleBar;
    private Button btnAllTasks;
    private LinearLayout llFilter;
    private TextView tvFilter;
    private Button btnAssignedToMe;
    private Button btnGrabTheOrder;
    private Button btnTakePicture;
    private ImageView ivScreening;
    private TabLayout tabLayout;
    private ViewPager mViewPager;
    /**
     * Builds one TaskFragment per status title; refresh casts its current fragment to
     * TaskFragment.
     */
    private TaskFragmentPagerAdapter pagerAdapter;
    /**
     * Created lazily on the first tap of the screening icon and kept for reuse, so its selections
     * persist until selectTaskType resets it.
     */
    private TaskScreeningPopup2 filterPopup;
    /**
     * Single query object shared by the buttons, the tabs and the filter; it must exist before
     * selectTaskType or refresh run, since both write to it without a null check.
     */
    private TaskParams taskParams;
    /**
     * Last location list returned by the server; it is null until a request succeeds and is handed
     * to the popup each time it opens.
     */
    private Locate locate;

    public static TaskMonitoringFragment newInstance() {
        return new TaskMonitoringFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_task_monitoring;
    }

    @Override
    public void initView(Bundle savedInstanceState, View v) {
        // May be null, in which case every button keeps its layout visibility and the default type
        // index 1 is used.
        User.AccessEntry accessEntry = UserCache.accessEntry(mContext);

        titleBar = v.findViewById(R.id.rl_title_bar);
        // Pushes the title bar below the status bar; the cast assumes the title bar's parent is a
        // LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
        int statusBarHeight = StatusBarUtils.getStatusBarHeight(mContext);
        params.setMargins(0,statusBarHeight,0,0);
        btnAllTasks=v.findViewById(R.id.btn_task_all);
        llFilter=v.findViewById(R.id.ll_filter);
        tvFilter=v.findViewById(R.id.tv_filter);
        btnAssignedToMe=v.findViewById(R.id.btn_task_assigned_to_me);
        btnGrabTheOrder=v.findViewById(R.id.btn_task_grab_the_order);
        btnTakePicture=v.findViewById(R.id.btn_task_take_picture);
        ivScreening=v.findViewById(R.id.iv_task_screening);

        tabLayout = v.findViewById(R.id.tab_layout);
        mViewPager = v.findViewById(R.id.view_pager);
        // With eight pages and a limit of 7 on each side, the ViewPager keeps every status page
        // alive once it has been created.
        mViewPager.setOffscreenPageLimit(7);
        String[] strings = {"待执行", "执行中", "已上传", "被驳回", "审核通过", "已完成", "已放弃", "已过期"};
        pagerAdapter = new TaskFragmentPagerAdapter(getChildFragmentManager(), strings, TaskType.MY_TASK);
        mViewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);

        // Ends as the 1-based position of the first visible button in the fixed order all,
        // assigned, grab, take-picture.
        int index = 1;

        //初始化任务类型按钮显示
        if (accessEntry != null) {
            // Visible buttons in display order, used afterwards to give the group rounded ends.
            List<Button> listBtn = new ArrayList<>();
            //全部任务权限
            if (accessEntry.getMyAll() != 1) {
                btnAllTasks.setVisibility(View.GONE);
            } else {
                btnAllTasks.setVisibility(View.VISIBLE);
                listBtn.add(btnAllTasks);
            }
            //指派给我权限
            if (accessEntry.getMyAssign() != 1) {
                btnAssignedToMe.setVisibility(View.GONE);
                index = 1;
            } else {
                // If the all-tasks button was hidden, this becomes the first visible button, so
                // index is 2; otherwise all-tasks stays first at 1.
                index = listBtn.size() == 0 ? 2 : 1;
                btnAssignedToMe.setVisibility(View.VISIBLE);
                listBtn.add(btnAssignedToMe);
            }
            //抢单权限
            if (accessEntry.getMyRush() != 1) {
                btnGrabTheOrder.setVisibility(View.GONE);
            } else {
                // Only takes over when neither earlier button was added; for example, with only
                // grab and take-picture granted, index ends at 3 and selectTaskType(2) selects
                // grab.
                index = listBtn.size() == 0 ? 3 : index;
                btnGrabTheOrder.setVisibility(View.VISIBLE);
                listBtn.add(btnGrabTheOrder);
            }
            //随手拍权限
            if (accessEntry.getMyRandom() != 1) {
                btnTakePicture.setVisibility(View.GONE);
            } else {
                index = listBtn.size() == 0 ? 4 : index;
                btnTakePicture.setVisibility(View.VISIBLE);
                listBtn.add(btnTakePicture);
            }

            //根据可见的按钮设置背景
            if (listBtn.size() > 0) {
                if (listBtn.size() == 1) {
                    listBtn.get(0).setBackgroundResource(R.drawable.bg_btn_task_type_center_radius20dp);
                } else if (listBtn.size() == 2) {
                    listBtn.get(0).setBackgroundResource(R.drawable.bg_btn_task_type_left_radius20dp);
                    listBtn.get(1).setBackgroundResource(R.drawable.bg_btn_task_type_right_radius20dp);
                } else {
                    for (int i = 0; i < listBtn.size(); i++) {
                        if (i == 0) {
                            listBtn.get(i).setBackgroundResource(R.drawable.bg_btn_task_type_left_radius20dp);
                        } else if (i == listBtn.size() - 1) {
                            listBtn.get(i).setBackgroundResource(R.drawable.bg_btn_task_type_right_radius20dp);
                        } else {
                            listBtn.get(i).setBackgroundResource(R.drawable.bg_btn_task_type_middle);
                        }
                    }
                }
            }
        }

        // initTaskParams must come first because selectTaskType writes to taskParams;
        // selectTaskType then replaces the raw index with the matching TaskType.MyTask constant
        // and refreshes.
        initTaskParams(index);
        selectTaskType(index - 1);

        // Registered here and unregistered only in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * Starts a fresh query with status 7, the code the first tab also maps to, and publishes it
     * before any page loads.
     */
    private void initTaskParams(int index) {
        taskParams = TaskParams.create();
        taskParams.setType(index);
        taskParams.setStatus(7);
        MyTaskParams.update(taskParams);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {
        mContentView.findViewById(R.id.iv_map_mode).setOnClickListener(this);
        mContentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        btnAllTasks.setOnClickListener(this);
        btnAssignedToMe.setOnClickListener(this);
        btnGrabTheOrder.setOnClickListener(this);
        btnTakePicture.setOnClickListener(this);
        ivScreening.setOnClickListener(this);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Maps the tab position to the server status code; a position not listed in the
                // switch, such as 5, sends 0.
                int position = tab.getPosition();
                int status = 0;
                switch (position) {
                    case 0:
                        status = 7;
                        break;
                    case 1:
                        status = 3;
                        break;
                    case 2:
                        status = 4;
                        break;
                    case 3:
                        status = 6;
                        // Opening the rejected tab also asks for a new rejected count, which comes
                        // back as a RejectCountEvent.
                        UpdateRejectCount.getInstance().update(mContext);
                        break;
                    case 4:
                        status = 5;
                        break;
                    case 6:
                        status = 10;
                        break;
                    case 7:
                        status = 9;
                        break;
                }
                // Only the shared params are republished here; each page fragment is expected to
                // read MyTaskParams itself.
                taskParams.setStatus(status);
                MyTaskParams.update(taskParams);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_task_grab_the_order:
                selectTaskType(2);
                break;
            case R.id.btn_task_all:
                selectTaskType(0);
                break;
            case R.id.btn_task_assigned_to_me:
                selectTaskType(1);
                break;
            case R.id.btn_task_take_picture:
                selectTaskType(3);
                break;
            case R.id.iv_map_mode:
                Bundle bundle = new Bundle();
                //说明是从任务界面跳入到任务地图界面
                bundle.putInt("from", TaskType.MY_TASK);
                ActivityNavigator.startActivity(mContext, NearTaskActivity.class, bundle);
                break;
            case R.id.iv_task_screening:
                // The popup's listeners are attached once, at creation, so later taps reuse them.
                if (filterPopup == null) {
                    filterPopup = new TaskScreeningPopup2(mContext);
                    filterPopup.setOnDismissListener(() -> onFilterDismissed());
                    filterPopup.setOnSelectListener((distance, distanceName, startDate, endDate, dateRange, point, luozhi, site, location) -> applyFilter(distance, distanceName, startDate, endDate, dateRange, point, luozhi, site, location));
                }
                // Passes the most recent location list, which may still be null if no request has
                // succeeded yet.
                filterPopup.updateLocates(locate);
                filterPopup.showAsDropDown(titleBar);
                // The icon is marked selected only if the popup actually appeared; the dismiss
                // listener clears it again.
                if (filterPopup.isShowing()) {
                    ivScreening.setSelected(true);
                }
                break;
            case R.id.btn_cancel:
                // Clears the filter fields but leaves type, status and coordinates as they are,
                // then reloads.
                llFilter.setVisibility(View.GONE);
                taskParams.setRadius("");
                taskParams.setStartDate("");
                taskParams.setEndDate("");
                taskParams.setTakeStartDate("");
                taskParams.setTakeEndDate("");
                taskParams.setTask_search("");
                taskParams.setLocate_1("");
                taskParams.setLocate_2("");
                taskParams.setLocate_3("");
                refresh();
                break;
        }
    }

    private void onFilterDismissed() {
        ivScreening.setSelected(false);
    }

    private void applyFilter(String distance, String distanceName, String startDate, String endDate, String dateRange, String point, String luozhi, String site, String location) {
        // The popup uses this placeholder for "no choice", so it is turned into an empty string
        // before reaching the query and the summary.
        if ("默认空".equals(luozhi)) {
            luozhi = "";
        }
        if ("默认空".equals(site)) {
            site = "";
        }
        if ("默认空".equals(location)) {
            location = "";
        }
        // Coordinates come from the static Location values at the moment the filter is applied.
        taskParams.setLatitude(Location.latitude);
        taskParams.setLongitude(Location.longitude);
        taskParams.setRadius(distance);
        taskParams.setStartDate(startDate);
        taskParams.setEndDate(endDate);
        // Only the start and end dates are used by this filter; the take dates are always cleared.
        taskParams.setTakeStartDate("");
        taskParams.setTakeEndDate("");
        taskParams.setTask_search(point);
        taskParams.setLocate_1(luozhi);
        taskParams.setLocate_2(site);
        taskParams.setLocate_3(location);

        // The list reloads before the summary text is built, so the summary only affects the
        // banner.
        refresh();

        // Builds the banner text from each non-empty criterion, joined with " / ".
        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(point)) {
            sb.append("点位:");
            sb.append(point);
        }
        if (!TextUtils.isEmpty(luozhi)) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append("标志物:");
            sb.append(luozhi);
        }
        if (!TextUtils.isEmpty(site)) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append("地址:");
            sb.append(site);
        }
        if (!TextUtils.isEmpty(location)) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append("点位位置:");
            sb.append(location);
        }
        // A distance of "0" counts as no distance limit and is left out of the summary, e.g. point
        // "A" with distance "0" gives "当前搜索:点位:A".
        if (!TextUtils.isEmpty(distance) && !TextUtils.equals("0", distance)) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append("距离:");
            sb.append(distanceName);
            sb.append("公里");
        }
        if (!TextUtils.isEmpty(dateRange)) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            // A custom range shows the exact start~end dates; any preset shows its own name
            // instead.
            if ("自定义".equals(dateRange)) {
                sb.append("时间:");
                sb.append(startDate);
                sb.append("~");
                sb.append(endDate);
            } else {
                sb.append("时间:");
                sb.append(dateRange);
            }
        }
        // The banner shows only when at least one criterion was added, with the prefix placed in
        // front afterwards.
        if (sb.length() > 0) {
            llFilter.setVisibility(View.VISIBLE);
            sb.insert(0, "当前搜索:");
            tvFilter.setText(sb.toString());
        } else {
            llFilter.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a 0-based button index; a value outside 0..3 deselects all buttons and keeps the
     * previous type.
     */
    private void selectTaskType(int index) {
        btnAllTasks.setSelected(false);
        btnAssignedToMe.setSelected(false);
        btnGrabTheOrder.setSelected(false);
        btnTakePicture.setSelected(false);
        if (index == 0) {
            btnAllTasks.setSelected(true);
            taskParams.setType(TaskType.MyTask.MY_ALL_TASK);
        } else if (index == 1) {
            btnAssignedToMe.setSelected(true);
            taskParams.setType(TaskType.MyTask.TASK_ASSIGNED_TO_ME);
        } else if (index == 2) {
            btnGrabTheOrder.setSelected(true);
            taskParams.setType(TaskType.MyTask.GRAB_THE_ORDER);
        } else if (index == 3) {
            btnTakePicture.setSelected(true);
            taskParams.setType(TaskType.MyTask.TASK_TAKE_PICTURE);
        }
        // Switching type discards every filter, both in the popup and in taskParams, so that the
        // new list starts unfiltered.
        if (filterPopup != null) {
            filterPopup.reset();
        }
        taskParams.setRadius("");
        taskParams.setStartDate("");
        taskParams.setEndDate("");
        taskParams.setTakeStartDate("");
        taskParams.setTakeEndDate("");
        taskParams.setTask_search("");
        taskParams.setLocate_1("");
        taskParams.setLocate_2("");
        taskParams.setLocate_3("");
        tvFilter.setText("");
        llFilter.setVisibility(View.GONE);

        refresh();

        // The rejected count depends on the type, so it is requested again after each switch.
        UpdateRejectCount.getInstance().update(mContext);
    }

    //筛选、切换后刷新当前任务列表
    private void refresh() {
        // During initView the adapter may not have a current fragment yet; in that case the params
        // are not republished here and only the location request runs.
        if(pagerAdapter != null){
            TaskFragment fragment = (TaskFragment) pagerAdapter.getCurrentFragment();
            if (fragment != null) {
                //更新任务参数
                MyTaskParams.update(taskParams);
                fragment.refresh();
            }
        }

        //请求地址列表
        OkGo.<AMBaseDto<Locate>>get(Constants.getLocationList)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("userid", UserCache.user(mContext).getUser_id())
                .params("type", taskParams.getType())
                .params("locate_type", "locate")
                .execute(new NewsCallback<AMBaseDto<Locate>>() {
                    @Override
                    public void onSuccess(Response<AMBaseDto<Locate>> response) {
                        // Only a response with code 1 replaces locate; on any other code the
                        // previous list is kept.
                        if (response.body().code == 1) {
                            locate = response.body().data;
                        }
                    }

                    @Override
                    public void onError(Response<AMBaseDto<Locate>> response) {
                        super.onError(response);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the rejected tab's badge every time the fragment comes back into view.
        UpdateRejectCount.getInstance().update(mContext);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RejectCountEvent event) {
        // Tab 3 is the rejected tab; the guard skips events that arrive before the tabs exist.
        if (tabLayout != null && tabLayout.getTabAt(3) != null) {
            int count = 0;
            // Picks the count for the selected type; the last branch also covers the case when no
            // button is selected.
            if (btnAllTasks.isSelected()) {
                count = event.count.getTotal();
            } else if (btnAssignedToMe.isSelected()) {
                count = event.count.getAssign();
            } else if (btnGrabTheOrder.isSelected()) {
                count = event.count.getRush();
            } else {
                count = event.count.getRandom();
            }
            // A zero count shows the bare title and any other count is shown in brackets, e.g. 3
            // gives "被驳回(3)".
            if (count == 0) {
                tabLayout.getTabAt(3).setText(String.format("被驳回", count));
            } else {
                tabLayout.getTabAt(3).setText(String.format("被驳回(%d)", count));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDateEvent(DateEvent event) {
        if (filterPopup != null) {
            // The date is ignored if the popup has never been opened.
            filterPopup.setSelectedDate(event.date);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in initView so the bus no longer delivers events to a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
