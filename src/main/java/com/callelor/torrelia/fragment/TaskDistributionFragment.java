/*
 * Shows the user's own tasks as eight status tabs, with up to four task-type buttons above them
 * and an optional filter summary bar. A single mutable TaskParams holds the current query. Button
 * clicks, tab changes and the filter popup all edit it, and each change is published through
 * MyTaskParams.update. refresh() then reloads the visible child TaskFragment and refetches the
 * location list that feeds the popup. EventBus events update the rejected-tab badge and the
 * popup's date, and the fragment is registered from initView until onDestroy.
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
import android.widget.PopupWindow;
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
import com.lzy.okgo.request.GetRequest;
import com.alvolio.android.open.base.BaseFragment;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaskDistributionFragment extends BaseFragment implements View.OnClickListener{
    private RelativeLayout titleBarLayout;
    private Button allTasksButton;
    private LinearLayout filterLayout;
    private TextView filterTextView;
    private Button assignedToMeButton;
    private Button grabOrderButton;
    private Button takePictureButton;
    private ImageView screeningImageView;
    private TabLayout tabLayout;
    private ViewPager mViewPager;
    private TaskFragmentPagerAdapter taskPagerAdapter;
    private TaskScreeningPopup2 filterPopupWindow;
    
    /**
     * Last location data returned by refresh(). It stays null until the first response with code 1
     * arrives, and it is handed to the filter popup each time the popup opens.
     */
    private Locate locate;
    /**
     * Shared query state that every handler edits in place. It is created in initTaskParams, so
     * initTaskParams must run before selectTaskType, refresh or any click handler.
     */
    private TaskParams taskParams;

    public static TaskDistributionFragment newInstance(){
    	return new TaskDistributionFragment();
    }

	@Override
	public int getLayoutId() {
		return R.layout.fragment_task_distribution;
	}

	@Override
	public void initView(Bundle savedInstanceState, View contentView) {
		// Permission flags that decide which task-type buttons appear. When this is null, the
		// buttons keep their layout visibility and the "all" button becomes the default.
		User.AccessEntry entry = UserCache.accessEntry(mContext);
		titleBarLayout = contentView.findViewById(R.id.rl_title_bar);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleBarLayout.getLayoutParams();
		// A top margin equal to the status bar height keeps the title bar below the status bar
		// rather than under it.
		layoutParams.setMargins(0, StatusBarUtils.getStatusBarHeight(mContext), 0, 0);
		allTasksButton = contentView.findViewById(R.id.btn_task_all);
		filterLayout = contentView.findViewById(R.id.ll_filter);
		filterTextView = contentView.findViewById(R.id.tv_filter);
		assignedToMeButton = contentView.findViewById(R.id.btn_task_assigned_to_me);
		grabOrderButton = contentView.findViewById(R.id.btn_task_grab_the_order);
		takePictureButton = contentView.findViewById(R.id.btn_task_take_picture);
		screeningImageView = contentView.findViewById(R.id.iv_task_screening);
		tabLayout = contentView.findViewById(R.id.tab_layout);
		mViewPager = contentView.findViewById(R.id.view_pager);
        // A limit of 9 covers all eight status pages, so switching tabs keeps the pages alive.
        mViewPager.setOffscreenPageLimit(9);
		String[] titles = {"待执行", "执行中", "已上传", "被驳回", "审核通过", "已完成", "已放弃", "已过期"};
		taskPagerAdapter = new TaskFragmentPagerAdapter(getChildFragmentManager(), titles, TaskType.MY_TASK);
        mViewPager.setAdapter(taskPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
        
        // One-based index of the default button. It stays 1 while the "all" button is allowed.
        // Otherwise the first permitted button sets it, because only the first one finds
        // buttonList empty. Example: myAll=0, myAssign=0, myRush=1, myRandom=1 gives 3, so
        // selectTaskType(2) selects the grab-order button.
        int defaultIndex = 1;
        if (entry != null) {
        	List<Button> buttonList = new ArrayList<>();
        	if (entry.getMyAll() != 1) {
        		allTasksButton.setVisibility(View.GONE);
        	} else {
        		allTasksButton.setVisibility(View.VISIBLE);
        		buttonList.add(allTasksButton);
        	}
        	if (entry.getMyAssign() != 1) {
        		assignedToMeButton.setVisibility(View.GONE);
        	} else {
        		if (buttonList.size() == 0) {
        			defaultIndex = 2;
        		}
        		assignedToMeButton.setVisibility(View.VISIBLE);
        		buttonList.add(assignedToMeButton);
        	}
        	if (entry.getMyRush() != 1) {
        		grabOrderButton.setVisibility(View.GONE);
        	} else {
        		if (buttonList.size() == 0) {
        			defaultIndex = 3;
        		}
        		grabOrderButton.setVisibility(View.VISIBLE);
        		buttonList.add(grabOrderButton);
        	}
        	if (entry.getMyRandom() != 1) {
        		takePictureButton.setVisibility(View.GONE);
        	} else {
        		if (buttonList.size() == 0) {
        			defaultIndex = 4;
        		}
        		takePictureButton.setVisibility(View.VISIBLE);
        		buttonList.add(takePictureButton);
        	}
        	// The visible buttons form one joined strip. A single button gets fully rounded ends,
        	// two get left and right ends, and three or more get left, middle pieces, then right.
        	if (buttonList.size() > 0) {
        		if (buttonList.size() == 1) {
        			buttonList.get(0).setBackgroundResource(R.drawable.bg_btn_task_type_center_radius20dp);
        		} else if (buttonList.size() == 2){
        			buttonList.get(0).setBackgroundResource(R.drawable.bg_btn_task_type_left_radius20dp);
        			buttonList.get(1).setBackgroundResource(R.drawable.bg_btn_task_type_right_radius20dp);
        		} else {
        			for (int index = 0; index < buttonList.size(); index++) {
        				if (index == 0) {
        					buttonList.get(index).setBackgroundResource(R.drawable.bg_btn_task_type_left_radius20dp);
        				} else {
        					if (index == buttonList.size() - 1) {
        						buttonList.get(index).setBackgroundResource(R.drawable.bg_btn_task_type_right_radius20dp);
        					} else {
        						buttonList.get(index).setBackgroundResource(R.drawable.bg_btn_task_type_middle);
        					}
        				}
        			}
        		}
        	}
        }
        // The type set here is overwritten by selectTaskType on the next line, which stores the
        // matching TaskType.MyTask constant. The initial status 7 matches tab 0, which is the tab
        // selected first.
        initTaskParams(defaultIndex);
        selectTaskType(defaultIndex - 1);
        // Registered last so that event handlers only see views that are already bound. It is
        // balanced by the unregister in onDestroy.
        EventBus.getDefault().register(this);
	}

	@Override
	public void initData() {
		
	}

	/**
	 * 初始化任务参数
	 * 
	 * @param taskType 任务类型
	 */
	private void initTaskParams(int taskType) {
		// A fresh params object replaces any previous one, and it is published right away so
		// readers of MyTaskParams see the default type and status.
		taskParams = TaskParams.create();
		taskParams.setType(taskType);
		taskParams.setStatus(7);
		MyTaskParams.update(taskParams);
	}

	@Override
	public void initEvent() {
		mContentView.findViewById(R.id.iv_map_mode).setOnClickListener(this);
		mContentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        allTasksButton.setOnClickListener(this);
        assignedToMeButton.setOnClickListener(this);
        grabOrderButton.setOnClickListener(this);
        takePictureButton.setOnClickListener(this);
        screeningImageView.setOnClickListener(this);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Maps each tab position to a status code for the query. Position 5 has no case
                // body, so it sends status 0.
                int status = 0;
                switch (tab.getPosition()) {
                    case 0: //待执行
                        status = 7;
                        break;
                    case 1: //执行中
                        status = 3;
                        break;
                    case 2: //已上传
                        status = 4;
                        break;
                    case 3: //被驳回
                        status = 6;
                        // Opening the rejected tab also requests a new reject count, which comes
                        // back later as a RejectCountEvent.
                        UpdateRejectCount.getInstance().update(mContext);
                        break;
                    case 4: //审核通过
                        status = 5;
                        break;
                    case 5: //已完成
                        break;
                    case 6: //已放弃
                        status = 10;
                        break;
                    case 7: //已过期
                        status = 9;
                        break;
                }
                // This only publishes the new status and does not call refresh(); the fragment
                // shown on the newly selected tab reads the published params.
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
	public void onClick(View view) {
		Bundle bundle;
		switch (view.getId()) {
		case R.id.btn_cancel:
			//取消筛选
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
		case R.id.btn_task_all:
			selectTaskType(0);
			break;
		case R.id.btn_task_assigned_to_me:
			selectTaskType(1);
			break;
		case R.id.btn_task_grab_the_order:
			selectTaskType(2);
			break;
		case R.id.btn_task_take_picture:
			selectTaskType(3);
			break;
		case R.id.iv_map_mode:
			bundle = new Bundle();
	        bundle.putInt("from", TaskType.MY_TASK);
	        ActivityNavigator.startActivity(mContext, NearTaskActivity.class, bundle);
			break;
		case R.id.iv_task_screening:
			// The popup is built once and reused, so the listeners below are attached only on the
			// first open.
			if (filterPopupWindow == null) {
				filterPopupWindow = new TaskScreeningPopup2(mContext);
				//监听窗口的消失事件
				filterPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						screeningImageView.setSelected(false);
					}
				});
				// Each selection made in the popup is routed to applyFilter with the popup's
				// values.
				filterPopupWindow.setOnSelectListener((radius, radiusText, startDate, endDate,
                        dateText, pointLocation, tasksName, tagName, locationText) ->
                    applyFilter(radius, radiusText, startDate, endDate, dateText,
                            pointLocation, tasksName, tagName, locationText));
			}
			// Passes the latest location list, which may still be null if refresh() has not
			// succeeded yet.
			filterPopupWindow.updateLocates(locate);
			filterPopupWindow.showAsDropDown(titleBarLayout);
			// The filter icon is marked selected only if the popup actually opened, and the
			// dismiss listener clears it again.
			if (filterPopupWindow.isShowing()) {
				screeningImageView.setSelected(true);
			}
			break;
		default:
			break;
		}
	}

    /**
     * 应用筛选
     *
     * @param radius 距离
     * @param radiusText 距离显示文字
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param dateText 时间显示文字
     * @param pointLocation 点位
     * @param tasksName 标志物
     * @param tagName 地址
     * @param locationText 点位位置
     */
	private void applyFilter(String radius, String radiusText, String startDate, String endDate,
                            String dateText, String pointLocation, String tasksName, String tagName, String locationText) {
        // The "默认空" placeholder is turned into an empty string, so those fields are sent blank and
        // left out of the summary.
        if ("默认空".equals(tasksName)) {
            tasksName = "";
        }
        if ("默认空".equals(tagName)) {
            tagName = "";
        }
        if ("默认空".equals(locationText)) {
            locationText = "";
        }
        // The coordinates are read from the static Location values at the moment the filter is
        // applied, not when the popup opened.
        taskParams.setLatitude(Location.latitude);
        taskParams.setLongitude(Location.longitude);
        taskParams.setRadius(radius);
        taskParams.setStartDate(startDate);
        taskParams.setEndDate(endDate);
        // Take dates are always cleared, since the popup supplies none.
        taskParams.setTakeStartDate("");
        taskParams.setTakeEndDate("");
        taskParams.setTask_search(pointLocation);
        taskParams.setLocate_1(tasksName);
        taskParams.setLocate_2(tagName);
        taskParams.setLocate_3(locationText);
        // The query is reloaded before the summary text is built, so the summary never affects the
        // request.
        refresh();
        // Builds the summary from the non-empty parts joined by " / ". Example: pointLocation "A",
        // radius "0" and an empty dateText give "当前搜索:点位:A".
        StringBuffer buffer = new StringBuffer();
        if (!TextUtils.isEmpty(pointLocation)) {
            buffer.append("点位:");
            buffer.append(pointLocation);
        }
        if (!TextUtils.isEmpty(tasksName)) {
            if (buffer.length() > 0) {
                buffer.append(" / ");
            }
            buffer.append("标志物:");
            buffer.append(tasksName);
        }
        if (!TextUtils.isEmpty(tagName)) {
            if (buffer.length() > 0) {
                buffer.append(" / ");
            }
            buffer.append("地址:");
            buffer.append(tagName);
        }
        if (!TextUtils.isEmpty(locationText)) {
            if (buffer.length() > 0) {
                buffer.append(" / ");
            }
            buffer.append("点位位置:");
            buffer.append(locationText);
        }
        // A radius of "0" or empty is left out of the summary, but it is still stored in
        // taskParams above.
        if (!TextUtils.isEmpty(radius) && !TextUtils.equals("0", radius)) {
            if (buffer.length() > 0) {
                buffer.append(" / ");
            }
            buffer.append("距离:");
            buffer.append(radiusText);
            buffer.append("公里");
        }
        if (!TextUtils.isEmpty(dateText)) {
            if (buffer.length() > 0) {
                buffer.append(" / ");
            }
            // For the custom choice, the summary shows the actual range as start~end. Otherwise it
            // shows the popup's preset label.
            if ("自定义".equals(dateText)) {
                buffer.append("时间:");
                buffer.append(startDate);
                buffer.append("~");
                buffer.append(endDate);
            } else {
                buffer.append("时间:");
                buffer.append(dateText);
            }
        }
        // When no part was added, the bar is hidden instead of showing only the prefix.
        if (buffer.length() > 0) {
            filterLayout.setVisibility(View.VISIBLE);
            buffer.insert(0, "当前搜索:");
            filterTextView.setText(buffer.toString());
        } else {
            filterLayout.setVisibility(View.GONE);
        }
    }

	/**
	 * 选择任务类型
	 * 
	 * @param taskType 任务类型按钮序号(0~3)
	 */
	private void selectTaskType(int taskType) {
		// All four buttons are cleared first, so at most one stays selected afterward.
		allTasksButton.setSelected(false);
		assignedToMeButton.setSelected(false);
		grabOrderButton.setSelected(false);
		takePictureButton.setSelected(false);

		// A value outside 0 to 3 selects no button and leaves the type unchanged, but the filters
		// below are still cleared and the list is still refreshed.
		if (taskType == 0) {
			allTasksButton.setSelected(true);
			taskParams.setType(TaskType.MyTask.MY_ALL_TASK);
		} else if (taskType == 1) {
			assignedToMeButton.setSelected(true);
			taskParams.setType(TaskType.MyTask.TASK_ASSIGNED_TO_ME);
		} else if (taskType == 2) {
			grabOrderButton.setSelected(true);
			taskParams.setType(TaskType.MyTask.GRAB_THE_ORDER);
		} else if (taskType == 3) {
			takePictureButton.setSelected(true);
			taskParams.setType(TaskType.MyTask.TASK_TAKE_PICTURE);
		}
		// The popup only exists after the filter icon has been tapped once, so the null check
		// covers the first call from initView.
		if (filterPopupWindow != null) {
			filterPopupWindow.reset();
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
		filterTextView.setText("");
		filterLayout.setVisibility(View.GONE);
		// Switching the type drops every filter, then reloads the list and the location data for
		// the new type.
		refresh();

        // The badge count depends on which button is selected, so it is requested again after the
        // selection changes.
        UpdateRejectCount.getInstance().update(mContext);
	}

	private void refresh() {
		if (taskPagerAdapter != null) {
			// The adapter may have no current fragment yet, for example during initView. In that
			// case only the location request below runs, and the params are still published when a
			// tab is selected.
			TaskFragment taskFragment = (TaskFragment) taskPagerAdapter.getCurrentFragment();
			if (taskFragment != null) {
				// Publishing the params just before refreshing means the child fragment reads the
				// values set by the caller.
				MyTaskParams.update(taskParams);
				taskFragment.refresh();
			}
		}
		((GetRequest) ((GetRequest) ((GetRequest) ((GetRequest) ((GetRequest) com.lzy.okgo.OkGo.get(Constants.getLocationList).tag(mContext))
        .headers("auth-token", UserCache.token(mContext)))
		.params("userid", UserCache.user(mContext).getUser_id(), new boolean[0]))
		.params("type", taskParams.getType(), new boolean[0]))
		.params("locate_type", "locate", new boolean[0]))
		.execute(new NewsCallback<AMBaseDto<Locate>>() {
			@Override
			public void onSuccess(Response<AMBaseDto<Locate>> response) {
				// Only code 1 replaces the stored location data. Any other code keeps the previous
				// value for the popup.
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

        // Each time the fragment resumes, it requests a fresh reject count for the badge.
        UpdateRejectCount.getInstance().update(mContext);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RejectCountEvent event) {
        // Events can arrive while the view is not bound, so the tab layout and the tab at index 3
        // are checked before use.
        if (tabLayout != null) {
            if (tabLayout.getTabAt(3) != null) {
                int count = 0;
                // The count is chosen to match the selected button. The final branch also covers
                // the case where no button is selected.
                if (allTasksButton.isSelected()) { //全部
                    count = event.count.getTotal();
                } else if (assignedToMeButton.isSelected()) { //指派给我的
                    count = event.count.getAssign();
                } else if (grabOrderButton.isSelected()) { //抢单
                    count = event.count.getRush();
                } else { //随拍
                    count = event.count.getRandom();
                }
                // A zero count shows the plain title. Otherwise the count is appended, for example
                // 5 gives "被驳回(5)".
                if (count == 0) {
                    tabLayout.getTabAt(3).setText(String.format("被驳回", count));
                } else {
                    tabLayout.getTabAt(3).setText(String.format("被驳回(%d)", count));
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDateEvent(DateEvent event) {
        // A date that arrives before the popup is first opened is dropped.
        if (filterPopupWindow != null) {
            filterPopupWindow.setSelectedDate(event.date);
        }
    }

    @Override
    public void onDestroy() {
        // This matches the register call at the end of initView.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
