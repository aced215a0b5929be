/*
 * Shows one fix task that arrives as a serialized Intent extra, and chooses its visible fields and
 * action buttons from the task status, the logged-in user's role and an integer "type" extra.
 * initView reads the extras and finds the views, initEvent attaches listeners to those views, and
 * initData closes the page when no task was passed; otherwise it loads the cached user, fills the
 * screen through bindTaskDetails and requests a static map image. bindTaskDetails fills mediaUrls
 * and timeInfos side by side, and the banner callbacks and the player read them by index. Actions
 * open other screens, show dialogs, or send a status update through UpdateTaskHelper, then close
 * the page and post a TaskUpdateEvent.
 */
package com.callelor.torrelia.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Observer;

import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.RealTimeInformationAdapter;
import com.callelor.torrelia.adapter.SpinnerItemAdapter;
import com.callelor.torrelia.banner.BannerImageLoader;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.TaskHelper;
import com.callelor.torrelia.common.TaskStatus;
import com.callelor.torrelia.common.TaskType;
import com.callelor.torrelia.common.UpdateTaskHelper;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.util.ColorTextUtil;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.entity.UpdateTask;
import com.callelor.torrelia.entity.User;
import com.callelor.torrelia.event.TaskUpdateEvent;
import com.callelor.torrelia.fragment.ContentCheckFragment;
import com.callelor.torrelia.widget.OptionsDialog;
import com.callelor.torrelia.widget.TaskDistributionDialog;
import com.callelor.torrelia.widget.TaskReviewDialog;
import com.lzy.okgo.model.Response;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.GeoUtil;
import com.alvolio.android.open.tool.NumberUtils;
import com.alvolio.android.open.tool.ToastUtils;
import com.alvolio.android.open.widget.CustomLinearLayoutManager;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.angmarch.views.NiceSpinner;
import org.angmarch.views.OnSpinnerItemSelectedListener;
import org.greenrobot.eventbus.EventBus;

/**
 * Handles every click through one onClick switch on view id. Review actions live in a separate
 * panel that replaces the base button row for one role and status pair on one page type.
 */
public class MyFixDetailsActivity extends BaseActivity implements View.OnClickListener {
    // 任务详情
    private Task.TaskModel task;
    // 任务类型名称
    private TextView taskTypeText;
    // 任务类型布局
    private LinearLayout taskTypeLayout;
    // 点位编号
    private TextView pointNumberText;
    // 点位定位
    private TextView pointLocateText;
    // 点位定位布局
    private LinearLayout pointLocateLayout;
    // 点位轮播图
    private Banner banner;
    // 点位位置
    private TextView locateText;
    // 位置标题
    private TextView locateTitleText;
    // 距离
    private TextView distanceText;
    // 定位图片
    private ImageView locationIcon;
    // 距离标签图片
    private ImageView distanceIcon;
    // 点位任务创建人
    private TextView creatorText;
    // 点位任务创建人布局
    private LinearLayout creatorLayout;
    // 实时信息标题
    private TextView processInfoTitleText;
    // 列表适配器
    private RealTimeInformationAdapter historyAdapter;
    // 检查媒体
    private Button checkContentButton;
    // 执行
    private Button executionButton;
    // 执行期内
    private Button executionOfButton;
    // 返回大厅
    private Button backHallButton;
    // 任务分发
    private Button distributeButton;
    // 任务再分发
    private Button redistributeButton;
    // 任务审核
    private Button auditButton;
    // 任务通过
    private Button approveButton;
    // 任务驳回
    private Button dismissalButton;
    // 轮播图布局
    private FrameLayout bannerContainer;
    /**
     * Labels for the review result chooser: index 0 is the approve label and index 1 is the reject
     * label. submitReview compares auditResult against these same strings.
     */
    private List<String> spinnerItems;
    //审核结果
    private String auditResult = "通过";
    /**
     * Read from UserCache in initData. bindTaskDetails compares its user id with the task's
     * servant id to decide whether the execution button is shown.
     */
    private User currentUser;
    /**
     * The chooser for the review result, even though its name mentions a task type.
     */
    private NiceSpinner taskTypeSpinner;
    /**
     * Row of ordinary action buttons. bindTaskDetails shows either this row or
     * reviewOperationLayout, never both.
     */
    private LinearLayout baseOperationLayout;
    /**
     * Review panel with the result chooser, the reject-reason field, and the confirm,
     * content-check and back buttons.
     */
    private RelativeLayout reviewOperationLayout;
    private Button reviewCheckContentButton;
    private Button reviewBackButton;
    private EditText dismissReasonEdit;
    private Button reviewConfirmButton;
    /**
     * Holds a ContentCheckFragment while the review panel's content check is open. Its visibility
     * is the flag that onClick uses to decide whether the back button closes the panel or the
     * page.
     */
    private FrameLayout contentCheckContainer;
    /**
     * Header above the shifted slot rows. It becomes visible only when at least one of those rows
     * has text.
     */
    private LinearLayout titleLayout;
    private LinearLayout slotNoLayout;
    private TextView slotNoText;
    private LinearLayout slotLocation1Layout;
    private TextView slotLocation1Text;
    private LinearLayout slotLocation2Layout;
    private TextView slotLocation2Text;
    private LinearLayout slotLocation3Layout;
    private TextView slotLocation3Text;
    private View dividerView;
    // 修复单号
    private TextView taskIdText;
    private TextView priceText;
    private TextView fixItemsText;
    private LinearLayout fixItemsLayout;
    private TextView fixRemarkText;
    private LinearLayout fixRemarkLayout;
    private TextView fixResultText;
    private LinearLayout fixResultLayout;
    /**
     * Role code of the logged-in user, copied from currentUser in initData. The button switch in
     * bindTaskDetails compares it with Role constants.
     */
    private int role;
    // 拍摄日期布局
    private LinearLayout takeDateLayout;
    // 拍摄日期
    private TextView takeDateText;
    /**
     * Page type from the "type" extra, or -1 when the extra is absent. It is compared with
     * TaskType.MyFix values to decide whether the fix result row and the review panel can appear.
     */
    private int type;
    // 媒体类型布局
    private LinearLayout mediaTypeLayout;
    // 媒体类型
    private TextView mediaTypeText;
    /**
     * Same length and order as mediaUrls. Entry i holds the record that produced mediaUrls entry
     * i, so a banner position indexes both lists.
     */
    ArrayList<Task.TaskModel.PdtSplImages.TimeInfo> timeInfos;
    /**
     * Overlay shown only while the selected banner page is a video.
     */
    private ImageView playIcon;
    /**
     * Banner sources built in bindTaskDetails. The banner page listener reads them by position to
     * decide whether to show the play icon.
     */
    private ArrayList<String> mediaUrls;

