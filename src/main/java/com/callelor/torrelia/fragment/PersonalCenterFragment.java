package com.callelor.torrelia.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.page.ActionCallback;
import com.callelor.torrelia.activity.AccountBalanceActivity;
import com.callelor.torrelia.activity.BillManagementActivity;
import com.callelor.torrelia.activity.BusinessReportActivity;
import com.callelor.torrelia.activity.EditPasswordActivity;
import com.callelor.torrelia.activity.EditPersonalInformationActivity;
import com.callelor.torrelia.activity.ExclusiveCertificationActivity;
import com.callelor.torrelia.activity.FeedbackActivity;
import com.callelor.torrelia.activity.HelpCenterActivity;
import com.callelor.torrelia.activity.MessageNoticeActivity;
import com.callelor.torrelia.activity.SettingCenterActivity;
import com.callelor.torrelia.activity.TaskUploadActivity;
import com.callelor.torrelia.activity.WebPageActivity;
import com.callelor.torrelia.activity.WithdrawalActivity;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.UpdateAmount;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.MessageCount;
import com.callelor.torrelia.entity.User;
import com.callelor.torrelia.event.AmountEvent;
import com.callelor.torrelia.event.MessageCountEvent;
import com.callelor.torrelia.event.UpdateLoginStatus;
import com.lzy.okgo.request.base.Request;
import com.alvolio.android.open.base.BaseFragment;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.ImageLoader;
import com.alvolio.android.open.tool.NumberUtils;
import com.alvolio.android.open.tool.StatusBarUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PersonalCenterFragment extends BaseFragment implements ActionCallback {

	private RelativeLayout titleBar;        // 标题栏
	private ImageView avatarView;           // 头像
	private TextView userNameView;          // 用户名
	private TextView roleView;              // 用户角色
	private TextView totalRevenueView;      // 总收益
	private TextView cashedAmountView;      // 已提现
	private TextView usableAmountView;      // 可提现
	private TextView cashingAmountView;     // 提现中
	private TextView messageCountView;		// 消息条数
	private ImageView vipView;              // VIP标识
	private User currentUser;
	private LinearLayout exclusiveCertificationLayout;


	@Override
	public int getLayoutId() {
		return R.layout.fragment_personal_center;
	}

	@Override
	public void initView(Bundle savedInstanceState, View view) {
		titleBar = view.findViewById(R.id.rl_title_bar);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
		int statusBarHeight = StatusBarUtils.getStatusBarHeight(mContext);
		params.setMargins(0, statusBarHeight, 0, 0);
		avatarView = view.findViewById(R.id.iv_avatar);
		userNameView = view.findViewById(R.id.tv_user_name);
		roleView = view.findViewById(R.id.tv_role);
		totalRevenueView = view.findViewById(R.id.tv_total_revenue);
		cashedAmountView = view.findViewById(R.id.tv_cashed_amount);
		vipView = view.findViewById(R.id.iv_vip);
		usableAmountView = view.findViewById(R.id.tv_usable_amount);
		cashingAmountView = view.findViewById(R.id.tv_cashing_amount);
		exclusiveCertificationLayout = view.findViewById(R.id.ll_exclusive_certification);
		messageCountView = view.findViewById(R.id.tvMessageCount);
		EventBus.getDefault().register(this);
	}

	@Override
	public void initEvent() {
		setStartActivityOnClick(R.id.rl_personal_information, EditPersonalInformationActivity.class);
		setStartActivityOnClick(R.id.ll_edit_personal_information, EditPersonalInformationActivity.class);
		setStartActivityOnClick(R.id.ll_exclusive_certification, ExclusiveCertificationActivity.class);
		setStartActivityOnClick(R.id.ll_business_report, BusinessReportActivity.class);
		setStartActivityOnClick(R.id.ll_task_upload, TaskUploadActivity.class);
		setStartActivityOnClick(R.id.tv_total_revenue, AccountBalanceActivity.class);
		setStartActivityOnClick(R.id.tv_withdrawal, WithdrawalActivity.class);
		setStartActivityOnClick(R.id.tv_bill_management, BillManagementActivity.class);
		setStartActivityOnClick(R.id.ll_message_notice, MessageNoticeActivity.class);
		setStartActivityOnClick(R.id.ll_edit_password, EditPasswordActivity.class);
		setStartActivityOnClick(R.id.ll_help_center, HelpCenterActivity.class);
		setStartActivityOnClick(R.id.ll_feedback, FeedbackActivity.class);
		setStartActivityOnClick(R.id.ll_setting_center, SettingCenterActivity.class);
		mContentView.findViewById(R.id.ll_about_us).setOnClickListener(v -> showAboutUs(v));
	}

	private void showAboutUs(View v) {
		WebPageActivity.newInstance(mContext, "关于我们", Constants.MAIN_ENGINE + "/aboutUs/aboutUs.php?v=4.3.9&os=android");
	}

	@Override
	public void initData() {
		refreshUserInfo();
		updateAmountInfo();

		//加载消息
		loadMessageCount();
	}

	/**
	 * 设置 View 点击事件，跳转 Activity
	 */
	private void setStartActivityOnClick(int viewId, final Class<?> activityClass) {
		mContentView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startActivity(mContext, activityClass);
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(UpdateLoginStatus event) {
		if (null != event) {
			refreshUserInfo();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(AmountEvent event) {
		if (event != null) {
			totalRevenueView.setText("账户余额(元)：" + NumberUtils.format(event.amount.getAmount(), 2));
			cashedAmountView.setText("已提现(元)：" + NumberUtils.format(event.amount.getCashedAmount(), 2));
			usableAmountView.setText("可提现(元)：" + NumberUtils.format(event.amount.getUsableAmount(), 2));
			cashingAmountView.setText("提现中(元)：" + NumberUtils.format(event.amount.getCashingAmount(), 2));
		}
	}

	/**
	 * 刷新用户信息
	 */
	private void refreshUserInfo() {
		currentUser = UserCache.user(mContext);
		if (currentUser.getIdCards() != null && currentUser.getIdCards().size() > 0) {
			if (currentUser.getIdCards().get(0).getStatus() == 1) {
				vipView.setVisibility(View.VISIBLE);
			} else {
				vipView.setVisibility(View.GONE);
			}
		} else {
			vipView.setVisibility(View.GONE);
		}
		ImageLoader.loadImage(mContext, currentUser.getAvatar(), avatarView,
				R.drawable.ic_avatar_default, R.drawable.ic_avatar_default);
		userNameView.setText(currentUser.getName());
		switch (currentUser.getRole()) {
			case Role.MONITORING:
				roleView.setText("监测员");
				exclusiveCertificationLayout.setVisibility(View.VISIBLE);
				break;
			case Role.DISTRIBUTION:
				roleView.setText("监测主管");
				break;
			case Role.REVIEW:
				roleView.setText("审核员");
				mContentView.findViewById(R.id.ll_amount_info).setVisibility(View.GONE);
				mContentView.findViewById(R.id.view_divider_edit_personal_information).setVisibility(View.GONE);
				mContentView.findViewById(R.id.view_divider_amount_info).setVisibility(View.GONE);
				mContentView.findViewById(R.id.ll_business_report).setVisibility(View.GONE);
				exclusiveCertificationLayout.setVisibility(View.GONE);
				mContentView.findViewById(R.id.view_divider_business_report).setVisibility(View.GONE);
				break;
			case Role.MAINTENANCESUPERVISOR:
				roleView.setText("维修主管");
				mContentView.findViewById(R.id.ll_amount_info).setVisibility(View.GONE);
				exclusiveCertificationLayout.setVisibility(View.GONE);
				mContentView.findViewById(R.id.ll_business_report).setVisibility(View.GONE);
				mContentView.findViewById(R.id.view_divider_edit_personal_information).setVisibility(View.GONE);
				mContentView.findViewById(R.id.view_divider_business_report).setVisibility(View.GONE);
				mContentView.findViewById(R.id.view_divider_help_center).setVisibility(View.GONE);
				mContentView.findViewById(R.id.view_divider_feedback).setVisibility(View.GONE);
				mContentView.findViewById(R.id.view_divider_amount_info).setVisibility(View.GONE);
				mContentView.findViewById(R.id.ll_help_center).setVisibility(View.GONE);
				break;
			case Role.REPAIRMAN:
				roleView.setText("维修员");
				mContentView.findViewById(R.id.ll_amount_info).setVisibility(View.GONE);
				exclusiveCertificationLayout.setVisibility(View.GONE);
				mContentView.findViewById(R.id.ll_business_report).setVisibility(View.GONE);
				mContentView.findViewById(R.id.view_divider_edit_personal_information).setVisibility(View.GONE);
				mContentView.findViewById(R.id.view_divider_business_report).setVisibility(View.GONE);
				mContentView.findViewById(R.id.view_divider_help_center).setVisibility(View.GONE);
				mContentView.findViewById(R.id.view_divider_feedback).setVisibility(View.GONE);
				mContentView.findViewById(R.id.view_divider_amount_info).setVisibility(View.GONE);
				mContentView.findViewById(R.id.ll_help_center).setVisibility(View.GONE);
				break;
			default:
				roleView.setText("");
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void execute() {
		updateAmountInfo();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateAmountInfo();
	}

	/**
	 * 更新账户余额等信息
	 */
	public void updateAmountInfo() {
		if(currentUser == null) return;
		if (currentUser.getRole() == Role.MONITORING ||
				currentUser.getRole() == Role.DISTRIBUTION) {
			UpdateAmount.getInstance().update(mContext);
		}
	}

	/**
	 * 消息数量加载
	 */
	private void loadMessageCount() {
		com.lzy.okgo.OkGo.<AMBaseDto<MessageCount>>get(Constants.messageUrl)
				.tag(mContext)
				.headers("auth-token", UserCache.token(mContext))
				.params("status", 2)
				.params("type", "count")
				.execute(new NewsCallback<AMBaseDto<MessageCount>>() {
					@Override
					public void onStart(Request<AMBaseDto<MessageCount>, ? extends Request> request) {
						super.onStart(request);
					}

					@Override
					public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<MessageCount>> response) {
						if (response.body().code == 1) {
							int count = response.body().data.getCount();
							if (count > 0) {
								messageCountView.setVisibility(View.VISIBLE);
								messageCountView.setText(String.valueOf(count));
							} else {
								messageCountView.setVisibility(View.GONE);
							}
						} else {
							messageCountView.setVisibility(View.GONE);
						}
					}

					@Override
					public void onError(com.lzy.okgo.model.Response<AMBaseDto<MessageCount>> response) {
						super.onError(response);
					}
				});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageCountEvent event) {
		loadMessageCount();
	}
}
