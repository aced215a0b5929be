/*
 * Drives the repairman task screen: a six-tab pager of task lists sharing one TaskParams query, a
 * drop-down filter popup and a filter summary bar. initView builds the query (type 1, status 7),
 * clears the filters and registers for EventBus. Tab taps change the query status and publish it.
 * Filter choices, cancel and reset rewrite the query fields and call refresh, which publishes the
 * query through MyTaskParams, refreshes the visible page and re-fetches the location list handed
 * to the popup. RejectCountEvent relabels the rejected tab, and DateEvent forwards a picked date
 * into the popup.
 */
package com.callelor.torrelia.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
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
import com.callelor.torrelia.event.DateEvent;
import com.callelor.torrelia.event.RejectCountEvent;
import com.callelor.torrelia.widget.TaskScreeningPopup2;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.alvolio.android.open.base.BaseFragment;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.StatusBarUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaskRepairmanFragment extends BaseFragment implements View.OnClickListener {
    private TabLayout tabLayout;
    private ViewPager mViewPager;
    private LinearLayout filterLayout;
    private TextView filterText;
    private ImageView filterButton;
    /**
     * Created on the first filter-button click and reused on later clicks, so it stays null until
     * then; resetFilters and onDateEvent both check for that.
     */
    private TaskScreeningPopup2 filterPopup;
    /**
     * Latest location list from the server, replaced only when a response has code 1; it is passed
     * to the popup each time the popup opens and may still be null if no response has arrived yet.
     */
    private Locate locate;
    /**
     * The one query object for this screen; every filter and tab change edits it in place, and it
     * is pushed to MyTaskParams before a child page refreshes.
     */
    private TaskParams taskParams;
    private RelativeLayout titleBar;
    private TaskFragmentPagerAdapter pagerAdapter;

    public static TaskRepairmanFragment newInstance() {
        TaskRepairmanFragment fragment = new TaskRepairmanFragment();
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_task_repairman;
    }

    @Override
    public void initData() {


    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {

        UserCache.accessEntry(mContext);

        titleBar = contentView.findViewById(R.id.rl_title_bar);
        // Pushes the title bar down by the status-bar height; the cast assumes the bar sits in a
        // LinearLayout and throws ClassCastException otherwise.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
        layoutParams.setMargins(0, StatusBarUtils.getStatusBarHeight(mContext), 0, 0);

        filterLayout = contentView.findViewById(R.id.ll_filter);
        filterText = contentView.findViewById(R.id.tv_filter);
        filterButton = contentView.findViewById(R.id.iv_task_screening);
        tabLayout = contentView.findViewById(R.id.tab_layout);
        mViewPager = contentView.findViewById(R.id.view_pager);
        // A limit of seven on each side is more than the six tabs, so every page stays alive while
        // swiping.
        mViewPager.setOffscreenPageLimit(7);

        // Tab order must match the position-to-status switch in initEvent and the index 3 that
        // onMessageEvent relabels with the rejected count.
        String[] titles = new String[]{"待执行", "执行中", "已上传", "被驳回", "审核通过", "已完成"};

        pagerAdapter = new TaskFragmentPagerAdapter(getChildFragmentManager(), titles, TaskType.MY_TASK);
        mViewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(mViewPager);
        // Must run before resetFilters, which writes to taskParams and would hit a null otherwise;
        // status 7 is the same value tab 0 maps to.
        initTaskParams(1);
        // Clears the filter fields, hides the summary bar and sends the first location request;
        // the popup does not exist yet, so its reset is skipped.
        resetFilters(0);
        // Paired with unregister in onDestroy and needed by the two @Subscribe handlers below.
        EventBus.getDefault().register(this);

    }

    private void initTaskParams(int type) {
        taskParams = TaskParams.create();
        taskParams.setType(type);
        taskParams.setStatus(7);
        MyTaskParams.update(taskParams);
    }

    @Override
    public void initEvent() {

        // Relies on filterButton and tabLayout having been bound in initView.
        mContentView.findViewById(R.id.iv_map_mode).setOnClickListener(this);
        mContentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        filterButton.setOnClickListener(this);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                int status = 0;
                // Maps tab index to status code: 0→7, 1→3, 2→4, 3→6, 4→5; position 5 has no case,
                // so status stays 0 for that tab.
                switch (position) {
                    case 0:
                        status = 7;//待执行
                        break;
                    case 1:
                        status = 3;//执行中
                        break;
                    case 2:
                        status = 4;//已上传
                        break;
                    case 3:
                        status = 6;//被驳回
                        // Opening the rejected tab also asks for a fresh rejected count.
                        UpdateRejectCount.getInstance().update(mContext);
                        break;
                    case 4:
                        status = 5;//审核通过
                        break;
                }

                taskParams.setStatus(status);
                // Only publishes the new status; this path does not call refresh.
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
            case R.id.btn_task_all:
                resetFilters(0);
                break;
            case R.id.btn_task_assigned_to_me:
                resetFilters(1);
                break;
            case R.id.btn_task_grab_the_order:
                resetFilters(2);
                break;
            case R.id.btn_task_take_picture:
                resetFilters(3);
                break;
            case R.id.iv_task_screening:
                // The popup is built once: its dismiss callback clears the button's selected state
                // and its select callback feeds applyFilter.
                if (filterPopup == null) {
                    filterPopup = new TaskScreeningPopup2(mContext);
                    filterPopup.setOnDismissListener(() -> resetFilterIcon());
                    filterPopup.setOnSelectListener((radius, distance, startDate, endDate, dateType, pointName, logo, address, station) -> applyFilter(radius, distance, startDate, endDate, dateType, pointName, logo, address, station));
                }
                // Hands over the most recent location list, which is null or from an earlier
                // request if the latest request has not succeeded.
                filterPopup.updateLocates(locate);
                filterPopup.showAsDropDown(titleBar);
                // The button is marked selected only if the popup actually showed.
                if (filterPopup.isShowing()) {
                    filterButton.setSelected(true);
                }
                break;
            case R.id.btn_cancel:
                // Clears the filter fields but keeps type, status and the stored coordinates;
                // unlike resetFilters it leaves the popup's selections and the hidden summary text
                // as they were.
                filterLayout.setVisibility(View.GONE);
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
            case R.id.iv_map_mode:
                Bundle bundle = new Bundle();
                // Tells NearTaskActivity through the "from" extra which list opened it.
                bundle.putInt("from", TaskType.MY_TASK);
                ActivityNavigator.startActivity(mContext, NearTaskActivity.class, bundle);
                break;
            default:
                break;
        }
    }

    private void resetFilterIcon() {
        filterButton.setSelected(false);
    }

    /**
     * Receives the popup's choice, writes it into taskParams, refreshes, then builds the summary
     * bar; the text "默认空" for logo, address or station is treated as no value and turned into an
     * empty string for both the query and the summary.
     */
    private void applyFilter(String radius, String distance, String startDate, String endDate, String dateType, String pointName, String logo, String address, String station) {
        if ("默认空".equals(logo)) {
            logo = "";
        }
        if ("默认空".equals(address)) {
            address = "";
        }
        if ("默认空".equals(station)) {
            station = "";
        }

        // Coordinates come from the static Location at the moment the filter is applied, not when
        // the popup opened.
        taskParams.setLatitude(Location.latitude);
        taskParams.setLongitude(Location.longitude);
        taskParams.setRadius(radius);
        taskParams.setStartDate(startDate);
        taskParams.setEndDate(endDate);
        // The same chosen range fills both the start/end and the take-start/end date pairs.
        taskParams.setTakeStartDate(startDate);
        taskParams.setTakeEndDate(endDate);
        taskParams.setTask_search(pointName);
        taskParams.setLocate_1(logo);
        taskParams.setLocate_2(address);
        taskParams.setLocate_3(station);
        refresh();

        // Only non-empty segments appear, joined by " / "; e.g. pointName "A", logo "默认空", radius
        // "3", distance "3" and an empty dateType give "当前搜索:点位:A / 距离:3公里".
        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(pointName)) {
            sb.append("点位:" + pointName);
        }
        if (!TextUtils.isEmpty(logo)) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append("标志物:" + logo);
        }
        if (!TextUtils.isEmpty(address)) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append("地址:" + address);
        }
        if (!TextUtils.isEmpty(station)) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append("点位位置:" + station);
        }
        // The distance segment is gated on radius but shows distance: an empty radius or "0" hides
        // it.
        if (!TextUtils.isEmpty(radius) && !TextUtils.equals("0", radius)) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append("距离:" + distance + "公里");
        }
        if (!TextUtils.isEmpty(dateType)) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            // "自定义" shows the actual range as start~end; any other dateType is shown as its own
            // text.
            if ("自定义".equals(dateType)) {
                sb.append("时间:" + startDate + "~" + endDate);
            } else {
                sb.append("时间:" + dateType);
            }
        }

        // An empty summary hides the bar instead of showing the prefix alone.
        if (sb.length() > 0) {
            filterLayout.setVisibility(View.VISIBLE);
            sb.insert(0, "当前搜索:");
            filterText.setText(sb.toString());
        } else {
            filterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears every filter field, the popup's selections once the popup exists and the summary,
     * then refreshes and asks for a new rejected count.
     */
    private void resetFilters(int taskType) {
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
        filterText.setText("");
        filterLayout.setVisibility(View.GONE);
        refresh();
        UpdateRejectCount.getInstance().update(mContext);
    }

    /**
     * Publishes taskParams and refreshes the page on screen, then re-requests the location list
     * whether or not a current page exists.
     */
    private void refresh() {

        // 获取当前页fragment
        if (pagerAdapter != null) {
            // The cast requires the adapter's current page to be a FixFragment; a null page skips
            // only the list refresh.
            FixFragment fragment = (FixFragment) pagerAdapter.getCurrentFragment();
            if (fragment != null) {
                MyTaskParams.update(taskParams);
                fragment.refresh();
            }
        }

        // Asynchronous GET tagged with the context; locate changes only on code 1, so failures and
        // other codes keep the previous list.
        OkGo.<AMBaseDto<Locate>>get(Constants.getFixLocationList)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("userid", UserCache.user(mContext).getUser_id())
                .params("type", taskParams.getType())
                .params("locate_type", "locate")
                .execute(new NewsCallback<AMBaseDto<Locate>>() {

                    @Override
                    public void onSuccess(Response<AMBaseDto<Locate>> response) {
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
        // The rejected count is re-requested each time the screen resumes, so the tab label is
        // updated after returning from other screens.
        UpdateRejectCount.getInstance().update(mContext);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RejectCountEvent event) {
        // Guards against both an unbuilt tab layout and a missing fourth tab.
        if (tabLayout != null && tabLayout.getTabAt(3) != null) {
            int count = event.count.getTotal();
            // A count of 0 shows the bare label; otherwise, e.g. 4, the label becomes "被驳回(4)".
            if (count == 0) {
                tabLayout.getTabAt(3).setText(String.format("被驳回", count));
            } else {
                tabLayout.getTabAt(3).setText(String.format("被驳回(%d)", count));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDateEvent(DateEvent event) {
        // Dates that arrive before the popup exists are dropped.
        if (filterPopup != null) {
            filterPopup.setSelectedDate(event.date);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before the superclass teardown so no event is delivered to the destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }
}