    @Override
    public int getLayoutId() {
        return R.layout.activity_my_fix_details;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // Holds null when the extra is absent. initData then calls finish before any method
        // dereferences the task.
        task = (Task.TaskModel) getIntent().getSerializableExtra("taskDetails");
        type = getIntent().getIntExtra("type", -1);
        // Finds the banner through the activity rather than contentView, so the layout must
        // already be attached to the activity at this point.
        initBanner();
        playIcon = contentView.findViewById(R.id.iv_play);
        taskIdText = contentView.findViewById(R.id.tv_task_id);//修复单号
        locateTitleText = contentView.findViewById(R.id.tv_locate_title);//位置标题
        priceText = contentView.findViewById(R.id.tv_price);//点位租价
        fixItemsText = contentView.findViewById(R.id.tv_fix_items);//修复项目
        fixItemsLayout = contentView.findViewById(R.id.ll_fix_items);
        fixRemarkText = contentView.findViewById(R.id.tv_fix_remark);//修复备注
        fixResultText = contentView.findViewById(R.id.tv_fix_result);//修复结果
        fixRemarkLayout = contentView.findViewById(R.id.ll_fix_remark);
        fixResultLayout = contentView.findViewById(R.id.ll_fix_result);
        mediaTypeText = contentView.findViewById(R.id.tv_media_type);//媒体
        pointNumberText = contentView.findViewById(R.id.tv_point_number);//点位编号
        pointLocateLayout = contentView.findViewById(R.id.ll_point_locate);
        pointLocateText = contentView.findViewById(R.id.tv_point_locate);//点位定位
        takeDateText = contentView.findViewById(R.id.tv_take_date);//拍摄日期
        takeDateLayout = contentView.findViewById(R.id.ll_take_date);
        mediaTypeLayout = contentView.findViewById(R.id.ll_media_type);
        locateText = contentView.findViewById(R.id.tv_locate);//定位
        distanceText = contentView.findViewById(R.id.tv_distance);//距离
        distanceIcon = contentView.findViewById(R.id.iv_distance);
        locationIcon = contentView.findViewById(R.id.iv_location);
        creatorText = contentView.findViewById(R.id.tv_fix_creator);//创建人
        creatorLayout = contentView.findViewById(R.id.ll_fix_creator);
        // 1.实时信息初始化列表
        processInfoTitleText = contentView.findViewById(R.id.tv_process_information_title);//实时信息标题
        // The list sits inside the page's own scrolling, so the layout manager has scrolling
        // turned off. The list then grows with its content instead of scrolling on its own.
        RecyclerView recyclerView = contentView.findViewById(R.id.recycler_view);
        // 创建一个CustomLinearLayoutManager:
        CustomLinearLayoutManager customLinearLayoutManager = new CustomLinearLayoutManager(mContext);
        // 设置为false禁止滑动
        customLinearLayoutManager.setScrollEnabled(false);
        recyclerView.setLayoutManager(customLinearLayoutManager);
        historyAdapter = new RealTimeInformationAdapter();
        recyclerView.setAdapter(historyAdapter);
        checkContentButton = contentView.findViewById(R.id.btn_check_content);//检查媒体
        executionButton = contentView.findViewById(R.id.btn_task_execution);//执行
        executionOfButton = contentView.findViewById(R.id.btn_the_execution_of);//执行期内
        backHallButton = contentView.findViewById(R.id.btn_back_hall);//返回大厅
        distributeButton = contentView.findViewById(R.id.btn_distribute_task);//任务分发
        redistributeButton = contentView.findViewById(R.id.btn_again_distribute_task);//任务再次分发
        auditButton = contentView.findViewById(R.id.btn_task_audit);//审核
        approveButton = contentView.findViewById(R.id.btn_task_approve);//通过
        dismissalButton = contentView.findViewById(R.id.btn_task_dismissal);//驳回
        baseOperationLayout = contentView.findViewById(R.id.ll_base_operation);
        reviewOperationLayout = contentView.findViewById(R.id.rl_task_review_operation);
        reviewCheckContentButton = contentView.findViewById(R.id.btn_task_review_check_content);//检查媒体
        reviewBackButton = contentView.findViewById(R.id.btn_task_review_back);//返回
        dismissReasonEdit = contentView.findViewById(R.id.et_task_review_dismiss_reason);//输入驳回原因
        taskTypeSpinner = contentView.findViewById(R.id.nsTaskTypeList);//审核结果选择框
        reviewConfirmButton = contentView.findViewById(R.id.btn_task_review_confirm);//提交审核信息
        contentCheckContainer = contentView.findViewById(R.id.fl_content_check_container);
        bannerContainer = contentView.findViewById(R.id.fl_banner);
        titleLayout = contentView.findViewById(R.id.ll_title);
        slotNoLayout = contentView.findViewById(R.id.ll_slot_no);
        slotNoText = contentView.findViewById(R.id.tv_slot_no);
        slotLocation1Layout = contentView.findViewById(R.id.ll_slot_location1);
        slotLocation1Text = contentView.findViewById(R.id.tv_slot_location1);
        slotLocation2Layout = contentView.findViewById(R.id.ll_slot_location2);
        slotLocation2Text = contentView.findViewById(R.id.tv_slot_location2);
        slotLocation3Layout = contentView.findViewById(R.id.ll_slot_location3);
        slotLocation3Text = contentView.findViewById(R.id.tv_slot_location3);
        taskTypeText = contentView.findViewById(R.id.tv_task_type);
        taskTypeLayout = contentView.findViewById(R.id.llTaskType);
        dividerView = contentView.findViewById(R.id.v_line);
        // This early reveal of the price bar does not last, because bindTaskDetails sets the same
        // bar's visibility again from the price alone.
        if (task != null && task.getTaskType().equals("Assign")) {
            findViewById(R.id.ll_price_title_bar).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Configures a slideshow with a 3000 ms delay between pages. Page clicks go to openPlayer, and
     * page changes toggle the play icon from the URL suffix.
     */
    private void initBanner() {
        banner = findViewById(R.id.banner);
        banner.setBannerStyle(1);
        banner.setImageLoader(new BannerImageLoader());
        banner.setBannerAnimation(Transformer.Default);
        banner.isAutoPlay(true);
        banner.setDelayTime(3000);
        banner.setIndicatorGravity(7);
        banner.setOnBannerListener(position -> openPlayer(position));
        banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Relies on the banner's page positions lining up with mediaUrls. That holds
                // because the banner is given this same list in bindTaskDetails.
                String path = mediaUrls.get(position);
                // Only the all-lowercase and all-uppercase spellings of four extensions count as
                // video. For example, "clip.mp4" shows the icon, while "clip.Mp4" and "clip.mkv"
                // hide it.
                if (path.endsWith(".mp4") || path.endsWith(".avi") || path.endsWith(".wmv") || path.endsWith(".mov")
                        || path.endsWith(".MP4") || path.endsWith(".AVI") || path.endsWith(".WMV") || path.endsWith(".MOV")) {
                    playIcon.setVisibility(View.VISIBLE);
                } else {
                    playIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Passes the whole timeInfos list together with the clicked index. The player can find the
     * item because timeInfos is index-aligned with mediaUrls, and the size check skips the call
     * when there is no media.
     */
    private void openPlayer(int position) {
        if (mediaUrls.size() > 0) {
            PlayerADActivity.startActivity(mContext, timeInfos, position);
        }
    }

    @Override
    public void initEvent() {
        locationIcon.setOnClickListener(this);
        checkContentButton.setOnClickListener(this);
        executionButton.setOnClickListener(this);
        executionOfButton.setOnClickListener(this);
        backHallButton.setOnClickListener(this);
        distributeButton.setOnClickListener(this);
        redistributeButton.setOnClickListener(this);
        auditButton.setOnClickListener(this);
        approveButton.setOnClickListener(this);
        dismissalButton.setOnClickListener(this);
        reviewCheckContentButton.setOnClickListener(this);
        reviewBackButton.setOnClickListener(this);
        reviewConfirmButton.setOnClickListener(this);
        historyAdapter.setOnItemClickListener((adapter, view, position) -> {
            onHistoryItemClick(adapter, view, position);
        });
        spinnerItems = new ArrayList<>();
        spinnerItems.add("通过");
        spinnerItems.add("驳回");
        taskTypeSpinner.setAdapter(new SpinnerItemAdapter(mContext, R.layout.item_spinner, spinnerItems, mContext.getResources()));
        taskTypeSpinner.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(NiceSpinner parent, View view, int position, long id) {
                // Stores the label text rather than the index. submitReview decides approve or
                // reject by comparing strings.
                auditResult = taskTypeSpinner.getSelectedItem().toString();
            }
        });
    }

    /**
     * Opens the content check screen only for history rows whose status text contains the uploaded
     * label or the rejected label. Every other row ignores the click.
     */
    private void onHistoryItemClick(BaseQuickAdapter adapter, View view, int position) {
        Task.TaskModel.StatusChangeHistory item = historyAdapter.getItem(position);
        if (item.getStatusText().contains("已上传") || item.getStatusText().contains("被驳回")) {
            Bundle bundle = new Bundle();
            // Sends getPdtSplImages, the same list the content check buttons use. The banner is
            // built from a different getter, getPdtSampleImages.
            bundle.putSerializable("pdtSplImages", (Serializable) task.getPdtSplImages());
            ActivityNavigator.startActivity(mContext, ContentCheckActivity.class, bundle);
        }
    }

    @Override
    public void initData() {
        if (task == null) {
            finish();
            return;
        }
        currentUser = UserCache.user(mContext);
        // Fixes the role for this page's lifetime. Button visibility is computed once from it in
        // bindTaskDetails.
        role = currentUser.getRole();
        bindTaskDetails();
        loadLocationMap();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_check_content:
                Bundle mdeiaBundle = new Bundle();
                mdeiaBundle.putSerializable("pdtSplImages", (Serializable) task.getPdtSplImages());
                ActivityNavigator.startActivity(mContext, ContentCheckActivity.class, mdeiaBundle);
                break;
            case R.id.btn_task_execution://执行
                Bundle bundle = new Bundle();
                bundle.putSerializable("taskDetails", task);
                bundle.putInt("slotId", task.getId());
                // The request code here must match the one that onActivityResult checks, or the
                // page will not close after a successful execution.
                ActivityNavigator.startActivityForResult(this, ExecutionFixActivity.class, bundle, 0x000011);
                break;
            case R.id.btn_back_hall://返回大厅
                ActivityNavigator.startHome(mContext);
                break;
            case R.id.btn_distribute_task://任务分发
                // Both distribute buttons open the same dialog, with the task id as a string and
                // the task's take-end value.
                TaskDistributionDialog taskDistributionDialog = new TaskDistributionDialog(mContext, task.getId() + "", task.getTakeEnd());
                taskDistributionDialog.show();
                break;
            case R.id.btn_again_distribute_task://任务再分发
                TaskDistributionDialog aTaskDistributionDialog = new TaskDistributionDialog(mContext, task.getId() + "", task.getTakeEnd());
                aTaskDistributionDialog.show();
                break;
            case R.id.btn_task_audit:
                new TaskReviewDialog(mContext, task.getId()).show();
                break;
            case R.id.btn_task_approve:
                // Approve and dismissal only show a toast. The actual status change comes from
                // submitReview or the review dialog.
                ToastUtils.showLong("审核通过");
                break;
            case R.id.btn_task_dismissal:
                ToastUtils.showLong("被驳回");
                break;
            case R.id.btn_task_review_check_content:
                // Prevents a second fragment from being added while the panel is already open.
                if (contentCheckContainer.getVisibility() == View.VISIBLE) {
                    return;
                }
                ContentCheckFragment f = ContentCheckFragment.newInstance();
                Bundle args = new Bundle();
                args.putSerializable("pdtSplImages", (Serializable) task.getPdtSplImages());
                f.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fl_content_check_container, f);
                transaction.commit();
                contentCheckContainer.setVisibility(View.VISIBLE);
                // Relabels the back button with the close label. The next press of that button
                // then closes the panel instead of finishing the page.
                reviewBackButton.setText("关闭");
                break;
            case R.id.btn_task_review_confirm:
                submitReview();
                break;
            case R.id.btn_task_give_up:
                // Asks for confirmation before giving up the task. Only the positive button sends
                // the update.
                new AlertDialog.Builder(mContext)
                        .setMessage("确认放弃吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("放弃", (dialog, which) -> onGiveUpConfirmed(dialog, which))
                        .show();
                break;
            case R.id.btn_task_review_back:
                // When the panel is open, removes the fragment, clears any leftover child views,
                // hides the container and restores the back label. When the panel is closed,
                // finishes the page.
                if (contentCheckContainer.getVisibility() == View.VISIBLE) {
                    Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.fl_content_check_container);
                    if (contentFragment != null) {
                        getSupportFragmentManager().beginTransaction().remove(contentFragment).commit();
                    }
                    contentCheckContainer.removeAllViews();
                    contentCheckContainer.setVisibility(View.GONE);
                    reviewBackButton.setText("返回");
                } else {
                    finish();
                }
                break;
            case R.id.iv_location:
                openMapApp();
                break;
        }
    }

