/*
 * Runs the task hall screen: a three-tab pager of task lists, two task-type buttons and a filter
 * popup, all editing one TaskParams object. The buttons and the filter publish that object through
 * TaskHallParams and ask the visible TaskFragment to reload; tab changes only publish it. initView
 * decides which type buttons show from the cached access entry, builds the params with
 * initTaskParams and selects a starting type, and initEvent then wires the clicks and tab changes.
 * refresh also fetches a location list into locate, and a RefreshHallEvent replays the current
 * type selection.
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
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.TaskHallParams;
import com.callelor.torrelia.common.TaskParams;
import com.callelor.torrelia.common.TaskType;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Locate;
import com.callelor.torrelia.entity.User;
import com.callelor.torrelia.event.RefreshHallEvent;
import com.callelor.torrelia.widget.TaskScreeningPopup;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.alvolio.android.open.base.BaseFragment;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import razerdp.basepopup.BasePopupWindow;

/**
 * 任务大厅
 */
public class TaskHallFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout titleBar;
    private ImageView screeningIcon;
    private Button takePictureButton;
    private Button grabOrderButton;
    private TabLayout tabLayout;
    private ViewPager mViewPager;
    private LinearLayout filterLayout;
    private TextView filterText;
    /**
     * Created on the first tap of the screening icon and reused afterwards, so its dismiss and
     * screening listeners are attached only once.
     */
    private TaskScreeningPopup filterPopup;
    private TaskFragmentPagerAdapter pagerAdapter;
    /**
     * The single query object that the tabs, type buttons and filter popup all mutate;
     * initTaskParams must run before anything touches it.
     */
    private TaskParams taskParams;
    /**
     * Briefly holds a TaskType.TaskHall constant inside initView, then the button index (0 for
     * rush, 1 for picture) that switchTaskType stores; onRefreshEvent relies on it being that
     * index.
     */
    private int type;
    /**
     * Filled by refresh when the location-list request returns code 1; nothing else in this class
     * reads it.
     */
    private Locate locate;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_task_hall;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // The isRegistered guard matters because EventBus throws if the same subscriber is
        // registered twice, for example when the view is built again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        titleBar = contentView.findViewById(R.id.rl_title_bar);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
        // Pushes the title bar down by the status bar height so it is not drawn under the status
        // bar.
        params.setMargins(0, StatusBarUtils.getStatusBarHeight(mContext), 0, 0);

        screeningIcon = contentView.findViewById(R.id.iv_task_screening);
        takePictureButton = contentView.findViewById(R.id.btn_take_pictures);
        grabOrderButton = contentView.findViewById(R.id.btn_take_candid_picture);

        tabLayout = contentView.findViewById(R.id.tab_layout);
        mViewPager = contentView.findViewById(R.id.view_pager);
        filterLayout = contentView.findViewById(R.id.ll_filter);
        filterText = contentView.findViewById(R.id.tv_filter);
        // With three pages, a limit of 2 keeps every tab's fragment alive while another tab is
        // shown.
        mViewPager.setOffscreenPageLimit(2);
        // Tab order here must match the positions handled in onTabSelected: 0 is all, 1 is
        // nearest, 2 is highest amount.
        String[] titles = {"全部", "离我最近", "金额最高"};
        pagerAdapter = new TaskFragmentPagerAdapter(getChildFragmentManager(), titles, TaskType.TASK_HALL);
        mViewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);

        // When there is no cached entry, both buttons keep their layout visibility and
        // backgrounds, type stays the picture type, and switchTaskType(1) is chosen below.
        User.AccessEntry entry = UserCache.accessEntry(mContext);
        type = TaskType.TaskHall.TASK_HALL_TAKE_PICTURE;
        if (entry != null) {
            List<Button> taskTypes = new ArrayList<>();
            // The rush check runs before the random check. So when both are enabled, type stays 6
            // and grabOrderButton is first in taskTypes, which gives it the left-rounded background.
            if (entry.getTaskRush() != 1) { //抢单任务
                grabOrderButton.setVisibility(View.GONE);
            } else {
                if (taskTypes.size() == 0) {
                    type = TaskType.TaskHall.TASK_HALL_GRAB_THE_ORDER;
                }
                grabOrderButton.setVisibility(View.VISIBLE);
                taskTypes.add(grabOrderButton);
            }

            if (entry.getTaskRandom() != 1) {    //随机任务
                takePictureButton.setVisibility(View.GONE);
            } else {
                if (taskTypes.size() == 0) {
                    type = TaskType.TaskHall.TASK_HALL_TAKE_PICTURE;
                }
                takePictureButton.setVisibility(View.VISIBLE);
                taskTypes.add(takePictureButton);
            }
            // Only one or two allowed types get rounded backgrounds; if neither is allowed, both
            // buttons are hidden and the picture type is still selected below.
            if (taskTypes.size() > 0) {
                if (taskTypes.size() == 1) {
                    taskTypes.get(0).setBackgroundResource(R.drawable.bg_btn_task_type_center_radius20dp);
                } else if (taskTypes.size() == 2) {
                    taskTypes.get(0).setBackgroundResource(R.drawable.bg_btn_task_type_left_radius20dp);
                    taskTypes.get(1).setBackgroundResource(R.drawable.bg_btn_task_type_right_radius20dp);
                }
            }
        }
        // Must run before switchTaskType, which writes into taskParams.
        initTaskParams(type);
        // switchTaskType maps index 0 to type 6 and any other index to type 5, then stores that
        // index back in type. Random (5) opens first unless only rush is allowed.
        switchTaskType(type == TaskType.TaskHall.TASK_HALL_GRAB_THE_ORDER && takePictureButton.getVisibility() == View.GONE ? 0 : 1);
    }

    private void initTaskParams(int type) {
        // A fresh TaskParams each time, so any earlier filters or sort order are dropped.
        taskParams = TaskParams.create();
        taskParams.setType(type);
        // Sort 1 matches tab 0, which the pager shows first.
        taskParams.setOrderBy(1);//排序 --- 1:默认 2:金额最高 3:离我最近
        taskParams.setStatus(-1);
        taskParams.setTakeStartDate("");//拍照开始时间
        taskParams.setTakeEndDate("");//拍照结束时间
        // Publishes the starting params even if switchTaskType later finds no current page to
        // refresh.
        TaskHallParams.update(taskParams);
    }

    @Override
    public void initEvent() {
        // mContentView is used because these two views have no fields of their own.
        mContentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        mContentView.findViewById(R.id.iv_map_mode).setOnClickListener(this);
        screeningIcon.setOnClickListener(this);
        takePictureButton.setOnClickListener(this);
        grabOrderButton.setOnClickListener(this);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int orderBy;
                // Picking a tab only changes the sort and page size and publishes them; no reload
                // is requested here.
                switch (tab.getPosition()) {    //全部 离我最近 金额最高
                    case 0:
                        orderBy = 1;
                        taskParams.setPageSize(10);
                        break;
                    case 1:
                        orderBy = 3;
                        // The nearest tab asks for 500 items per page, while the other two use 10.
                        taskParams.setPageSize(500);
                        break;
                    case 2:
                        orderBy = 2;
                        taskParams.setPageSize(10);
                        break;
                    default:
                        orderBy = 0;
                        break;
                }

                taskParams.setOrderBy(orderBy);
                // Without this update, the new sort and page size stay local to taskParams.
                TaskHallParams.update(taskParams);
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
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Clears only the location, price and search filters; type, sort order and page
                // size stay as they were.
                filterLayout.setVisibility(View.GONE);
                taskParams.setLatitude(0);
                taskParams.setLongitude(0);
                taskParams.setRadius("");
                taskParams.setMinPrice("");
                taskParams.setMaxPrice("");
                taskParams.setTask_search("");
                taskParams.setLocate_1("");
                taskParams.setLocate_2("");
                taskParams.setLocate_3("");
                refresh();
                break;
            case R.id.btn_take_pictures:
                switchTaskType(1);
                break;
            case R.id.btn_take_candid_picture:
                switchTaskType(0);
                break;
            case R.id.iv_map_mode:
                Bundle bundle = new Bundle();
                bundle.putInt("from", TaskType.TASK_HALL);
                ActivityNavigator.startActivity(mContext, NearTaskActivity.class, bundle);
                break;
            case R.id.iv_task_screening:
                // The popup is shown under the title bar; its dismiss listener resets the icon's
                // selected state.
                if (filterPopup == null) {
                    filterPopup = new TaskScreeningPopup(mContext);
                    filterPopup.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            screeningIcon.setSelected(false);
                        }
                    });
                    filterPopup.setScreeningListener(new TaskScreeningPopup.ScreeningListener() {
                        @Override
                        public void onScreeningSelected(String range, String distance, String minPrice, String maxPrice,
                                                        String pointLocation, String locate_1, String locate_2, String locate_3) {
                            // Uses the coordinates held in Location when the filter is applied,
                            // not when the popup opened.
                            taskParams.setLatitude(Location.latitude);
                            taskParams.setLongitude(Location.longitude);
                            taskParams.setRadius(range);
                            taskParams.setMinPrice(minPrice);
                            taskParams.setMaxPrice(maxPrice);
                            taskParams.setTask_search(pointLocation);
                            taskParams.setLocate_1(locate_1);
                            taskParams.setLocate_2(locate_2);
                            taskParams.setLocate_3(locate_3);
                            // The list reloads before the summary text is built, so the summary
                            // does not affect the query.
                            refresh();

                            // Builds a summary of the non-empty filters joined by " / ", for
                            // example point "A", range "0", minPrice "5" gives "当前搜索:点位:A /
                            // 奖励金额:>5".
                            StringBuffer sb = new StringBuffer();
                            if (!TextUtils.isEmpty(pointLocation)) {
                                sb.append("点位:");
                                sb.append(pointLocation);
                            }

                            if (!TextUtils.isEmpty(locate_1)) {
                                if (sb.length() > 0) {
                                    sb.append(" / ");
                                }
                                sb.append("标志物:");
                                sb.append(locate_1);
                            }

                            if (!TextUtils.isEmpty(locate_2)) {
                                if (sb.length() > 0) {
                                    sb.append(" / ");
                                }
                                sb.append("地址:");
                                sb.append(locate_2);
                            }

                            if (!TextUtils.isEmpty(locate_3)) {
                                if (sb.length() > 0) {
                                    sb.append(" / ");
                                }
                                sb.append("点位位置:");
                                sb.append(locate_3);
                            }
                            // The range value decides whether distance is shown, but the label
                            // uses the separate distance text; a range of "0" counts as no
                            // distance filter.
                            if (!TextUtils.isEmpty(range) && !TextUtils.equals("0", range)) {
                                if (sb.length() > 0) {
                                    sb.append(" / ");
                                }
                                sb.append("距离:");
                                sb.append(distance);
                                sb.append("公里");
                            }
                            // Only the minimum price appears in the summary, written as ">"
                            // followed by the value; maxPrice goes into the query alone.
                            if (!TextUtils.isEmpty(minPrice)) {
                                if (sb.length() > 0) {
                                    sb.append(" / ");
                                }
                                sb.append("奖励金额:");
                                sb.append(">");
                                sb.append(minPrice);
                            }
                            // If no filter has a value, the bar is hidden rather than showing an
                            // empty "当前搜索:" line.
                            if (sb.length() > 0) {
                                filterLayout.setVisibility(View.VISIBLE);
                                sb.insert(0, "当前搜索:");
                                filterText.setText(sb.toString());
                            } else {
                                filterLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                filterPopup.showPopupWindow(titleBar);

                // The icon is marked selected only if the popup actually opened.
                if (filterPopup.isShowing()) {
                    screeningIcon.setSelected(true);
                }
                break;
        }
    }

    /**
     * 切换任务类型
     */
    private void switchTaskType(int index) {
        // Index 0 selects the rush type and any other index selects the picture type; only the
        // button highlight and taskParams type change here.
        type = index;
        if (index == 0) {
            takePictureButton.setSelected(false);
            grabOrderButton.setSelected(true);

            taskParams.setType(TaskType.TaskHall.TASK_HALL_GRAB_THE_ORDER);
        } else {
            takePictureButton.setSelected(true);
            grabOrderButton.setSelected(false);
            taskParams.setType(TaskType.TaskHall.TASK_HALL_TAKE_PICTURE);
        }

        // When the adapter reports no current page, neither the params update nor the reload
        // happens.
        if (pagerAdapter != null) {
            TaskFragment fragment = (TaskFragment) pagerAdapter.getCurrentFragment();
            if (fragment != null) {
                // Publishing comes before fragment.refresh so the page reloads with the new type.
                TaskHallParams.update(taskParams);
                fragment.refresh();
            }
        }
    }

    /**
     * 刷新列表
     */
    private void refresh() {
        if (pagerAdapter != null) {
            TaskFragment fragment = (TaskFragment) pagerAdapter.getCurrentFragment();
            if (fragment != null) {
                TaskHallParams.update(taskParams);
                fragment.refresh();
            }
        }


        // Sends the task-type constant from taskParams, not the button index kept in type, along
        // with the cached token and user id.
        GetRequest request = com.lzy.okgo.OkGo.get(Constants.getLocationList).tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("userid", UserCache.user(mContext).getUser_id())
                .params("type", taskParams.getType())
                .params("locate_type", "locate");
        request.execute(new NewsCallback<AMBaseDto<Locate>>() {
            @Override
            public void onSuccess(Response<AMBaseDto<Locate>> response) {
                // Only a body code of 1 replaces locate; any other code keeps the previous value.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(RefreshHallEvent event) {
        if (event != null) {
            // type holds the button index at this point, so this reselects the same button and
            // reloads the current page.
            switchTaskType(type);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the guarded register in initView, so onDestroy is also safe when the fragment
        // was never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
