/*
 * Shows one task passed in through the intent extra "taskDetails" and offers the actions the
 * current user's role allows on it. initView looks up the views and sets up the media banner,
 * initEvent wires the click handlers, and initData reads the cached user before bindTaskData fills
 * the texts, builds the paired media lists and picks which buttons and which operation panel are
 * visible from the task status and role. Actions either open other screens or call
 * UpdateTaskHelper, whose callback returns home and posts a TaskUpdateEvent on EventBus. The
 * execute button is also gated by the distance between the device's last known Location and the
 * task's coordinates.
 */
package com.callelor.torrelia.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.Observer;

import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.RealTimeInformationAdapter;
import com.callelor.torrelia.banner.BannerImageLoader;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.TaskHelper;
import com.callelor.torrelia.common.TaskStatus;
import com.callelor.torrelia.common.UpdateTaskHelper;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.entity.UpdateTask;
import com.callelor.torrelia.entity.User;
import com.callelor.torrelia.event.TaskUpdateEvent;
import com.callelor.torrelia.fragment.ContentCheckFragment;
import com.callelor.torrelia.widget.OptionsDialog;
import com.callelor.torrelia.widget.TaskDistributionDialog2;
import com.callelor.torrelia.widget.TaskReviewDialog;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * The activity is its own click listener: initEvent registers it on every button and on the map
 * thumbnail, and onClick dispatches on the view id.
 */