    /**
     * Sends status code 2 with an empty remark. The page closes only when the helper calls back
     * with a result.
     */
    private void onGiveUpConfirmed(DialogInterface dialog, int which) {
        UpdateTaskHelper.getInstance().update(mContext, task.getId(), 2, "", (upDateTask) -> onGiveUpDone(upDateTask));
    }

    /**
     * Closes this page and posts a TaskUpdateEvent so that any EventBus subscriber for that event
     * can reload its task data.
     */
    private void onGiveUpDone(UpdateTask result) {
        ActivityNavigator.finishActivity(mContext);
        EventBus.getDefault().post(new TaskUpdateEvent());
    }

    /**
     * 加载定位地图
     */
    private void loadLocationMap() {
        double longitude = task.getLongitude();
        double latitude = task.getLatitude();
        if (longitude == 0 || latitude == 0) {
            locationIcon.setVisibility(View.GONE);
        } else {
            // Locale.US keeps the decimal point as "." in %f on every device locale. %f writes six
            // decimals, so a longitude of 116.4 becomes "116.400000", and the marker is written
            // longitude first.
            String fullUrl = String.format(Locale.US,
                    "http://api.map.baidu.com/staticimage/v2?ak=%s&mcode=%s&width=512&height=256&zoom=18&scale=2&markers=%f,%f&markerStyles=l,A,0xff0000",
                    "YOUR_BAIDU_MAP_AK",
                    "YOUR_BAIDU_MAP_MCODE",
                    longitude,
                    latitude);
            // The request runs on the IO scheduler and results are delivered on the main thread,
            // because showBitmap touches a view.
            com.lzy.okgo.OkGo.<Bitmap>post(fullUrl)
                    .converter(new com.lzy.okgo.convert.BitmapConvert())
                    .adapt(new com.lzy.okrx2.adapter.ObservableResponse<>())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Response<Bitmap>>() {
                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable d) {

                        }

                        @Override
                        public void onNext(Response<Bitmap> bitmap) {
                            showBitmap(bitmap);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed request is only logged, so the icon keeps whatever image
                            // the layout gave it.
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Puts the decoded bitmap from the response body into the location icon.
     */
    private void showBitmap(Response<Bitmap> bitmap) {
        locationIcon.setImageBitmap(bitmap.body());
    }

    /**
     * 绑定任务详情
     */
    private void bindTaskDetails() {
        if (!TextUtils.isEmpty(task.getAdType())) {
            taskTypeLayout.setVisibility(View.VISIBLE);
            taskTypeText.setText(task.getAdType());
        } else {
            taskTypeLayout.setVisibility(View.GONE);
        }

        // 点位轮播图不为空为轮播样本下载地址，有可能会存在多个轮播图
        List<Task.TaskModel.PdtSplImages> pdtSplImages = task.getPdtSampleImages();
        mediaUrls = new ArrayList<>();
        timeInfos = new ArrayList<>();
        // For each time record, uses the original URL if there is one, otherwise the video URL,
        // and skips records with neither. For example, records (a.jpg, none), (none, b.mp4) and
        // (none, none) give mediaUrls [a.jpg, b.mp4] and two timeInfos entries.
        if (pdtSplImages != null && pdtSplImages.size() > 0) {
            for (Task.TaskModel.PdtSplImages images : pdtSplImages) {
                ArrayList<Task.TaskModel.PdtSplImages.TimeInfo> info = images.getTimeInfo();
                for (Task.TaskModel.PdtSplImages.TimeInfo time : info) {
                    if (TextUtils.isEmpty(time.getOriginalUrl())) {
                        if (!TextUtils.isEmpty(time.getVideoUrl())) {
                            mediaUrls.add(time.getVideoUrl());
                            timeInfos.add(time);
                        }
                    } else {
                        mediaUrls.add(time.getOriginalUrl());
                        timeInfos.add(time);
                    }
                }
            }
        } else {
            // Hides the container only when the image list is null or empty. If records exist but
            // none has a URL, the banner stays visible with nothing in it.
            bannerContainer.setVisibility(View.GONE);
        }
        banner.update(mediaUrls);

        taskIdText.setText(String.valueOf(task.getId()));
        // Shows the price bar unless the price is empty, "0" or "0.0". A value such as "0.00"
        // still passes all three checks and is shown.
        if (!TextUtils.isEmpty(task.getPrice())
                && !"0".equalsIgnoreCase(task.getPrice())
                && !"0.0".equalsIgnoreCase(task.getPrice())) {
            findViewById(R.id.ll_price_title_bar).setVisibility(View.VISIBLE);
            priceText.setText(String.format("¥ %s", NumberUtils.format(task.getPrice(), 2)));//点位租价
        } else {
            findViewById(R.id.ll_price_title_bar).setVisibility(View.GONE);
        }
        // Joins the item names with "/" and puts no separator after the last one. For example, [A,
        // B, C] gives "A/B/C" and [A] gives "A".
        List<Task.TaskModel.FixCheckItems> fixItems = task.getFixCheckItems();//修复项
        if (fixItems != null && fixItems.size() > 0) {
            fixItemsLayout.setVisibility(View.VISIBLE);
            String items = "";
            for (int i = 0; i < fixItems.size(); i++) {
                if (i == fixItems.size() - 1) {
                    items += fixItems.get(i).getName();
                } else {
                    items = items + fixItems.get(i).getName() + "/";
                }
            }
            fixItemsText.setText(items);
        } else {
            fixItemsLayout.setVisibility(View.GONE);
        }
        Task.TaskModel.ShiftedSlotInfo shiftedSlotInfo = task.getShiftedSlotInfo();
        // Each shifted slot row is only ever switched on here, never hidden. A row without text
        // keeps the visibility the layout gave it.
        if (shiftedSlotInfo != null) {
            if (!TextUtils.isEmpty(shiftedSlotInfo.getSlotNo())) {
                slotNoLayout.setVisibility(View.VISIBLE);
                slotNoText.setText(shiftedSlotInfo.getSlotNo());
            }
            if (!TextUtils.isEmpty(shiftedSlotInfo.getSlotLocation1())) {
                slotLocation1Layout.setVisibility(View.VISIBLE);
                slotLocation1Text.setText(shiftedSlotInfo.getSlotLocation1());
            }
            if (!TextUtils.isEmpty(shiftedSlotInfo.getSlotLocation2())) {
                slotLocation2Layout.setVisibility(View.VISIBLE);
                slotLocation2Text.setText(shiftedSlotInfo.getSlotLocation2());
            }
            if (!TextUtils.isEmpty(shiftedSlotInfo.getSlotLocation3())) {
                slotLocation3Layout.setVisibility(View.VISIBLE);
                slotLocation3Text.setText(shiftedSlotInfo.getSlotLocation3());
            }
            // The title and divider appear if any of the four rows ended up visible.
            if (slotNoLayout.getVisibility() == View.VISIBLE || slotLocation1Layout.getVisibility() == View.VISIBLE || slotLocation2Layout.getVisibility() == View.VISIBLE || slotLocation3Layout.getVisibility() == View.VISIBLE) {
                titleLayout.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
            }
        }
        if (TextUtils.isEmpty(task.getMediaCategory())) {
            mediaTypeLayout.setVisibility(View.GONE);
        } else {
            mediaTypeLayout.setVisibility(View.VISIBLE);
            mediaTypeText.setText(task.getMediaCategory());//媒体
        }
        pointNumberText.setText(task.getSlotNo());//点位编号

        if (!TextUtils.isEmpty(task.getLocate3())) {
            pointLocateText.setText(task.getLocate3());//点位定位
            pointLocateLayout.setVisibility(View.VISIBLE);
        } else {
            pointLocateLayout.setVisibility(View.GONE);
        }
        // Keeps only the text before the first space of take-end. For example, "X Y" shows "X",
        // and a value with no space is shown whole.
        if (TextUtils.isEmpty(task.getTakeEnd())) {
            takeDateLayout.setVisibility(View.GONE);
        } else {
            takeDateLayout.setVisibility(View.VISIBLE);
            String results[] = task.getTakeEnd().split(" ");
            takeDateText.setText(results[0]);
        }
        if (TextUtils.isEmpty(task.getTask_memo())) {
            fixRemarkLayout.setVisibility(View.GONE);
        } else {
            fixRemarkLayout.setVisibility(View.VISIBLE);
            fixRemarkText.setText(task.getTask_memo());
        }

        // The fix result row is used only on the SLOT page type. Codes 0, 1 and 2 map to the
        // repaired, not repaired and no repair needed labels, and any other code hides the row.
        if (type == TaskType.MyFix.SLOT) {
            fixResultLayout.setVisibility(View.VISIBLE);
            if (task.getFixResult() == 0) {
                fixResultText.setText("已修复");
            } else if (task.getFixResult() == 1) {
                fixResultText.setText("未修复");
            } else if (task.getFixResult() == 2) {
                fixResultText.setText("无需修复");
            } else {
                fixResultLayout.setVisibility(View.GONE);
            }
        } else {
            fixResultLayout.setVisibility(View.GONE);
        }

        // Highlights the bracketed part of the creator text, brackets included, and dials the text
        // inside the brackets on click. For example, "Name(123)" has start 4 and end 8, so
        // characters 4 to 9 are highlighted and "123" is dialled.
        final String creator = task.getCreator();
        if (!TextUtils.isEmpty(creator)) {
            creatorLayout.setVisibility(View.VISIBLE);
            final int start = creator.indexOf("(");
            final int end = creator.indexOf(")");
            creatorText.setText(start < 0 || end <= start ? creator : ColorTextUtil.highlightText(mContext, creator, start, end + 1, "#0000ff"));
            // 点击括号内的电话号码拨号
            creatorText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When there is no "(" or the ")" comes first, the text is shown plain and the
                    // click does nothing.
                    if (start < 0 || end <= start) return;
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + creator.substring(start + 1, end)));
                    startActivity(intent);
                }
            });
        } else {
            creatorLayout.setVisibility(View.GONE);
        }
        // Region name followed by TaskHelper's combined locate text, shown both in the body and in
        // the title.
        String taskLocate = String.format("%s%s", task.getRegionName(), TaskHelper.locate(task.getLocate1(), task.getLocate2(), task.getLocate3()));
        locateText.setText(taskLocate);
        locateTitleText.setText(taskLocate);
        // Needs all four coordinates to be non-zero. Otherwise only the distance icon is hidden,
        // and distanceText keeps its layout text.
        if (Location.longitude != 0 && Location.latitude != 0 && task.getLongitude() != 0 && task.getLatitude() != 0) {
            String distanceString = GeoUtil.formatDistance(Location.longitude, Location.latitude, task.getLongitude(), task.getLatitude());
            distanceText.setText(distanceString);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            distanceIcon.setVisibility(View.GONE);
        }

        // A null history leaves the timeline title visible, while an empty list hides it.
        if (task.getStatusChangeHistory() != null) {
            if (task.getStatusChangeHistory().size() > 0) {
                //主要填充数据更新界面
                historyAdapter.addData(task.getStatusChangeHistory());
            } else {
                //隐藏时间线
                processInfoTitleText.setVisibility(View.GONE);
            }
        }
        // Every button starts hidden so that the status switch below only has to turn some on.
        // Statuses not handled by the switch end up with no base buttons.
        checkContentButton.setVisibility(View.GONE);
        executionButton.setVisibility(View.GONE);
        executionOfButton.setVisibility(View.GONE);
        backHallButton.setVisibility(View.GONE);
        distributeButton.setVisibility(View.GONE);
        redistributeButton.setVisibility(View.GONE);
        auditButton.setVisibility(View.GONE);
        approveButton.setVisibility(View.GONE);
        // A type 8 page shows the review panel instead of the base buttons only for role 95 on a
        // task in status 4. Every other combination shows the base buttons.
        if (type == TaskType.MyFix.SLOT) {
            // In this case the status switch below still sets base buttons, but their row is
            // hidden, so only the review panel is seen.
            if (this.role == Role.MAINTENANCESUPERVISOR && task.getStatus() == TaskStatus.WAITING_APPROVAL) {
                baseOperationLayout.setVisibility(View.GONE);
                reviewOperationLayout.setVisibility(View.VISIBLE);
            } else {
                baseOperationLayout.setVisibility(View.VISIBLE);
                reviewOperationLayout.setVisibility(View.GONE);
            }
        } else {
            baseOperationLayout.setVisibility(View.VISIBLE);
            reviewOperationLayout.setVisibility(View.GONE);
        }
        // Reset together with the others, since no switch case makes this button visible.
        dismissalButton.setVisibility(View.GONE);
        // 根据任务状态和角色显示操作按钮
        switch (task.getStatus()) {
            // Completed tasks give both known roles content check and back. Any other role gets no
            // buttons.
            case TaskStatus.TASK_COMPLETED:
                if (this.role == Role.REPAIRMAN) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else if (this.role == Role.MAINTENANCESUPERVISOR) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                }
                break;
            // Only the supervisor role can distribute. Any other role sees an empty button row.
            case TaskStatus.WAITING_FOR_DISTRIBUTION:
                if (this.role == Role.MAINTENANCESUPERVISOR) {
                    distributeButton.setVisibility(View.VISIBLE);
                }
                break;
            case TaskStatus.ALREADY_DISTRIBUTION:
                if (this.role == Role.REPAIRMAN) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else if (this.role == Role.MAINTENANCESUPERVISOR) {
                    // For role 95 in status 2, only an "Assign" task whose servant id equals the
                    // logged-in user id gets the execution button. Everyone else sees content
                    // check and back.
                    if (task.getTaskType().equals("Assign")) {//被指派的任务
                        if (TextUtils.equals(task.getServantId(), currentUser.getUser_id())) {//被指派人是当前登录人
                            checkContentButton.setVisibility(View.VISIBLE);
                            executionButton.setVisibility(View.VISIBLE);
                        } else {
                            checkContentButton.setVisibility(View.VISIBLE);
                            backHallButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        checkContentButton.setVisibility(View.VISIBLE);
                        backHallButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                }

                break;
            // Execution is offered for every role, and it may still be disabled by the distance
            // check at the end of this method.
            case TaskStatus.TASK_EXECUTION:
                executionButton.setVisibility(View.VISIBLE);
                break;
            // Every branch here shows content check and back, whatever the page type or role.
            case TaskStatus.WAITING_APPROVAL:
                if (type == TaskType.MyFix.FIX) {
                    if (this.role == Role.REPAIRMAN) {
                        checkContentButton.setVisibility(View.VISIBLE);
                        backHallButton.setVisibility(View.VISIBLE);
                    } else if (this.role == Role.MAINTENANCESUPERVISOR) {
                        checkContentButton.setVisibility(View.VISIBLE);
                        backHallButton.setVisibility(View.VISIBLE);
                    } else {
                        checkContentButton.setVisibility(View.VISIBLE);
                        backHallButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                }
                break;
            case TaskStatus.APPROVED:
                if (this.role == Role.REPAIRMAN) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else if (this.role == Role.MAINTENANCESUPERVISOR) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else {
                    checkContentButton.setVisibility(View.VISIBLE);
                    approveButton.setVisibility(View.GONE);
                    backHallButton.setVisibility(View.VISIBLE);
                }
                break;
            // Both known roles can re-execute a dismissed task. Any other role gets content check
            // and back.
            case TaskStatus.DISMISSAL_OF_RETASK:
                if (this.role == Role.REPAIRMAN) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    executionButton.setVisibility(View.VISIBLE);
                } else if (this.role == Role.MAINTENANCESUPERVISOR) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    executionButton.setVisibility(View.VISIBLE);
                } else {
                    checkContentButton.setVisibility(View.VISIBLE);
                    dismissalButton.setVisibility(View.GONE);
                    backHallButton.setVisibility(View.VISIBLE);
                }
                break;
            // Every role gets the execution button in this status.
            case TaskStatus.WAIT_EXECUTION:
                if (this.role == Role.REPAIRMAN) {
                    executionButton.setVisibility(View.VISIBLE);
                } else if (this.role == Role.MAINTENANCESUPERVISOR) {
                    executionButton.setVisibility(View.VISIBLE);
                } else {
                    executionButton.setVisibility(View.VISIBLE);
                }
                break;
            // A supervisor gets content check and execution, a repairman gets content check and
            // back, and any other role gets nothing.
            case TaskStatus.GIVE_UP_CORRECT:
                if (role == Role.REPAIRMAN) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else if (role == Role.MAINTENANCESUPERVISOR) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    executionButton.setVisibility(View.VISIBLE);
                }
                break;
            case TaskStatus.UNFINISHED:
                if (role == Role.REPAIRMAN) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else if (role == Role.MAINTENANCESUPERVISOR) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                }
                // Back is made visible for every role in this status, including roles not covered
                // above.
                backHallButton.setVisibility(View.VISIBLE);
                break;
            case TaskStatus.GIVE_UP_TASK:
                if (role == Role.REPAIRMAN) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else if (role == Role.MAINTENANCESUPERVISOR) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                }
                break;
        }
        // A limit of 0 means no distance check. A non-zero limit disables execution when the
        // device is too far away or its position is unknown.
        if (task.getLimitedRange() != 0) {
            //这里只能是相对根据获取位置实时 判断是否能够执行单子
            if (Location.longitude != 0 && Location.latitude != 0
                    && task.getLongitude() != 0 && task.getLatitude() != 0) {
                // Compared directly with the limit, which the toast calls metres. For example, a
                // limit of 500 and a distance of 820.5 blocks execution.
                double nowDistance = GeoUtil.getDistance(Location.longitude, Location.latitude, task.getLongitude(), task.getLatitude());
                if (task.getLimitedRange() < nowDistance) {
                    // Replaces the listener set in initEvent, so it only takes effect if it runs
                    // after initEvent. The button stays visible but uses the disabled background.
                    executionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtils.showShort("距离点位位置大于" + task.getLimitedRange() + "米,不能执行任务");
                        }
                    });
                    executionButton.setTextColor(Color.WHITE);
                    executionButton.setBackgroundResource(R.drawable.bg_btn_appcolor_radius4dp_disable);
                }
            } else {
                // With no position for the device or the task, execution is refused whatever the
                // limit.
                executionButton.setOnClickListener(view -> showLocationUnavailable(view));
                executionButton.setTextColor(Color.WHITE);
                executionButton.setBackgroundResource(R.drawable.bg_btn_appcolor_radius4dp_disable);
            }
        }
    }

    private static void showLocationUnavailable(View view) {
        //距离无法获取，直接返回不可执行任务
        ToastUtils.showLong("当前不能获取定位，请确认已打开定位或调整位置重试。");
    }

    /**
     * The approve label maps to status 4. The reject label needs a non-blank reason and maps to
     * status 5, and any other text falls back to 4. For example, reject with "   " trims to empty,
     * shows a toast and sends nothing.
     */
    private void submitReview() {
        int orderStatus = 0;
        String remark = dismissReasonEdit.getText().toString().trim();
        if (auditResult.equalsIgnoreCase("通过")) {
            orderStatus = 4;
        } else if (auditResult.equalsIgnoreCase("驳回")) {
            if (TextUtils.isEmpty(remark)) {
                ToastUtils.showLong("请输入驳回原因");
                return;
            }
            orderStatus = 5;
        } else {
            orderStatus = 4;
        }
        // The trimmed remark is sent with either result. The page closes only in the callback.
        UpdateTaskHelper.getInstance().update(mContext, task.getId(), orderStatus, remark, (result) -> onReviewDone(result));
    }

    private void onReviewDone(UpdateTask result) {
        ActivityNavigator.finishActivity(mContext);
        EventBus.getDefault().post(new TaskUpdateEvent());
    }

    /**
     * 执行页面成功返回后关闭当前页面
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x000011 && resultCode == RESULT_OK) {
            ActivityNavigator.finishActivity(mContext);
        }
    }

    /**
     * Offers only the navigation apps found installed, checked by package name. When neither app
     * is installed, a toast asks the user to install one.
     */
    private void openMapApp() {
        List<String> options = new ArrayList<>();
        if (GeoUtil.isAppInstalled("com.baidu.BaiduMap")) {
            options.add("百度地图");
        }
        if (GeoUtil.isAppInstalled("com.autonavi.minimap")) {
            options.add("高德地图");
        }
        if (options.size() == 0) {
            ToastUtils.showLong("请安装百度或高德客户端");
        } else {
            OptionsDialog od = new OptionsDialog(mContext);
            // The dialog's index refers to the options list built above, so the callback maps it
            // back to a label rather than to a fixed app.
            od.setOptions(options.toArray(new String[options.size()]), (dialog, which) -> onMapAppSelected(options, dialog, which));
            if (!od.isShowing()) {
                od.show();
            }
        }
    }

    /**
     * Starts navigation from the device position, with an empty origin name, to the task position
     * labelled with locate1. Here latitude is passed before longitude, unlike the static map URL.
     */
    private void onMapAppSelected(List<String> options, OptionsDialog dialog, int which) {
        if (options.get(which).equals("百度地图")) {
            GeoUtil.openBaiduNavigation(mContext, Location.latitude + "", Location.longitude + "", "", task.getLatitude() + "", task.getLongitude() + "", task.getLocate1());
        } else if (options.get(which).equals("高德地图")) {
            GeoUtil.openAmapNavigation(mContext, Location.latitude + "", Location.longitude + "", "", task.getLatitude() + "", task.getLongitude() + "", task.getLocate1());
        }
    }
}
