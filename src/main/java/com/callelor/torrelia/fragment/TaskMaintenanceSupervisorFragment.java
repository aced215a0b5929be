/*
 * Shows a supervisor's maintenance task lists in two scenes, fix and slot, each with its own tab
 * strip, pager, query params and filter popup, and only one panel visible at a time. initView
 * reads the user's access entry to hide scene buttons the user may not use and to pick the opening
 * scene, builds both pagers, presets each scene's params, then opens that scene through
 * switchTaskType and registers on EventBus. Tab picks, filter popups and cancel buttons edit the
 * active scene's params, pass them to MyTaskParams.update and ask the current page to refresh;
 * each refresh also refetches the locate data the popups offer. EventBus events update the
 * rejected-tab badge and the popup date for whichever scene taskType names.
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
import com.lzy.okgo.model.Response;
import com.alvolio.android.open.base.BaseFragment;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述：维修场景 - 管理员
 */
public class TaskMaintenanceSupervisorFragment extends BaseFragment implements View.OnClickListener {

    //标题背景区域
    private RelativeLayout rlTitleBar;

    //区分维修还是补位
    private Button btnFix, btnSlot;

    //筛选布局和筛选条件
    private LinearLayout llFilterFix, llFix, llFilterSlot, llSlot;
    /**
     * Summary text of the active filter for each scene, filled by applyFixFilter or
     * applySlotFilter and cleared by switchTaskType.
     */
    private TextView tvFilterFix, tvFilterSlot;

    //筛选
    private ImageView ivScreening;

    /**
     * Tab strips paired with the pagers below through setupWithViewPager, so a tab tap pages the
     * pager and a swipe selects the tab.
     */
    private TabLayout tabLayoutFix, tabLayoutSlot;
    private ViewPager viewPagerFix, viewPagerSlot;
    /**
     * Adapters built with the fix or slot task type; refreshFixList and refreshSlotList ask them
     * for the page currently shown.
     */
    private TaskFragmentPagerAdapter fixPagerAdapter, slotPagerAdapter;
    /**
     * Query state of each scene, created in setupTabListeners; tab listeners write the status,
     * filters write location and date fields, and every change is passed on through
     * MyTaskParams.update.
     */
    private TaskParams fixParams, slotParams;
    /**
     * Filter popups, created lazily on the first tap of the screening icon for their scene and
     * kept afterwards so their selections can be reset by switchTaskType.
     */
    private TaskScreeningPopup2 fixFilterPopup, slotFilterPopup;
    /**
     * Last locate data fetched by either refresh method; one field serves both popups, and it
     * stays null until a request returns code 1.
     */
    private Locate locate;

    /**
     * Active scene, compared with TaskType.MyFix.FIX and SLOT; it decides which popup the
     * screening icon opens and which tab strip the EventBus handlers change.
     */
    private int taskType;