public class MyTaskDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the intent in initView; when it is null, initData finishes the activity before any
     * method that dereferences it can run from a click.
     */
    private Task.TaskModel task;
    private Banner banner;
    private TextView taskIdText;
    private TextView locateTitleText;
    private TextView priceText;
    private TextView campaignNameText;
    private TextView advertiserNameText;
    private TextView brandNameText;
    private TextView mediaTypeText;
    private TextView pointNumberText;
    private LinearLayout pointLocateLayout;
    private TextView pointLocateText;
    private TextView startEndDateText;
    private TextView takeDateText;
    private TextView locateText;
    private TextView distanceText;
    private ImageView locationImage;
    private TextView processTitleText;
    /**
     * Lists the task's status change history, and a tap on an entry can open the content check
     * screen; its RecyclerView cannot scroll on its own.
     */
    private RealTimeInformationAdapter realTimeAdapter;
    private Button checkContentButton;
    private Button giveUpButton;
    private Button executionButton;
    private Button executionProgressButton;
    private Button backHallButton;
    private Button distributeButton;
    private Button redistributeButton;
    private Button auditButton;
    private Button approveButton ;
    private Button dismissalButton ;
    private LinearLayout baseOperationLayout;
    private RelativeLayout reviewOperationLayout;
    private Button reviewCheckContentButton;
    private Button reviewBackButton;
    private EditText dismissReasonInput;
    private CheckBox approvedCheckBox;
    private CheckBox notThroughCheckBox;
    private Button reviewConfirmButton;
    /**
     * Loaded from UserCache in initData; its user id is compared with the task's servant id to
     * decide who may execute an assigned task.
     */
    private User currentUser;
    /**
     * Copied from currentUser once in initData, so a role change made elsewhere is not seen until
     * the screen is opened again.
     */
    private int role;
    /**
     * Visible only while a ContentCheckFragment is attached to it; the review check and back
     * buttons use this visibility as the open or closed flag for that inline panel.
     */
    private FrameLayout contentCheckContainer;
    private LinearLayout titleLayout;
    private LinearLayout slotNoLayout;
    private TextView slotNoText;
    private LinearLayout slotLocation1Layout;
    private TextView slotLocation1Text;
    private LinearLayout slotLocation2Layout;
    private TextView slotLocation2Text;
    private LinearLayout slotLocation3Layout;
    private TextView slotLocation3Text;
    private View divider;
    /**
     * Parallel to mediaUrls: entry i describes the banner page whose url is mediaUrls.get(i), and
     * the video player gets this list with the tapped position.
     */
    ArrayList<Task.TaskModel.PdtSplImages.TimeInfo> timeInfos;
    /**
     * Urls shown by the banner, one per page, rebuilt in bindTaskData; onPageSelected indexes it
     * by page position.
     */
    private ArrayList<String> mediaUrls ;
    /**
     * Overlay shown only while the selected banner page's url ends in a video extension.
     */
    private ImageView playIcon;
    private TextView taskTypeText;
    private LinearLayout taskTypeLayout;

    @Override
    public int getLayoutId() {
        return R.layout.activity_my_task_details;
    }

    /**
     * Looks up all views and configures the banner and the history list; it does not bind task
     * data, which waits for initData.
     */
    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // May be null when the extra is missing; initData checks this and closes the screen.
        task = (Task.TaskModel) getIntent().getSerializableExtra("taskDetails");

        initBanner();
        playIcon = contentView.findViewById(R.id.iv_play);
        taskIdText = contentView.findViewById(R.id.tv_task_id);
        locateTitleText = contentView.findViewById(R.id.tv_locate_title);
        priceText = contentView.findViewById(R.id.tv_price);
        campaignNameText = contentView.findViewById(R.id.tv_campaign_name);
        advertiserNameText = contentView.findViewById(R.id.tv_advertiser_name);
        brandNameText = contentView.findViewById(R.id.tv_brand_name);
        mediaTypeText = contentView.findViewById(R.id.tv_media_type);
        pointNumberText = contentView.findViewById(R.id.tv_point_number);
        pointLocateLayout = contentView.findViewById(R.id.ll_point_locate);
        pointLocateText = contentView.findViewById(R.id.tv_point_locate);
        startEndDateText = contentView.findViewById(R.id.tv_start_end_date);
        takeDateText = contentView.findViewById(R.id.tv_take_date);
        locateText = contentView.findViewById(R.id.tv_locate);
        distanceText = contentView.findViewById(R.id.tv_distance);
        locationImage = contentView.findViewById(R.id.iv_location);
        processTitleText = contentView.findViewById(R.id.tv_process_information_title);
        RecyclerView recyclerView = contentView.findViewById(R.id.recycler_view);
        // Scrolling is turned off because the list sits inside the page's own scrolling layout and
        // should scroll with it.
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(mContext);
        layoutManager.setScrollEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        realTimeAdapter = new RealTimeInformationAdapter();
        recyclerView.setAdapter(realTimeAdapter);
        checkContentButton = contentView.findViewById(R.id.btn_check_content);
        giveUpButton = contentView.findViewById(R.id.btn_task_give_up);
        executionButton = contentView.findViewById(R.id.btn_task_execution);
        executionProgressButton = contentView.findViewById(R.id.btn_the_execution_of);
        backHallButton = contentView.findViewById(R.id.btn_back_hall);
        distributeButton = contentView.findViewById(R.id.btn_distribute_task);
        redistributeButton = contentView.findViewById(R.id.btn_again_distribute_task);
        auditButton = contentView.findViewById(R.id.btn_task_audit);
        approveButton = contentView.findViewById(R.id.btn_task_approve);
        dismissalButton = contentView.findViewById(R.id.btn_task_dismissal);
        baseOperationLayout = contentView.findViewById(R.id.ll_base_operation);
        reviewOperationLayout = contentView.findViewById(R.id.rl_task_review_operation);
        reviewCheckContentButton = contentView.findViewById(R.id.btn_task_review_check_content);
        reviewBackButton = contentView.findViewById(R.id.btn_task_review_back);
        dismissReasonInput = contentView.findViewById(R.id.et_task_review_dismiss_reason);
        approvedCheckBox = contentView.findViewById(R.id.cb_task_review_approved);
        notThroughCheckBox = contentView.findViewById(R.id.cb_task_review_audit_not_through);
        reviewConfirmButton = contentView.findViewById(R.id.btn_task_review_confirm);
        contentCheckContainer = contentView.findViewById(R.id.fl_content_check_container);
        titleLayout = contentView.findViewById(R.id.ll_title);
        slotNoLayout = contentView.findViewById(R.id.ll_slot_no);
        slotNoText = contentView.findViewById(R.id.tv_slot_no);
        slotLocation1Layout = contentView.findViewById(R.id.ll_slot_location1);
        slotLocation1Text = contentView.findViewById(R.id.tv_slot_location1);
        slotLocation2Layout = contentView.findViewById(R.id.ll_slot_location2);
        slotLocation2Text = contentView.findViewById(R.id.tv_slot_location2);
        slotLocation3Layout = contentView.findViewById(R.id.ll_slot_location3);
        slotLocation3Text = contentView.findViewById(R.id.tv_slot_location3);
        divider = contentView.findViewById(R.id.v_line);
        taskTypeText = contentView.findViewById(R.id.tv_task_type);
        taskTypeLayout = contentView.findViewById(R.id.llTaskType);
        // Reveals the price bar early for assigned tasks; bindTaskData later shows or hides the
        // same bar by price, so when it runs after this its decision is the one that stays.
        if(task != null && task.getTaskType().equals("Assign")){
            findViewById(R.id.ll_price_title_bar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets style, loader, animation, a 3000 ms autoplay delay and indicator gravity, and hooks
     * page selection to toggle the play icon; the banner has no pages until bindTaskData calls
     * update.
     */
    private void initBanner() {
        banner = findViewById(R.id.banner);
        banner.setBannerStyle(1);
        banner.setImageLoader(new BannerImageLoader());
        banner.setBannerAnimation(Transformer.Default);
        banner.isAutoPlay(true);
        banner.setDelayTime(3000);
        banner.setIndicatorGravity(7);
        // A tap on a banner page passes that page's position to startPlayer.
        banner.setOnBannerListener(this::startPlayer);
        banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // mediaUrls and the banner pages are built from the same list, so the selected
                // position is a valid index once bindTaskData has run.
                String mediaUrl = mediaUrls.get(position);
                // Only exact lowercase or uppercase endings match: "a.mp4" and "a.MOV" show the
                // icon, while a url ending in ".jpg" or an empty url hides it.
                if (!TextUtils.isEmpty(mediaUrl)
                        && (mediaUrl.endsWith(".mp4") || mediaUrl.endsWith(".avi") || mediaUrl.endsWith("" +
                        ".wmv") || mediaUrl.endsWith(".mov") || mediaUrl.endsWith(".MP4") || mediaUrl.endsWith("" +
                        ".AVI") || mediaUrl.endsWith(".WMV") || mediaUrl.endsWith(".MOV"))) {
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
     * Chooses the viewer for the tapped page: when the task has sample images, the video player
     * gets timeInfos; otherwise the image viewer gets mediaUrls.
     */
    private void startPlayer(int position) {
        // Without sample images the banner shows only the logo, a plain picture: the image pager.
        if (task.getPdtSampleImages() == null || task.getPdtSampleImages().isEmpty()) {
            PlayerImageActivity.startActivity(mContext, mediaUrls, position);
        } else if(mediaUrls.size() > 0) {
            PlayerADActivity.startActivity(mContext, timeInfos, position);
        }
    }

    /**
     * Registers the activity for all buttons, the two review checkboxes and the history list;
     * bindTaskData may later replace the execute button's listener.
     */
    @Override
    public void initEvent() {
        locationImage.setOnClickListener(this);
        checkContentButton.setOnClickListener(this);
        giveUpButton.setOnClickListener(this);
        executionButton.setOnClickListener(this);
        executionProgressButton.setOnClickListener(this);
        backHallButton.setOnClickListener(this);
        distributeButton.setOnClickListener(this);
        redistributeButton.setOnClickListener(this);
        auditButton.setOnClickListener(this);
        approveButton.setOnClickListener(this);
        dismissalButton.setOnClickListener(this);
        reviewCheckContentButton.setOnClickListener(this);
        reviewBackButton.setOnClickListener(this);
        reviewConfirmButton.setOnClickListener(this);
        // The two checkbox handlers make the results exclusive; clearing one box calls the other
        // handler with false, which does nothing, so the toggles do not loop.
        approvedCheckBox.setOnCheckedChangeListener(this::onApprovedToggled);
        notThroughCheckBox.setOnCheckedChangeListener(this::onNotThroughToggled);
        realTimeAdapter.setOnItemClickListener(this::onStatusItemClick);
    }

    /**
     * Leaves notThroughCheckBox untouched when this box is unchecked, so both may end up
     * unchecked, which submitReview rejects.
     */
    private void onApprovedToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            //选中审批通过按钮时，取消审核不通过按钮的选中状态
            notThroughCheckBox.setChecked(false);
        }
    }

    private void onNotThroughToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            //选中审批不通过按钮时，取消审批通过按钮的选中状态
            approvedCheckBox.setChecked(false);
        }
    }

    /**
     * Opens ContentCheckActivity only for history entries whose status text contains the uploaded
     * or rejected phrase; any other entry ignores the tap.
     */
    private void onStatusItemClick(BaseQuickAdapter adapter, View view, int position) {
        Task.TaskModel.StatusChangeHistory statusChangeHistory = realTimeAdapter.getItem(position);
        if (statusChangeHistory.getStatusText().contains("已上传") || statusChangeHistory.getStatusText().contains("被驳回")) {
            Bundle bundle = new Bundle();
            // The cast assumes the list returned by getPdtSplImages is Serializable; the same cast
            // is used in onClick.
            bundle.putSerializable("pdtSplImages", (Serializable) task.getPdtSplImages());
            ActivityNavigator.startActivity(mContext, ContentCheckActivity.class, bundle);
        }
    }

    /**
     * Finishes without binding when no task arrived; otherwise the role must be set before
     * bindTaskData, because the button visibility depends on it.
     */
    @Override
    public void initData() {
        if (task == null) {
            finish();
        } else {
            currentUser = UserCache.user(mContext);
            role = currentUser.getRole();
            bindTaskData();
            loadLocationImage();
        }
    }

    /**
     * Each case handles one view id; the review check and review back cases share the
     * contentCheckContainer visibility as their toggle state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_location://查看大地图
                showMapChooser();
                break;
            case R.id.btn_check_content://审核内容
                Bundle bundle = new Bundle();
                bundle.putSerializable("pdtSplImages", (Serializable) task.getPdtSplImages());
                ActivityNavigator.startActivity(mContext, ContentCheckActivity.class, bundle);
                break;
            case R.id.btn_task_give_up://放弃
                // Nothing is sent until the user picks the positive button, which calls
                // onGiveUpConfirmed.
                new AlertDialog.Builder(mContext).setMessage("确认放弃吗？").setNegativeButton("取消", null).setPositiveButton("放弃", this::onGiveUpConfirmed).show();
                break;
            case R.id.btn_task_execution:
                Bundle bundle1 = new Bundle();
                bundle1.putSerializable("taskDetails", task);
                bundle1.putInt("slotId", task.getId());
                // Request code 17 is the one onActivityResult checks; both the whole task and its
                // id are passed to the execution screen.
                ActivityNavigator.startActivityForResult(this, ExecutionTaskActivity.class, bundle1, 17);
                break;
            case R.id.btn_back_hall://返回大厅
                ActivityNavigator.startHome(mContext);
                break;
            case R.id.btn_distribute_task://分配任务
                // Distribute and redistribute open the same dialog with the task id as a string.
                new TaskDistributionDialog2(mContext, String.valueOf(task.getId())).show();
                break;
            case R.id.btn_again_distribute_task://重新分配
                new TaskDistributionDialog2(mContext, String.valueOf(task.getId())).show();
                break;
            case R.id.btn_task_audit://审核
                new TaskReviewDialog(mContext, task.getId()).show();
                break;
            case R.id.btn_task_approve://审核通过
                // These two buttons only show a toast and send no update.
                ToastUtils.showLong("审核通过");
                break;
            case R.id.btn_task_dismissal://被驳回
                ToastUtils.showLong("被驳回");
                break;
            case R.id.btn_task_review_check_content://审核内容

                // A second tap while the panel is open does nothing, which keeps a second
                // ContentCheckFragment from being added to the container.
                if (contentCheckContainer.getVisibility() == View.VISIBLE)
                    break;

                ContentCheckFragment fragment = ContentCheckFragment.newInstance();
                Bundle args = new Bundle();
                args.putSerializable("pdtSplImages", (Serializable) task.getPdtSplImages());
                fragment.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // The container is made visible after the commit; the back button's label changes
                // to "close" so the next tap closes the panel instead of leaving.
                transaction.add(R.id.fl_content_check_container, fragment);
                transaction.commit();
                contentCheckContainer.setVisibility(View.VISIBLE);
                reviewBackButton.setText("关闭");

                break;
            case R.id.btn_task_review_back://返回
                // When the panel is open, the fragment is removed, leftover views are cleared and
                // the label is restored; when it is closed, the same button finishes the activity.
                if (contentCheckContainer.getVisibility() == View.VISIBLE) {
                    Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.fl_content_check_container);
                    if (contentFragment != null) {
                        getSupportFragmentManager().beginTransaction().remove(contentFragment).commit();
                    }
                    contentCheckContainer.removeAllViews();
                    contentCheckContainer.setVisibility(View.GONE);
                    reviewBackButton.setText("返回");
                } else
                    finish();
                break;
            case R.id.btn_task_review_confirm://审核确认
                submitReview();
                break;
        }
    }

    /**
     * Sends status code 2 with an empty reason for this task; the result is handled in
     * onGiveUpFinished.
     */
    private void onGiveUpConfirmed(DialogInterface dialog, int which) {
        UpdateTaskHelper.getInstance().update(mContext, task.getId(), 2, "",
                this::onGiveUpFinished);
    }

    /**
     * Goes back to the home screen and posts a TaskUpdateEvent so EventBus subscribers can refresh
     * their task lists.
     */
    private void onGiveUpFinished(UpdateTask updateTask) {
        ActivityNavigator.startHome(mContext);//放弃成功，回到大厅
        EventBus.getDefault().post(new TaskUpdateEvent());
    }

    /**
     * 加载定位图片
     */
    private void loadLocationImage() {
        // A zero longitude or latitude is treated as having no position, so the map thumbnail is
        // hidden and no request is made.
        double longitude = task.getLongitude();
        double latitude = task.getLatitude();
        if (longitude == 0 || latitude == 0) {
            locationImage.setVisibility(View.GONE);
            return;
        }
        // Locale.US keeps the decimal point in the %f coordinates on devices whose locale would
        // write a comma; the marker is given as longitude then latitude.
        String imageUrl = String.format(Locale.US, "http://api.map" +
                        ".baidu.com/staticimage/v2?ak=%s&mcode=%s&width=512&height=256&zoom=18&scale=2&markers=%f,%f&markerStyles=l,A,0xff0000",
                "YOUR_BAIDU_MAP_AK", "YOUR_BAIDU_MAP_MCODE", longitude, latitude);
        ((Observable) ((PostRequest) com.lzy.okgo.OkGo.<Bitmap>post(imageUrl).converter(new com.lzy.okgo.convert.BitmapConvert())).adapt(new com.lzy.okrx2.adapter.ObservableResponse()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<Bitmap>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onNext(Response<Bitmap> response) {
                        // Runs on the main thread because of observeOn, which setImageBitmap
                        // requires.
                        locationImage.setImageBitmap(response.body());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed download is only logged, and the thumbnail keeps whatever image
                        // the layout gave it.
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * 绑定任务数据
     */
    private void bindTaskData() {

        // The ad type row appears only when the task carries a non-empty ad type.
        if(!TextUtils.isEmpty(task.getAdType())) {
            taskTypeLayout.setVisibility(View.VISIBLE);
            taskTypeText.setText(task.getAdType());
        } else {
            taskTypeLayout.setVisibility(View.GONE);
        }

        // Picks the banner source: the sample images' time infos when there are any, otherwise a
        // single page built from the logo.
        List<Task.TaskModel.PdtSplImages> pdtSampleImages = task.getPdtSampleImages();

        // Both lists are recreated on each call and filled in step, so the index of a url always
        // matches the index of its time info.
        mediaUrls = new ArrayList<>();
        timeInfos = new ArrayList<>();

        if (pdtSampleImages != null && pdtSampleImages.size() > 0) {
            Iterator<Task.TaskModel.PdtSplImages> imageIterator = pdtSampleImages.iterator();

            while(imageIterator.hasNext()) {
                Task.TaskModel.PdtSplImages media = imageIterator.next();
                // Flattens every time info of every sample image into the two lists, preferring
                // the original url over the video url.
                Iterator timeInfoIterator = media.getTimeInfo().iterator();

                while(timeInfoIterator.hasNext()) {
                    Task.TaskModel.PdtSplImages.TimeInfo timeInfo = (Task.TaskModel.PdtSplImages.TimeInfo)timeInfoIterator.next();
                    // A time info with neither url is skipped. With entries [original A,
                    // video-only B, empty C], mediaUrls becomes [A, B] and timeInfos holds the
                    // first two entries.
                    if (TextUtils.isEmpty(timeInfo.getOriginalUrl())) {
                        if (!TextUtils.isEmpty(timeInfo.getVideoUrl())) {
                            mediaUrls.add(timeInfo.getVideoUrl());
                            timeInfos.add(timeInfo);
                        }
                    } else {
                        mediaUrls.add(timeInfo.getOriginalUrl());
                        timeInfos.add(timeInfo);
                    }
                }
            }
        } else {
            // Without samples a synthetic time info carrying only the logo as thumbnail keeps
            // timeInfos the same length as mediaUrls.
            mediaUrls.add(task.getLogoUrl());
            Task.TaskModel.PdtSplImages.TimeInfo timeInfo = new Task.TaskModel.PdtSplImages.TimeInfo();
            timeInfo.setThumbnailUrl(task.getLogoUrl());
            timeInfos.add(timeInfo);
        }
        // Replaces the banner pages with the urls just collected; onPageSelected then reads
        // mediaUrls by the same positions.
        banner.update(mediaUrls);
        taskIdText.setText(String.valueOf(task.getId()));
        campaignNameText.setText(task.getCampaignName());
        // An empty price or the strings "0" and "0.0" hide the price bar; a price such as "12.5"
        // shows it, formatted with NumberUtils to two places behind a yen sign.
        if (TextUtils.isEmpty(task.getPrice()) || "0".equalsIgnoreCase(task.getPrice()) || "0.0".equalsIgnoreCase(task.getPrice())) {
            findViewById(R.id.ll_price_title_bar).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_price_title_bar).setVisibility(View.VISIBLE);
            priceText.setText(String.format("¥ %s", NumberUtils.format(task.getPrice(), 2)));
        }
        advertiserNameText.setText(task.getAdvertiserName());
        brandNameText.setText(task.getBrandName());
        // Each shifted slot row is shown only when its value is non-empty; nothing here hides
        // rows, so they keep the layout's visibility otherwise.
        Task.TaskModel.ShiftedSlotInfo shiftedSlotInfo = task.getShiftedSlotInfo();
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
            // The section title and divider appear when at least one of the four rows is visible,
            // so an info object with all fields empty shows no section.
            if (slotNoLayout.getVisibility() == View.VISIBLE || slotLocation1Layout.getVisibility() == View.VISIBLE || slotLocation2Layout.getVisibility() == View.VISIBLE
                    || slotLocation3Layout.getVisibility() == View.VISIBLE) {
                titleLayout.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }
        }

        mediaTypeText.setText(task.getMediaCategory());
        pointNumberText.setText(task.getSlotNo());
        if (!TextUtils.isEmpty(task.getLocate3())) {
            pointLocateText.setText(task.getLocate3());
            pointLocateLayout.setVisibility(View.VISIBLE);
        } else {
            pointLocateLayout.setVisibility(View.GONE);
        }
        startEndDateText.setText(String.format("%s~%s", task.getStartDate(), task.getEndDate()));
        takeDateText.setText(String.format("%s~%s", task.getTakeStart(), task.getTakeEnd()));
        // The region name is prefixed to whatever TaskHelper builds from the three locate parts,
        // and the result fills both the title and the body location text.
        String locate = String.format("%s%s", task.getRegionName(), TaskHelper.locate(task.getLocate1(), task.getLocate2(), task.getLocate3()));
        locateText.setText(locate);
        locateTitleText.setText(locate);
        // The distance is shown only when both the device position and the task position are
        // non-zero, the same rule the execution gate uses below.
        if (Location.longitude != 0 && Location.latitude != 0 && task.getLongitude() != 0 && task.getLatitude() != 0) {
            String distance = GeoUtil.formatDistance(Location.longitude,
                    Location.latitude, task.getLongitude(), task.getLatitude());
            distanceText.setText(distance);
        }
        // An empty history hides the process title; a null history leaves the title as laid out
        // and adds nothing.
        if (task.getStatusChangeHistory() != null) {
            if (task.getStatusChangeHistory().size() > 0){
                realTimeAdapter.addData(task.getStatusChangeHistory());
            }else {
                processTitleText.setVisibility(View.GONE);
            }

        }
        // Every action button is hidden first so the status switch below only has to switch on the
        // ones it wants.
        checkContentButton.setVisibility(View.GONE);
        giveUpButton.setVisibility(View.GONE);
        executionButton.setVisibility(View.GONE);
        executionProgressButton.setVisibility(View.GONE);
        backHallButton.setVisibility(View.GONE);
        distributeButton.setVisibility(View.GONE);
        redistributeButton.setVisibility(View.GONE);
        auditButton.setVisibility(View.GONE);
        approveButton.setVisibility(View.GONE);
        // A reviewer looking at a task that awaits approval gets the review panel in place of the
        // normal buttons; everyone else gets the normal buttons.
        if (role == Role.REVIEW && task.getStatus() == TaskStatus.WAITING_APPROVAL) {
            baseOperationLayout.setVisibility(View.GONE);
            reviewOperationLayout.setVisibility(View.VISIBLE);
        } else {
            baseOperationLayout.setVisibility(View.VISIBLE);
            reviewOperationLayout.setVisibility(View.GONE);
        }
        dismissalButton.setVisibility(View.GONE);
        //根据任务状态和用户角色显示操作按钮
        switch (task.getStatus()) {
            case TaskStatus.TASK_COMPLETED:
                if (role == Role.MONITORING) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else if (role == Role.DISTRIBUTION) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                }
                break;
            case TaskStatus.WAITING_FOR_DISTRIBUTION:
                if (role == Role.MONITORING) {
                } else if (role == Role.DISTRIBUTION) {
                    distributeButton.setVisibility(View.VISIBLE);
                }
                break;
            case TaskStatus.ALREADY_DISTRIBUTION:
                if (role == Role.MONITORING) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else if (role == Role.DISTRIBUTION) {
                    // For an assigned task, only the distributor it is assigned to (matching
                    // servant id) may give up or execute; other distributors just view content and
                    // go back.
                    if(task.getTaskType().equals("Assign")){
                        if(TextUtils.equals(task.getServantId(), currentUser.getUser_id())){
                            giveUpButton.setVisibility(View.VISIBLE);//放弃
                            checkContentButton.setVisibility(View.VISIBLE);
                            executionButton.setVisibility(View.VISIBLE);
                        }else{
                            checkContentButton.setVisibility(View.VISIBLE);
                            backHallButton.setVisibility(View.VISIBLE);
                        }
                    }else{
                        checkContentButton.setVisibility(View.VISIBLE);
                        backHallButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                }
                break;
            // Every role gets the execute button in this status, subject to the distance gate
            // below.
            case TaskStatus.TASK_EXECUTION:
                executionButton.setVisibility(View.VISIBLE);
                break;
            case TaskStatus.WAITING_APPROVAL:
                if (role == Role.MONITORING) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else if (role == Role.DISTRIBUTION) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                }
                break;
            case TaskStatus.APPROVED:
                if (role == Role.MONITORING) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else if (role == Role.DISTRIBUTION) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else {
                    checkContentButton.setVisibility(View.VISIBLE);
                    approveButton.setVisibility(View.GONE);
                    backHallButton.setVisibility(View.VISIBLE);
                }
                break;
            case TaskStatus.DISMISSAL_OF_RETASK:
                if (role == Role.MONITORING) {
                    giveUpButton.setVisibility(View.VISIBLE);
                    checkContentButton.setVisibility(View.VISIBLE);
                    executionButton.setVisibility(View.VISIBLE);
                } else if (role == Role.DISTRIBUTION) {
                    giveUpButton.setVisibility(View.VISIBLE);//放弃
                    checkContentButton.setVisibility(View.VISIBLE);
                    executionButton.setVisibility(View.VISIBLE);
                } else {
                    checkContentButton.setVisibility(View.VISIBLE);
                    dismissalButton.setVisibility(View.GONE);
                    backHallButton.setVisibility(View.VISIBLE);
                }
                break;
            case TaskStatus.WAIT_EXECUTION:
                if (role == Role.MONITORING) {
                    giveUpButton.setVisibility(View.VISIBLE);
                    executionButton.setVisibility(View.VISIBLE);
                } else if (role == Role.DISTRIBUTION) {
                    giveUpButton.setVisibility(View.VISIBLE);
                    executionButton.setVisibility(View.VISIBLE);
                } else {
                    giveUpButton.setVisibility(View.VISIBLE);
                    executionButton.setVisibility(View.VISIBLE);
                }
                break;
            case TaskStatus.GIVE_UP_CORRECT:
                if (role == Role.MONITORING) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else if (role == Role.DISTRIBUTION) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    executionButton.setVisibility(View.VISIBLE);
                }
                break;

            case TaskStatus.UNFINISHED:
                if (role == Role.MONITORING) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else if (role == Role.DISTRIBUTION) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                }
                backHallButton.setVisibility(View.VISIBLE);
                break;
            case TaskStatus.GIVE_UP_TASK:
                if (role == Role.MONITORING) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);
                } else if (role == Role.DISTRIBUTION) {
                    checkContentButton.setVisibility(View.VISIBLE);
                    backHallButton.setVisibility(View.VISIBLE);

                }
                break;
        }

        //按钮设置
        if (task.getLimitedRange() == 0 || Location.longitude == 0 || Location.latitude == 0 || task.getLongitude() == 0 || task.getLatitude() == 0){
            //任务限制范围为0时不做控制，获取不到位置信息时提示
            if (task.getLimitedRange() != 0){
                // A View keeps one click listener, so this replaces onClick for the execute
                // button; the gate holds only if bindTaskData runs after initEvent. It is set when
                // a range limit exists but a position is missing.
                executionButton.setOnClickListener(MyTaskDetailsActivity::showLocationUnavailable);
                executionButton.setTextColor(Color.WHITE);
                executionButton.setBackgroundResource(R.drawable.bg_btn_appcolor_radius4dp_disable);
            }
        }else {
            // Reached only when a range is set and both positions are known, so the distance uses
            // real coordinates.
            double pointDistance = GeoUtil.getDistance(Location.longitude,
                    Location.latitude, task.getLongitude(), task.getLatitude());
            // With a range of 500 and a computed distance of 730.4, 500 < 730.4, so the button is
            // dimmed and a tap shows the range in a toast instead of starting execution.
            if (task.getLimitedRange() < pointDistance) {
                executionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtils.showShort("距离点位位置大于" + task.getLimitedRange() + "米,不能执行任务");
                    }
                });
                executionButton.setTextColor(Color.WHITE);
                executionButton.setBackgroundResource(R.drawable.bg_btn_appcolor_radius4dp_disable);
            }
        }




    }

    /**
     * Static because it uses no activity state; it is used as a method reference for the execute
     * button.
     */
    private static void showLocationUnavailable(View v) {
        ToastUtils.showLong("当前不能获取定位，请确认已打开定位或调整位置重试。");
    }

    /**
     * Builds the review result from the two exclusive checkboxes and the trimmed reason, then
     * sends it through UpdateTaskHelper.
     */
    private void submitReview() {
        String dismissReason = dismissReasonInput.getText().toString().trim();
        int newStatus;
        // Approval is checked first and sends status 4 with whatever reason was typed, even an
        // empty one.
        if (approvedCheckBox.isChecked()) {
            newStatus = 4;
        } else if (notThroughCheckBox.isChecked()) {
            // A rejection needs a reason: an input of only spaces trims to empty and stops with a
            // toast before any request.
            if (TextUtils.isEmpty(dismissReason)) {
                ToastUtils.showLong("请输入驳回原因");
                return;
            }
            newStatus = 5;
        } else {
            ToastUtils.showLong("请选勾选审核结果");
            return;
        }

        // Nothing is sent when neither box is checked, because both early returns come before this
        // call.
        UpdateTaskHelper.getInstance().update(mContext, task.getId(), newStatus, dismissReason, this::onReviewSubmitted);
    }

    /**
     * Same follow-up as giving up: return home and notify EventBus subscribers.
     */
    private void onReviewSubmitted(UpdateTask updateTask) {
        ActivityNavigator.startHome(mContext);
        EventBus.getDefault().post(new TaskUpdateEvent());
    }

    /**
     * Only the execution screen's request code 17 is handled; a RESULT_OK from it returns home,
     * and any other result leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                ActivityNavigator.startHome(mContext);
            }
        }
    }

    /**
     * Offers only navigation apps that GeoUtil finds installed by package name; with none it shows
     * a toast instead of the dialog.
     */
    private void showMapChooser() {
        List<String> mapApps = new ArrayList<>();
        if (GeoUtil.isAppInstalled("com.baidu.BaiduMap")) {
            mapApps.add("百度地图");
        }
        if (GeoUtil.isAppInstalled("com.autonavi.minimap")) {
            mapApps.add("高德地图");
        }
        if (mapApps.size() == 0) {
            ToastUtils.showLong("请安装百度或高德客户端");
        } else {
            OptionsDialog mapDialog = new OptionsDialog(mContext);
            // The lambda keeps mapApps so the chosen index can be turned back into its label.
            mapDialog.setOptions(mapApps.toArray(new String[mapApps.size()]), (dialog, which) -> onMapChosen(mapApps, dialog, which));
            // The dialog is freshly created, so this check passes and it is always shown.
            if (!mapDialog.isShowing())
                mapDialog.show();
        }
    }

    /**
     * Matches the chosen label against the same literals added in showMapChooser, so a label
     * changed in one place and not the other opens nothing.
     */
    private void onMapChosen(List<String> mapApps, OptionsDialog dialog, int which) {
        String mapApp = mapApps.get(which);
        if (mapApp.equals("百度地图")) {
            // Starts navigation from the device's last known position to the task's coordinates,
            // with coordinates passed as strings and locate1 as the destination name.
            GeoUtil.openBaiduNavigation(mContext, "" + Location.latitude, "" + Location.longitude, "", "" + task.getLatitude(), "" + task.getLongitude(), task.getLocate1());
        } else if (mapApp.equals("高德地图")) {
            GeoUtil.openAmapNavigation(mContext, "" + Location.latitude, "" + Location.longitude, "", "" + task.getLatitude(), "" + task.getLongitude(), task.getLocate1());
        }
    }
}
