/*
 * Drives the review task screen: a three-tab pager over one TaskParams query of type 2, plus the
 * same drop-down filter popup and summary bar as the repairman screen. initView builds the query
 * before anything else, binds the views, registers for EventBus and calls refresh once. Each tab
 * change sets the status and calls refresh, which publishes the query through MyTaskParams,
 * refreshes the visible page and re-fetches the location list given to the popup. Rejected counts
 * relabel tab 2, and picked dates are forwarded into the popup.
 */
package com.callelor.torrelia.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callelor.torrelia.R;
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
import com.alvolio.android.open.tool.StatusBarUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaskReviewFragment extends BaseFragment implements View.OnClickListener {
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    private LinearLayout filterLayout;
    private TextView filterText;
    private ImageView filterButton;
    private TaskScreeningPopup2 filterPopup;
    /**
     * Latest location list from the server, replaced only on response code 1 and handed to the
     * popup each time it opens; it can still be null.
     */
    private Locate locate;
    /**
     * Shared query edited in place by tabs and filters and published to MyTaskParams before the
     * visible page refreshes.
     */
    private TaskParams taskParams;
    private RelativeLayout titleBar;
    private TaskFragmentPagerAdapter pagerAdapter;

    public static TaskReviewFragment newInstance() {
        TaskReviewFragment fragment = new TaskReviewFragment();
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_task_review;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // Runs first so taskParams exists before refresh and the listeners touch it.
        initTaskParams();

        titleBar = contentView.findViewById(R.id.rl_title_bar);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
        layoutParams.setMargins(0, StatusBarUtils.getStatusBarHeight(mContext), 0, 0);

        filterLayout = contentView.findViewById(R.id.ll_filter);
        filterText = contentView.findViewById(R.id.tv_filter);
        filterButton = contentView.findViewById(R.id.iv_task_screening);
        // The cancel listener is attached here, while the filter button's listener is attached in
        // initEvent.
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        tabLayout = contentView.findViewById(R.id.tab_layout);
        mViewPager = contentView.findViewById(R.id.view_pager);

        // Two pages on each side keep all three tabs alive.
        mViewPager.setOffscreenPageLimit(2);

        // Order must match the switch in initEvent (0→4, 1→5, 2→6) and the index 2 that
        // onMessageEvent relabels.
        String[] titles = new String[]{"待审核", "审核通过", "被驳回"};

        pagerAdapter = new TaskFragmentPagerAdapter(getChildFragmentManager(), titles, TaskType.MY_TASK);
        mViewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(mViewPager);
        EventBus.getDefault().register(this);

        // Initial load: if the adapter has no current page yet, only the location request goes
        // out.
        refresh();
    }

    @Override
    public void initEvent() {
        // Relies on filterButton and tabLayout having been bound in initView.
        filterButton.setOnClickListener(this);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.e("test", "onTabSelected");
                int position = tab.getPosition();
                int status = 0;
                // Status 4 for tab 0 is also the initial value set in initTaskParams, so the first
                // page and the query agree.
                switch (position) {
                    case 0:
                        status = 4;//待审核
                        break;
                    case 1:
                        status = 5;//审核通过
                        break;
                    case 2:
                        status = 6;//被驳回

                        // Opening the rejected tab also asks for a fresh rejected count.
                        UpdateRejectCount.getInstance().update(mContext);
                        break;
                }
                taskParams.setStatus(status);

                // Every tab switch reloads the current page and the location list with the new
                // status.
                refresh();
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
            case R.id.iv_task_screening:
                // The popup is built once; dismiss clears the button's selected state and a
                // selection feeds applyFilter.
                if (filterPopup == null) {
                    filterPopup = new TaskScreeningPopup2(mContext);
                    filterPopup.setOnDismissListener(() -> resetFilterIcon());
                    filterPopup.setOnSelectListener((radius, distance, startDate, endDate, dateType, pointName, logo, address, station) -> applyFilter(radius, distance, startDate, endDate, dateType, pointName, logo, address, station));
                }
                // Passes the latest location list, which may be null or from an earlier request.
                filterPopup.updateLocates(locate);
                filterPopup.showAsDropDown(titleBar);
                // The button is marked selected only if the popup actually showed.
                if (filterPopup.isShowing()) {
                    filterButton.setSelected(true);
                }
                break;
            case R.id.btn_cancel:
                // Clears the filter fields but keeps type, status and coordinates, leaves the
                // popup's selections as they were, then reloads.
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
            default:
                break;
        }
    }

    private void resetFilterIcon() {
        filterButton.setSelected(false);
    }

    /**
     * Writes the popup's choice into taskParams and refreshes, then builds the summary; "默认空" for
     * logo, address or station is treated as no value.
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

        taskParams.setLatitude(Location.latitude);
        taskParams.setLongitude(Location.longitude);
        taskParams.setRadius(radius);
        taskParams.setStartDate(startDate);
        taskParams.setEndDate(endDate);
        // Here only the start/end pair carries the chosen range; the take dates are emptied.
        taskParams.setTakeStartDate("");
        taskParams.setTakeEndDate("");
        taskParams.setTask_search(pointName);
        taskParams.setLocate_1(logo);
        taskParams.setLocate_2(address);
        taskParams.setLocate_3(station);
        refresh();

        // Non-empty segments are joined by " / " and prefixed with "当前搜索:"; with none, the bar is
        // hidden.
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
        // Gated on radius but shows distance; an empty radius or "0" leaves the segment out.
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
            // "自定义" shows the range as start~end; any other dateType is shown as its own text.
            if ("自定义".equals(dateType)) {
                sb.append("时间:" + startDate + "~" + endDate);
            } else {
                sb.append("时间:" + dateType);
            }
        }

        if (sb.length() > 0) {
            filterLayout.setVisibility(View.VISIBLE);
            sb.insert(0, "当前搜索:");
            filterText.setText(sb.toString());
        } else {
            filterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Publishes the query and refreshes the visible page, then re-requests the location list in
     * every case.
     */
    private void refresh() {
        // 获取当前页fragment
        if (pagerAdapter != null) {
            // The cast requires the current page to be a TaskFragment; a null page skips only the
            // list refresh.
            TaskFragment fragment = (TaskFragment) pagerAdapter.getCurrentFragment();
            if (fragment != null) {
                MyTaskParams.update(taskParams);
                fragment.refresh();
            }
        }


        // Asynchronous GET; locate is replaced only on code 1, so failures keep the previous list.
        OkGo.<AMBaseDto<Locate>>get(Constants.getLocationList)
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

    private void initTaskParams() {
        taskParams = TaskParams.create();
        // Type 2 is also sent as the "type" parameter of the location request.
        taskParams.setType(2);
        taskParams.setStatus(4);//待审核
        MyTaskParams.update(taskParams);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The rejected count is refreshed each time the screen resumes.
        UpdateRejectCount.getInstance().update(mContext);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RejectCountEvent event) {
        // Guards against both an unbuilt tab layout and a missing third tab.
        if (tabLayout != null && tabLayout.getTabAt(2) != null) {
            int count = event.count.getTotal();
            if (count == 0) {
                // A count of 0 shows the bare label; e.g. 3 shows "被驳回(3)".
                tabLayout.getTabAt(2).setText(String.format("被驳回", count));
            } else {
                tabLayout.getTabAt(2).setText(String.format("被驳回(%d)", count));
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
        // Paired with the register call in initView.
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }
}