    /**
     * Takes no arguments; all setup happens later in initView.
     */
    public static TaskMaintenanceSupervisorFragment create() {
        return new TaskMaintenanceSupervisorFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_task_maintenance_supervisor;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // When the access entry is null, the whole visibility block below is skipped, so both
        // buttons keep their layout visibility and the fix scene opens.
        User.AccessEntry accessEntry = UserCache.accessEntry(mContext);
        taskType = TaskType.MyFix.FIX;
        //设置标题背景区域
        rlTitleBar = contentView.findViewById(R.id.rl_title_bar);
        // The cast needs the title bar's parent to be a LinearLayout; the top margin equal to the
        // status bar height keeps the title below the status bar.
        LinearLayout.LayoutParams titleLP = (LinearLayout.LayoutParams) rlTitleBar.getLayoutParams();
        titleLP.setMargins(0, StatusBarUtils.getStatusBarHeight(mContext), 0, 0);
        btnSlot = contentView.findViewById(R.id.btn_slot);
        btnFix = contentView.findViewById(R.id.btn_fix);
        llFilterFix = contentView.findViewById(R.id.ll_filter_fix);
        llFix = contentView.findViewById(R.id.ll_fix);
        llFilterSlot = contentView.findViewById(R.id.ll_filter_slot);
        llSlot = contentView.findViewById(R.id.ll_slot);
        tvFilterFix = contentView.findViewById(R.id.tv_filter_fix);
        tvFilterSlot = contentView.findViewById(R.id.tv_filter_slot);
        ivScreening = contentView.findViewById(R.id.iv_task_screening);
        tabLayoutFix = contentView.findViewById(R.id.tab_layout_fix);
        tabLayoutSlot = contentView.findViewById(R.id.tab_layout_slot);
        viewPagerFix = contentView.findViewById(R.id.view_pager_fix);
        viewPagerSlot = contentView.findViewById(R.id.view_pager_slot);

        // The offscreen limit counts pages on each side of the current one, so 7 for seven fix
        // pages and 2 for three slot pages keep every page alive while the user swipes.
        viewPagerFix.setOffscreenPageLimit(7);
        viewPagerSlot.setOffscreenPageLimit(2);

        // Tab order is fixed here and must match the position-to-status switches in
        // setupTabListeners, which read only the tab position.
        String[] tabTitleFix = {"待分配", "待执行", "执行中", "已上传", "被驳回", "审核通过", "已完成"};
        String[] tabTitleSlot = {"待审核", "审核通过", "被驳回"};

        // Both adapters share the child fragment manager, so their pages are children of this
        // fragment.
        fixPagerAdapter = new TaskFragmentPagerAdapter(getChildFragmentManager(), tabTitleFix, TaskType.MyFix.FIX);
        slotPagerAdapter = new TaskFragmentPagerAdapter(getChildFragmentManager(), tabTitleSlot, TaskType.MyFix.SLOT);

        viewPagerFix.setAdapter(fixPagerAdapter);
        viewPagerSlot.setAdapter(slotPagerAdapter);
        // This selects position 0 before any selection listener exists, so the first tab's status
        // is preset in setupTabListeners rather than set by a callback.
        tabLayoutFix.setupWithViewPager(viewPagerFix);
        tabLayoutSlot.setupWithViewPager(viewPagerSlot);

        //设置tab模式，当前为系统默认模式
        tabLayoutSlot.setTabMode(TabLayout.MODE_FIXED);

        // Each scene button is shown only when its access flag equals 1; shown buttons are
        // collected in order so their backgrounds can form one rounded group.
        if (accessEntry != null) {
            List<Button> buttons = new ArrayList<>();
            // A fix flag other than 1 hides the fix button.
            if (accessEntry.getMyFix() != 1) {
                btnFix.setVisibility(View.GONE);
            } else {
                if (buttons.size() == 0) {
                    taskType = TaskType.MyFix.FIX;
                }
                btnFix.setVisibility(View.VISIBLE);
                buttons.add(btnFix);
            }
            // When the slot flag is 1 and the fix button was not added, the list is still empty,
            // so slot becomes the opening scene.
            if (accessEntry.getMySlot() != 1) {
                btnSlot.setVisibility(View.GONE);
            } else {
                if (buttons.size() == 0) {
                    taskType = TaskType.MyFix.SLOT;
                }
                btnSlot.setVisibility(View.VISIBLE);
                buttons.add(btnSlot);
            }
            // One visible button gets a fully rounded background; two get a left-rounded and a
            // right-rounded one so they join as a segmented control.
            if (buttons.size() > 0) {
                if (buttons.size() == 1) {
                    buttons.get(0).setBackgroundResource(R.drawable.bg_btn_task_type_center_radius20dp);
                } else if (buttons.size() == 2) {
                    buttons.get(0).setBackgroundResource(R.drawable.bg_btn_task_type_left_radius20dp);
                    buttons.get(1).setBackgroundResource(R.drawable.bg_btn_task_type_right_radius20dp);
                } else {
                    for (int i = 0; i < buttons.size(); i++) {
                        if (i == 0) {
                            buttons.get(i).setBackgroundResource(R.drawable.bg_btn_task_type_left_radius20dp);
                        } else if (i == buttons.size() - 1) {
                            buttons.get(i).setBackgroundResource(R.drawable.bg_btn_task_type_right_radius20dp);
                        } else {
                            buttons.get(i).setBackgroundResource(R.drawable.bg_btn_task_type_middle);
                        }
                    }
                }
            }
        }

        //添加tab切换事件监听
        setupTabListeners(taskType);
        // taskType is 7 here unless only the slot scene is allowed, so that allowed scene opens
        // first.
        switchTaskType(taskType);

        //注册eventbus
        EventBus.getDefault().register(this);
    }

    //设置tab切换事件
    private void setupTabListeners(int taskType) {
        // The params are created here, so this must run before switchTaskType, refreshFixList,
        // refreshSlotList or onClick touch them; initView calls it first for that reason.
        fixParams = TaskParams.create();
        slotParams = TaskParams.create();
        fixParams.setType(1);
        slotParams.setType(1);
        // The starting statuses equal what tab position 0 maps to below (1 for fix, 4 for slot),
        // because position 0 is already selected and its listener never fires.
        fixParams.setStatus(1);
        slotParams.setStatus(4);
        // Only the fix params are passed on here; switchTaskType passes on whichever scene opens.
        MyTaskParams.update(fixParams);

        tabLayoutFix.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Status stays 0 for positions outside the switch; for fix that is position 6, the
                // last tab.
                int status = 0;
                switch (tab.getPosition()) {
                    case 0:
                        status = 1;
                        break;
                    case 1:
                        status = 7;
                        break;
                    case 2:
                        status = 3;
                        break;
                    case 3:
                        status = 4;
                        break;
                    // Position 4 maps to status 6 and also asks for a new rejected count, so the
                    // badge on that tab is current when it opens.
                    case 4:
                        status = 6;
                        UpdateRejectCount.getInstance().update(mContext);
                        break;
                    case 5:
                        status = 5;
                        break;
                    default:
                        break;
                }
                // Only the status changes; filter fields set through the popup stay in place
                // across tab changes.
                fixParams.setStatus(status);
                MyTaskParams.update(fixParams);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        tabLayoutSlot.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Slot tabs map positions 0, 1 and 2 to statuses 4, 5 and 6, the same statuses the
                // fix tabs use at positions 3, 5 and 4.
                int status = 0;
                switch (tab.getPosition()) {
                    case 0:
                        status = 4;
                        break;
                    case 1:
                        status = 5;
                        break;
                    case 2:
                        status = 6;
                        UpdateRejectCount.getInstance().update(mContext);
                        break;
                    default:
                        break;
                }
                slotParams.setStatus(status);
                MyTaskParams.update(slotParams);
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
    public void initEvent() {
        // Uses btnFix, btnSlot and ivScreening found in initView, so those must already be set
        // when this runs.
        mContentView.findViewById(R.id.iv_map_mode).setOnClickListener(this);
        mContentView.findViewById(R.id.btn_cancel_fix).setOnClickListener(this);
        mContentView.findViewById(R.id.btn_cancel_slot).setOnClickListener(this);
        btnFix.setOnClickListener(this);
        btnSlot.setOnClickListener(this);

        ivScreening.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_map_mode:
                // The map screen gets the source under the key "from" as TaskType.MY_TASK.
                Bundle bundle = new Bundle();
                bundle.putInt("from", TaskType.MY_TASK);
                ActivityNavigator.startActivity(mContext, NearTaskActivity.class, bundle);
                break;
            // Clears radius, both date pairs, the search text and the three locate levels, keeping
            // status, type and coordinates, then reloads the fix list with the filter bar hidden.
            case R.id.btn_cancel_fix:
                llFilterFix.setVisibility(View.GONE);
                fixParams.setRadius("");
                fixParams.setStartDate("");
                fixParams.setEndDate("");
                fixParams.setTakeStartDate("");
                fixParams.setTakeEndDate("");
                fixParams.setTask_search("");
                fixParams.setLocate_1("");
                fixParams.setLocate_2("");
                fixParams.setLocate_3("");
                refreshFixList();
                break;
            case R.id.btn_cancel_slot:
                llFilterSlot.setVisibility(View.GONE);
                slotParams.setRadius("");
                slotParams.setStartDate("");
                slotParams.setEndDate("");
                slotParams.setTakeStartDate("");
                slotParams.setTakeEndDate("");
                slotParams.setTask_search("");
                slotParams.setLocate_1("");
                slotParams.setLocate_2("");
                slotParams.setLocate_3("");
                refreshSlotList();
                break;
            // Tapping the button that is already selected still runs switchTaskType, which clears
            // that scene's filters and reloads.
            case R.id.btn_fix:
                switchTaskType(TaskType.MyFix.FIX);
                break;
            case R.id.btn_slot:
                switchTaskType(TaskType.MyFix.SLOT);
                break;
            case R.id.iv_task_screening:
                // Each scene keeps its own popup; its dismiss and select callbacks are bound once
                // at creation and then reused.
                if (taskType == TaskType.MyFix.FIX) {
                    if (fixFilterPopup == null) {
                        fixFilterPopup = new TaskScreeningPopup2(mContext);
                        fixFilterPopup.setOnDismissListener(this::clearFixFilterSelected);
                        fixFilterPopup.setOnSelectListener(this::applyFixFilter);
                    }
                    // Locate data is passed in on every opening so the popup shows the latest data
                    // fetched by a refresh; a request still in flight leaves the earlier value.
                    fixFilterPopup.updateLocates(locate);
                    fixFilterPopup.showAsDropDown(rlTitleBar);
                    // The icon is marked selected only if the popup did show; the dismiss listener
                    // clears the mark again.
                    if (fixFilterPopup.isShowing()){
                        ivScreening.setSelected(true);
                    }
                } else {
                    if (slotFilterPopup == null) {
                        slotFilterPopup = new TaskScreeningPopup2(mContext);
                        slotFilterPopup.setOnDismissListener(this::clearSlotFilterSelected);
                        slotFilterPopup.setOnSelectListener(this::applySlotFilter);
                    }
                    slotFilterPopup.updateLocates(locate);
                    slotFilterPopup.showAsDropDown(rlTitleBar);
                    if (slotFilterPopup.isShowing()){
                        ivScreening.setSelected(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void clearFixFilterSelected(){
        ivScreening.setSelected(false);
    }

    /**
     * radius goes into the query while distance is used only for the label; startDate and endDate
     * fill both date pairs of the params.
     */
    private void applyFixFilter(String radius, String distance, String startDate, String endDate, String dateRange,
                                String pointNumber, String markers, String site, String location){
        // The popup's sentinel value for an untouched choice is turned into an empty string, so it
        // is neither sent as a filter nor shown in the label.
        if ("默认空".equals(markers)){
            markers = "";
        }
        if ("默认空".equals(site)){
            site = "";
        }
        if ("默认空".equals(location)){
            location = "";
        }
        // Coordinates are copied from the static Location fields at the time of the filter, so the
        // radius search centres on the last known position.
        fixParams.setLatitude(Location.latitude);
        fixParams.setLongitude(Location.longitude);
        fixParams.setRadius(radius);
        fixParams.setStartDate(startDate);
        fixParams.setEndDate(endDate);
        fixParams.setTakeStartDate(startDate);
        fixParams.setTakeEndDate(endDate);
        fixParams.setTask_search(pointNumber);
        fixParams.setLocate_1(markers);
        fixParams.setLocate_2(site);
        fixParams.setLocate_3(location);
        // The list reloads before the label is built, so the query does not wait on the text
        // below.
        refreshFixList();
        StringBuffer stringBuffer = new StringBuffer();
        if (!TextUtils.isEmpty(pointNumber)) {
            stringBuffer.append("点位:");
            stringBuffer.append(pointNumber);
        }

        if (!TextUtils.isEmpty(markers)) {
            // A separator goes in only when an earlier part was written, so the label never starts
            // with " / ".
            if (stringBuffer.length() > 0) {
                stringBuffer.append(" / ");
            }
            stringBuffer.append("标志物:");
            stringBuffer.append(markers);
        }

        if (!TextUtils.isEmpty(site)) {
            if (stringBuffer.length() > 0) {
                stringBuffer.append(" / ");
            }
            stringBuffer.append("地址:");
            stringBuffer.append(site);
        }

        if (!TextUtils.isEmpty(location)) {
            if (stringBuffer.length() > 0) {
                stringBuffer.append(" / ");
            }
            stringBuffer.append("点位位置:");
            stringBuffer.append(location);
        }


        // A radius of "0" counts as no distance filter; for example radius "0" with point number
        // "P1" and nothing else gives the label "当前搜索:点位:P1".
        if (!TextUtils.isEmpty(radius) && !TextUtils.equals("0",radius)) {
            if (stringBuffer.length() > 0) {
                stringBuffer.append(" / ");
            }
            stringBuffer.append("距离:");
            stringBuffer.append(distance);
            stringBuffer.append("公里");
        }

        if (!TextUtils.isEmpty(dateRange)) {
            if (stringBuffer.length() > 0) {
                stringBuffer.append(" / ");
            }
            // A custom range shows startDate~endDate; any other range shows its own text from the
            // popup.
            if ("自定义".equals(dateRange)) {
                stringBuffer.append("时间:");
                stringBuffer.append(startDate);
                stringBuffer.append("~");
                stringBuffer.append(endDate);
            } else {
                stringBuffer.append("时间:");
                stringBuffer.append(dateRange);
            }
        }

        // The prefix is inserted only after all parts are added, so the emptiness checks above see
        // only filter parts; with no parts the bar is hidden.
        if (stringBuffer.length() > 0) {
            llFilterFix.setVisibility(View.VISIBLE);
            stringBuffer.insert(0, "当前搜索:");
            tvFilterFix.setText(stringBuffer.toString());
        } else {
            llFilterFix.setVisibility(View.GONE);
        }
    }

    private void clearSlotFilterSelected(){
        ivScreening.setSelected(false);
    }

    //维修补位的筛选条件获取
    private void applySlotFilter(String radius, String distance, String startDate, String endDate, String dateRange,
                                 String pointNumber, String markers, String site, String location){
        // Same steps as applyFixFilter, but written into slotParams and the slot filter bar,
        // leaving the fix scene untouched.
        if ("默认空".equals(markers)){
            markers = "";
        }
        if ("默认空".equals(site)){
            site = "";
        }
        if ("默认空".equals(location)){
            location = "";
        }
        slotParams.setLatitude(Location.latitude);
        slotParams.setLongitude(Location.longitude);
        slotParams.setRadius(radius);
        slotParams.setStartDate(startDate);
        slotParams.setEndDate(endDate);
        slotParams.setTakeStartDate(startDate);
        slotParams.setTakeEndDate(endDate);
        slotParams.setTask_search(pointNumber);
        slotParams.setLocate_1(markers);
        slotParams.setLocate_2(site);
        slotParams.setLocate_3(location);
        refreshSlotList();
        StringBuffer stringBuffer = new StringBuffer();
        if (!TextUtils.isEmpty(pointNumber)) {
            stringBuffer.append("点位:");
            stringBuffer.append(pointNumber);
        }

        if (!TextUtils.isEmpty(markers)) {
            if (stringBuffer.length() > 0) {
                stringBuffer.append(" / ");
            }
            stringBuffer.append("标志物:");
            stringBuffer.append(markers);
        }

        if (!TextUtils.isEmpty(site)) {
            if (stringBuffer.length() > 0) {
                stringBuffer.append(" / ");
            }
            stringBuffer.append("地址:");
            stringBuffer.append(site);
        }

        if (!TextUtils.isEmpty(location)) {
            if (stringBuffer.length() > 0) {
                stringBuffer.append(" / ");
            }
            stringBuffer.append("点位位置:");
            stringBuffer.append(location);
        }


        if (!TextUtils.isEmpty(radius) && !TextUtils.equals("0",radius)) {
            if (stringBuffer.length() > 0) {
                stringBuffer.append(" / ");
            }
            stringBuffer.append("距离:");
            stringBuffer.append(distance);
            stringBuffer.append("公里");
        }

        if (!TextUtils.isEmpty(dateRange)) {
            if (stringBuffer.length() > 0) {
                stringBuffer.append(" / ");
            }
            if ("自定义".equals(dateRange)) {
                stringBuffer.append("时间:");
                stringBuffer.append(startDate);
                stringBuffer.append("~");
                stringBuffer.append(endDate);
            } else {
                stringBuffer.append("时间:");
                stringBuffer.append(dateRange);
            }
        }

        if (stringBuffer.length() > 0) {
            llFilterSlot.setVisibility(View.VISIBLE);
            stringBuffer.insert(0, "当前搜索:");
            tvFilterSlot.setText(stringBuffer.toString());
        } else {
            llFilterSlot.setVisibility(View.GONE);
        }
    }

    //根据点击的按钮，更改当前的状态
    private void switchTaskType(int type) {
        // Both buttons are cleared first so exactly one is selected once the type is known; a type
        // that is neither FIX nor SLOT leaves both unselected and both panels as they were.
        btnFix.setSelected(false);
        btnSlot.setSelected(false);
        // taskType is set before the reject count update at the end, since onMessageEvent chooses
        // the tab strip by taskType.
        taskType = type;
        if (type == TaskType.MyFix.FIX) {
            btnFix.setSelected(true);
            // Resets every filter field of the chosen scene but keeps its status, so the list
            // reloads for the tab already selected in that scene.
            fixParams.setType(1);
            fixParams.setRadius("");
            fixParams.setStartDate("");
            fixParams.setEndDate("");
            fixParams.setTakeStartDate("");
            fixParams.setTakeEndDate("");
            fixParams.setTask_search("");
            fixParams.setLocate_1("");
            fixParams.setLocate_2("");
            fixParams.setLocate_3("");
            tvFilterFix.setText("");
            llFilterFix.setVisibility(View.GONE);
            refreshFixList();
            llFix.setVisibility(View.VISIBLE);
            llSlot.setVisibility(View.GONE);
            // The popup, if one was ever opened, has its selections reset too, so it matches the
            // cleared params.
            if (fixFilterPopup != null){
                fixFilterPopup.reset();
            }
        } else if (type == TaskType.MyFix.SLOT) {
            btnSlot.setSelected(true);
            slotParams.setType(1);
            slotParams.setRadius("");
            slotParams.setStartDate("");
            slotParams.setEndDate("");
            slotParams.setTakeStartDate("");
            slotParams.setTakeEndDate("");
            slotParams.setTask_search("");
            slotParams.setLocate_1("");
            slotParams.setLocate_2("");
            slotParams.setLocate_3("");
            tvFilterSlot.setText("");
            llFilterSlot.setVisibility(View.GONE);
            refreshSlotList();
            llFix.setVisibility(View.GONE);
            llSlot.setVisibility(View.VISIBLE);
            if (slotFilterPopup != null) {
                slotFilterPopup.reset();
            }
        }
        // Requests the rejected count each time the scene changes, so the badge is refreshed on
        // the newly visible tab strip.
        UpdateRejectCount.getInstance().update(mContext);
    }

    //刷新fix的数据列表
    private void refreshFixList() {
        // Passes fixParams on and asks the fix pager's current page to refresh, then refetches
        // locate data with type 1 and locate_type "locate" for the current user; the current page
        // is cast to FixFragment and skipped when the adapter has none yet.
        if (fixPagerAdapter != null) {
            FixFragment fixFragment = (FixFragment) fixPagerAdapter.getCurrentFragment();
            MyTaskParams.update(fixParams);
            if (fixFragment != null) {
                fixFragment.refresh();
            }
        }
        //获取当前的设备点位标志物
        com.lzy.okgo.OkGo.<AMBaseDto<Locate>>get(Constants.getFixLocationList)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("userid", UserCache.user(mContext).getUser_id(), new boolean[0])
                .params("type", 1, new boolean[0])
                .params("locate_type", "locate", new boolean[0])
                .execute(new NewsCallback<AMBaseDto<Locate>>() {
                    @Override
                    public void onSuccess(Response<AMBaseDto<Locate>> response) {
                        // Only a body code of 1 replaces locate; any other code keeps the previous
                        // data for the popups.
                        if (response.body().code == 1){
                            locate = response.body().data;
                        }
                    }

                    @Override
                    public void onError(Response<AMBaseDto<Locate>> response) {
                        // Errors go to the base callback only; locate keeps its previous value.
                        super.onError(response);
                    }
                });
    }

    //刷新slot数据列表
    private void refreshSlotList() {
        // Same flow as refreshFixList for the slot pager, also casting its page to FixFragment;
        // the locate request is identical and writes the same shared field.
        if (slotPagerAdapter != null) {
            FixFragment fixFragment = (FixFragment) slotPagerAdapter.getCurrentFragment();
            MyTaskParams.update(slotParams);
            if (fixFragment != null) {
                fixFragment.refresh();
            }
        }
        //获取当前的设备点位标志物
        com.lzy.okgo.OkGo.<AMBaseDto<Locate>>get(Constants.getFixLocationList)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("userid", UserCache.user(mContext).getUser_id(), new boolean[0])
                .params("type", 1, new boolean[0])
                .params("locate_type", "locate", new boolean[0])
                .execute(new NewsCallback<AMBaseDto<Locate>>() {
                    @Override
                    public void onSuccess(Response<AMBaseDto<Locate>> response) {
                        if (response.body().code == 1){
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
        // Asks for the rejected count each time the fragment resumes, so the badge follows changes
        // made in other screens.
        UpdateRejectCount.getInstance().update(mContext);
    }

    /**
     * Runs on the main thread because it changes tab text; only the tab strip of the active scene
     * is updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RejectCountEvent event) {
        if (taskType == TaskType.MyFix.FIX) {
            if (tabLayoutFix != null && tabLayoutFix.getTabAt(3) != null) {
                int total = event.count.getTotal();
                if (total == 0) {
                    tabLayoutFix.getTabAt(4).setText(String.format("被驳回", total));
                } else {
                    // A nonzero total is shown in brackets after the tab title, for example total
                    // 3 gives "被驳回(3)"; a total of 0 shows the plain title.
                    tabLayoutFix.getTabAt(4).setText(String.format("被驳回(%d)", total));
                }
            }
        } else {
            if (tabLayoutSlot != null && tabLayoutSlot.getTabAt(2) != null) {
                int total = event.count.getTotal();
                if (total == 0) {
                    tabLayoutSlot.getTabAt(2).setText(String.format("被驳回", total));
                } else {
                    tabLayoutSlot.getTabAt(2).setText(String.format("被驳回(%d)", total));
                }
            }
        }
    }

    /**
     * Forwards a picked date to the active scene's popup; if that popup was never opened, the date
     * is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDateEvent(DateEvent event) {//选择的时间
        if (taskType == TaskType.MyFix.FIX) {
            if (fixFilterPopup != null) {
                fixFilterPopup.setSelectedDate(event.date);
            }
        } else {
            if (slotFilterPopup != null) {
                slotFilterPopup.setSelectedDate(event.date);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in initView, so events no longer reach this fragment after
        // it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
