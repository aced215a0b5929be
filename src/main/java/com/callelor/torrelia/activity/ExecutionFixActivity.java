package com.callelor.torrelia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callelor.torrelia.PrefsHelper;
import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.FixResultAdapter;
import com.callelor.torrelia.adapter.GridImageAdapter;
import com.callelor.torrelia.adapter.TaskSamplePicAdapter;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.util.ColorTextUtil;
import com.callelor.torrelia.util.FileUtils;
import com.callelor.torrelia.util.KeyboardHeightWatcher;
import com.callelor.torrelia.util.Logger;
import com.callelor.torrelia.entity.CheckItemValues;
import com.callelor.torrelia.entity.FixResultItems;
import com.callelor.torrelia.entity.LatLng;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.ShootRules;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.entity.Task.TaskModel.PdtSplImages.TimeInfo;
import com.callelor.torrelia.entity.TaskItemValues;
import com.callelor.torrelia.entity.TaskUploadQueue;
import com.callelor.torrelia.fragment.AudioDialogFragment;
import com.callelor.torrelia.service.LocationCallback;
import com.callelor.torrelia.service.LocationHelper;
import com.callelor.torrelia.widget.FullyGridLayoutManager;
import com.callelor.torrelia.widget.TitleBar;
import com.callelor.torrelia.widget.OptionsDialog;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ToastUtils;
import com.alvolio.android.open.widget.CustomGridLayoutManager;
import com.alvolio.android.open.widget.LoadingContentDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * Screen for recording the fix of a task slot. It restores any unsent local draft, captures
 * photos, videos or audio after a location attempt, and shows sample images and fix result
 * options.
 */
public class ExecutionFixActivity extends BaseActivity implements View.OnClickListener  {

    private RecyclerView listView;
    private GridImageAdapter imageAdapter;
    private TextView slotNoText;
    private EditText memoEdit;
    /** 拍摄时间 */
    private TextView takeDateText;
    private LinearLayout takeDateLayout;
    /** 修复项 */
    private TextView fixItemsText;
    private LinearLayout fixItemsLayout;
    /** 修复人 */
    private TextView fixCreatorText;
    private LinearLayout fixCreatorLayout;
    /** 修复日期 */
    private TextView fixDateText;
    private TextView locationText;
    private TextView adTypeText;
    private LinearLayout adTypeLayout;
    private TextView cameraFileNumberText;
    private LinearLayout taskLayout;

    /** 示例图片列表 **/
    private RecyclerView sampleRecyclerView;
    private TaskSamplePicAdapter sampleAdapter;
    /** 修复结果列表 **/
    private RecyclerView resultRecyclerView;
    private FixResultAdapter fixResultAdapter;

    private ConstraintLayout randomTaskInfoLayout;

    /**
     * Same pattern for both date fields; it formats in the device's default locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private boolean isRandomTask;
    /** 任务信息 */
    private Task.TaskModel taskModel;
    private ArrayList<MediaInfo> mediaList = new ArrayList<>();
    /** 弹出的拍摄选择 */
    private OptionsDialog photoChoiceDialog;
    private TaskUploadQueue uploadQueue;
    private List<MediaInfo> allMediaList = new ArrayList<>();
    /**
     * The order must match the position checks in the capture choice handlers.
     */
    private String[] mediaTypeLabels = {"拍照", "视频", "录音"};

    private int cameraPixels;
    /**
     * Both thresholds stay 0 until initData reads the quality setting.
     */
    private int imgQualityRes = 0;
    private int vdoQualityRes = 0;
    private List<ShootRules> shootRules;
    private long captureTime;
    /**
     * Keyed by shoot rule index as a string. It is filled for every rule in initData.
     */
    private HashMap<String, List<MediaInfo>> mediaListByRule = new HashMap<>();
    private HashMap<String, GridImageAdapter> adapterByRule = new HashMap<>();
    private String currentKey;
    public LoadingContentDialog loadDialogWithContent;
    private View keyboardView;
    private NestedScrollView scrollView;
    /** 位置服务提供者 */
    private LocationHelper locationService;
    private LocationCallback locationCallback;
    private String wx;
    private String tel;
    private String upload_time;
    private long total_size;


    /**
     * Reads the task from the "taskDetails" extra and builds the media, sample and result grids.
     */
    @Override
    public void initView(Bundle savedInstanceState, View mainView) {
        listView = mainView.findViewById(R.id.rv_upload_file);
        taskModel = (Task.TaskModel) getIntent().getSerializableExtra("taskDetails");
        shootRules = taskModel.getShootRules();
        // With shoot rules, media are kept per rule in mediaListByRule and this single grid is
        // hidden. imageAdapter then stays null.
        if (shootRules != null && shootRules.size() > 0) {
            listView.setVisibility(View.GONE);
        } else {
            // 布局管理器
            FullyGridLayoutManager manager = new FullyGridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false);
            listView.setLayoutManager(manager);
            // 图片适配器
            imageAdapter = new GridImageAdapter(mContext, listener);
            imageAdapter.setOnItemClickListener(new GridImageAdapter.ItemClickListener() {
                @Override
                public void onItemClick(int position, View v) {
                    PlayerUploadActivity.startActivity(mContext, mediaList, position);
                }
            });
            // A shoot count of 0 leaves the adapter's own selection limit in place.
            if (taskModel.getShootCount() != 0) imageAdapter.setMaxSelectNum(taskModel.getShootCount());
            listView.setAdapter(imageAdapter);
        }

        slotNoText = mainView.findViewById(R.id.tv_task_id);
        memoEdit = mainView.findViewById(R.id.et_task_shoot_memo);
        takeDateText = mainView.findViewById(R.id.tv_take_date);
        takeDateLayout = mainView.findViewById(R.id.ll_take_date);
        fixItemsText = mainView.findViewById(R.id.tv_fix_items);
        fixItemsLayout = mainView.findViewById(R.id.ll_fix_items);
        fixCreatorText = mainView.findViewById(R.id.tv_fix_creator);
        fixCreatorLayout = mainView.findViewById(R.id.ll_fix_creator);
        fixDateText = mainView.findViewById(R.id.tv_fix_date);
        locationText = mainView.findViewById(R.id.tv_slot_location);
        adTypeText = mainView.findViewById(R.id.tv_task_type);
        adTypeLayout = mainView.findViewById(R.id.llTaskType);
        cameraFileNumberText = mainView.findViewById(R.id.tv_camera_file_number);
        taskLayout = mainView.findViewById(R.id.ll_task);
        TitleBar titleBar = mainView.findViewById(R.id.title_bar);
        titleBar.findViewSafe(R.id.ll_tb_left).setOnClickListener(v -> onTitleBackClick(v));

        sampleRecyclerView = mainView.findViewById(R.id.rv_task_sample_pic);
        FullyGridLayoutManager sampleLayoutManager = new FullyGridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false);
        sampleRecyclerView.setLayoutManager(sampleLayoutManager);
        sampleAdapter = new TaskSamplePicAdapter();
        sampleRecyclerView.setAdapter(sampleAdapter);

        resultRecyclerView = mainView.findViewById(R.id.rv_result);
        // The result options sit in two columns, with scrolling turned off on this layout manager.
        CustomGridLayoutManager fixLayoutManager = new CustomGridLayoutManager(mContext, 2);
        fixLayoutManager.setScrollEnabled(false);
        resultRecyclerView.setLayoutManager(fixLayoutManager);
        fixResultAdapter = new FixResultAdapter();
        resultRecyclerView.setAdapter(fixResultAdapter);

        keyboardView = mainView.findViewById(R.id.view_keybord);
        scrollView = mainView.findViewById(R.id.nsv_scroll);
        randomTaskInfoLayout = mainView.findViewById(R.id.clRandomTaskTypeInfo);


    }

    private void onTitleBackClick(View v) {
        onBackPressed();
    }

    private void clearMemoFocus() {
        EditText memoEdit = this.memoEdit;
        if (memoEdit != null) {
            memoEdit.clearFocus();
        }
    }

    //拍照、选择回调
    public GridImageAdapter.AddPicListener listener = new GridImageAdapter.AddPicListener() {
        @Override
        public void onAddClick() {
            showLoading();
            // The callback is stored in a field before the location request starts, because
            // locationListener reads that field when a fix arrives.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocation(LatLng latLng) {
                    dismissLoading();
                    locationService.stop();
                    Location.latitude = latLng.getLatitude();
                    Location.longitude = latLng.getLongitude();
                    photoChoiceDialog = new OptionsDialog(mContext);
                    photoChoiceDialog.setOptions(mediaTypeLabels, (dialog, position) -> onCaptureTypeChosen(dialog, position));
                    if (!photoChoiceDialog.isShowing()) photoChoiceDialog.show();
                }

                // Launches the chosen capture after a successful location fix.
                private void onCaptureTypeChosen(OptionsDialog dialog, int position) {
                    // Captured files go under the package-named folder on external storage: photos
                    // in ".picture", videos in ".video".
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dialog.getContext().getPackageName();
                    // Positions follow mediaTypeLabels: 0 is photo, 1 is video, anything else
                    // opens the audio recorder.
                    if (position == 0) {
                        readMaxPictureSize();
                        // Capture is allowed only when the camera's value is strictly greater than
                        // the threshold. Otherwise only a toast is shown.
                        if(cameraPixels > imgQualityRes) {
                            PictureSelector.create(ExecutionFixActivity.this)
                                    .openCamera(PictureMimeType.ofImage())
                                    .compress(false)
                                    .setOutputCameraPath(path + File.separator+".picture")
                                    .forResult(188);
                            // The capture time is taken just after the camera is launched, not
                            // when the shot is taken.
                            captureTime = System.currentTimeMillis();
                        }else {
                            showToast("手机像素不够，请更换更高像素手机");
                        }
                    } else if (position == 1) {
                        readMaxPictureSize();
                        if(cameraPixels > vdoQualityRes) {
                            PictureSelector.create(ExecutionFixActivity.this)
                                    .openCamera(PictureMimeType.ofVideo())
                                    .compress(false)
                                    .recordVideoSecond(60*60)
                                    .setOutputCameraPath(path + File.separator+".video")
                                    .videoQuality(1).forResult(188);
                            captureTime = System.currentTimeMillis();
                        }else {
                            showToast("手机像素不够，请更换更高像素手机");
                        }
                    } else {
                        new AudioDialogFragment().show(getSupportFragmentManager(),"AudioDialogFragment");
                        captureTime = System.currentTimeMillis();
                    }
                }

                @Override
                public void onLocationFailed() {
                    dismissLoading();
                    locationService.stop();
                    // A failed fix zeroes the shared coordinates but still offers capture, so
                    // media can be recorded without a location.
                    Location.latitude = 0;
                    Location.longitude = 0;
                    photoChoiceDialog = new OptionsDialog(mContext);
                    photoChoiceDialog.setOptions(mediaTypeLabels, (dialog, position) -> onCaptureTypeSelected(dialog, position));
                    if (!photoChoiceDialog.isShowing()) photoChoiceDialog.show();
                }

                // Same choices as after a successful fix, reached when locating fails.
                private void onCaptureTypeSelected(OptionsDialog dialog, int position) {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dialog.getContext().getPackageName();
                    if (position == 0) {
                        readMaxPictureSize();
                        if(cameraPixels > imgQualityRes) {
                            PictureSelector.create(ExecutionFixActivity.this)
                                    .openCamera(PictureMimeType.ofImage())
                                    .compress(false)
                                    .setOutputCameraPath(path + File.separator+".picture")
                                    .forResult(188);
                            captureTime = System.currentTimeMillis();
                        }else {
                            showToast("手机像素不够，请更换更高像素手机");
                        }
                    } else if (position == 1) {
                        readMaxPictureSize();
                        if(cameraPixels > vdoQualityRes) {
                            PictureSelector.create(ExecutionFixActivity.this)
                                    .openCamera(PictureMimeType.ofVideo())
                                    .compress(false)
                                    .recordVideoSecond(60*60)
                                    .setOutputCameraPath(path + File.separator+".video")
                                    .videoQuality(1).forResult(188);
                            captureTime = System.currentTimeMillis();
                        }else {
                            showToast("手机像素不够，请更换更高像素手机");
                        }
                    } else {
                        new AudioDialogFragment().show(getSupportFragmentManager(),"AudioDialogFragment");
                        captureTime = System.currentTimeMillis();
                    }

                }
            };

            locationService.start();
        }
    };

    //定位回调
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (locationCallback != null) {
                // Only GPS, cache, offline and network fix types count as success. A null location
                // or any other type reports failure.
                if (location != null && (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeCacheLocation || location.getLocType() == BDLocation.TypeOffLineLocation ||
                        location.getLocType() == BDLocation.TypeNetWorkLocation)) {
                    Logger.debug(TAG, Thread.currentThread().getName());
                    LatLng location2 = new LatLng(location.getLatitude(), location.getLongitude());
                    location2.setAddress(location.getAddress().address);
                    location2.setBdLocation(location);
                    locationCallback.onLocation(location2);

                    // These read the shared Location values that onLocation has just set.
                    Log.d(TAG, "onReceiveLocation: "+ Location.longitude);
                    Log.d(TAG, "onReceiveLocation: "+ Location.latitude);
                    Logger.info(
                            "onReceiveLocation--->latitude:" + Location.latitude + " longitude" + Location.longitude + " address" + Location.address);

                } else {
                    locationCallback.onLocationFailed();
                }
            }
            // Updates stop after every callback, so each start() call yields one fix at most.
            locationService.stop();
        }
    };

    @Override
    public void initEvent() {
        setupKeyboardListener();
        locationService = new LocationHelper(this);
        locationService.setOption(locationService.getBasicOption());
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_upload_later).setOnClickListener(this);
        findViewById(R.id.btn_immediately_upload).setOnClickListener(this);

        sampleAdapter.a((BaseQuickAdapter.b_2) (adapter, view, position) -> onSampleItemClick(adapter, view, position));

    }

    private void onSampleItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The adapter's items are copied into a new ArrayList before being passed to the player,
        // together with the tapped position.
        List<TimeInfo> adImagesData = sampleAdapter.getData();
        ArrayList<TimeInfo> adImages = new ArrayList<>();
        for (TimeInfo adImage : adImagesData) {
            adImages.add(adImage);
        }
        PlayerADActivity.startActivity(mContext, adImages, position);
    }

    /** 软键盘弹出时用占位视图撑开布局，收起时复原 */
    private void setupKeyboardListener() {
        KeyboardHeightWatcher.attach(this, new KeyboardHeightWatcher.KeyboardListener() {
            @Override
            public void onKeyboardOpened(int keyboardHeight) {
                // The placeholder view must sit in a LinearLayout, because its params are cast to
                // LinearLayout.LayoutParams.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) keyboardView.getLayoutParams();
                params.height = keyboardHeight;
                keyboardView.setLayoutParams(params);
            }

            @Override
            public void onKeyboardClosed(int keyboardHeight) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) keyboardView.getLayoutParams();
                params.height = 0;
                keyboardView.setLayoutParams(params);
            }
        });

    }

    @Override
    public void initData() {
        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (taskModel == null) {finish();}

        // Only the "Random" task type shows the random-task info block.
        isRandomTask = taskModel.getTaskType().equals("Random") ? true : false;

        List<Task.TaskModel.FixCheckItems> fixCheckItems = taskModel.getFixCheckItems();
        if (fixCheckItems != null && fixCheckItems.size() > 0) {
            fixItemsLayout.setVisibility(View.VISIBLE);
            String content = "";
            // Names are joined with "/", and the last one has no trailing separator. For example,
            // A, B, C gives "A/B/C".
            for (int i = 0; i < fixCheckItems.size(); i++) {
                if (i == fixCheckItems.size() - 1) {
                    content += fixCheckItems.get(i).getName();
                } else {
                    content += fixCheckItems.get(i).getName() + "/";
                }
            }
            fixItemsText.setText(content);
        } else {
            fixItemsLayout.setVisibility(View.GONE);
        }

        fixDateText.setText(dateFormat.format(new Date()));

        // 括号内为联系电话，点击拨号
        String name = taskModel.getCreator();
        if (TextUtils.isEmpty(name)) {
            fixCreatorLayout.setVisibility(View.GONE);
        } else {
            fixCreatorLayout.setVisibility(View.VISIBLE);
            int positionLeft = name.indexOf("(");
            int positionRight = name.indexOf(")");
            fixCreatorText.setText(ColorTextUtil.highlightText(mContext, name, positionLeft, positionRight + 1, "#0000ff"));
            fixCreatorText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + name.substring(positionLeft + 1, positionRight)));
                    startActivity(intent);
                }
            });
        }

        fixDateText.setText(dateFormat.format(new Date()));

        // 样图列表
        if (taskModel.getPdtSampleImages() != null && taskModel.getPdtSampleImages().size() > 0) {
            for (int i = 0; i < taskModel.getPdtSampleImages().size(); i++) {
                List<TimeInfo> timeInfo = taskModel.getPdtSampleImages().get(i).getTimeInfo();
                sampleAdapter.g(timeInfo);
            }
        }

        // 按画质设置确定拍照、录像所需的最低像素
        int type = PrefsHelper.getImageQuality(mContext);
        // The stored image-quality setting sets the minimum camera pixel value for photos and
        // videos. For type 20, both need cameraPixels above 1920. Any unlisted type leaves both at
        // 0, so any positive pixel count passes.
        if (type == 19) {
            imgQualityRes = 1024;
            vdoQualityRes = 1280;
        } else if (type == 21){
            imgQualityRes = 1280;
            vdoQualityRes = 1280;
        } else if (type == 20) {
            imgQualityRes = 1920;
            vdoQualityRes = 1920;
        } else if (type == 17) {
            imgQualityRes = 800;
            vdoQualityRes = 640;
        } else {
            imgQualityRes = 0;
            vdoQualityRes = 0;
        }


        if (isRandomTask) {
            randomTaskInfoLayout.setVisibility(View.VISIBLE);
        }

        // Only statuses 7, 6 and 3 restore an unsent draft from the local database. Status 1
        // closes the screen with a toast. Any other status opens an empty form.
        if(taskModel.getStatus() == 7 || taskModel.getStatus() == 6 || taskModel.getStatus() == 3) {
            // Only the first matching row is used: the queue entry for this slot and the signed-in
            // account that still has status 0.
            List<TaskUploadQueue> list = LitePal.where("slotId = ? and status = 0 and account = ?",
                    String.valueOf(taskModel.getId()), UserCache.user(this).getAccount()).find(TaskUploadQueue.class);
            if(list != null && list.size() > 0) {
                uploadQueue = list.get(0);
                Long id = uploadQueue.getId();
                List<TaskItemValues> taskItemValuesList = LitePal.where("taskuploadqueue_id = ?", String.valueOf(id)).find(TaskItemValues.class);
                List<CheckItemValues> list3 = LitePal
                        .where("taskuploadqueue_id = ?", String.valueOf(id)).find(CheckItemValues.class);
                uploadQueue.setCheckItemValues(list3);
                uploadQueue.setTaskItemValues(taskItemValuesList);
                if (shootRules != null && shootRules.size() > 0) {
                    for (int i = 0; i < shootRules.size(); i++) {
                        // Media rows store their shoot rule as the rule's index in text form. The
                        // same string ("0", "1", ...) is the key in mediaListByRule.
                        List<MediaInfo> mediaList = LitePal.where("taskuploadqueue_id = ? and shootrulestypes = ?", String.valueOf(id), i + "").find(MediaInfo.class);
                        List<MediaInfo> oldMediaList = new ArrayList<>();
                        if(mediaList != null && mediaList.size() > 0) {
                            Iterator<MediaInfo> iterator = mediaList.iterator();
                            while(iterator.hasNext()) {
                                // Records whose file still matches the stored MD5 are kept for
                                // this rule.
                                MediaInfo mediaInfo = iterator.next();
                                // 文件MD5不一致时视为已失效，删除残留文件
                                if(mediaInfo.getFileMd5().equals(FileUtils.getFileMd5(mediaInfo.getPath()))) {
                                    oldMediaList.add(mediaInfo);
                                    continue;
                                }else {
                                    try {
                                        File file = new File(mediaInfo.getPath());
                                        if(file.exists() || file.isFile()) file.delete();
                                        File cutFile = new File(mediaInfo.getCutPath());
                                        if(cutFile.exists() || cutFile.isFile()) cutFile.delete();
                                        File comFile = new File(mediaInfo.getCompressPath());
                                        if(comFile.exists() || comFile.isFile()) comFile.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    iterator.remove();
                                }
                            }
                            // By this point the iterator has removed every row whose MD5 differed,
                            // so the list holds the same entries as oldMediaList.
                            allMediaList.addAll(mediaList);
                        }
                        // Every rule pass sets the same growing allMediaList on the queue. After
                        // the loop, the queue holds the surviving media of all rules.
                        uploadQueue.setMedia(allMediaList);
                        // Every rule index gets a list, even an empty one, so lookups by index
                        // later find an entry.
                        mediaListByRule.put(i + "", oldMediaList);
                    }
                } else {
                    List<MediaInfo> list2 = LitePal
                            .where("taskuploadqueue_id = ?", String.valueOf(id)).find(MediaInfo.class);
                    uploadQueue.setMedia(list2);
                    List<MediaInfo> mediaList = uploadQueue.getMedia();
                    if(mediaList != null) {
                        Iterator<MediaInfo> iterator = mediaList.iterator();
                        while(iterator.hasNext()) {
                            MediaInfo mediaInfo = iterator.next();
                            // Same MD5 check as in the per-rule branch. Kept records go into the
                            // single grid's list; the others have their files deleted and are
                            // dropped.
                            if(mediaInfo.getFileMd5().equals(FileUtils.getFileMd5(mediaInfo.getPath()))) {
                                this.mediaList.add(mediaInfo);
                                continue;
                            }else {
                                try {
                                    File file = new File(mediaInfo.getPath());
                                    if(file.exists() || file.isFile()) file.delete();
                                    File cutFile = new File(mediaInfo.getCutPath());
                                    if(cutFile.exists() || cutFile.isFile()) cutFile.delete();
                                    File comFile = new File(mediaInfo.getCompressPath());
                                    if(comFile.exists() || comFile.isFile()) comFile.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                iterator.remove();
                            }
                        }
                        allMediaList.addAll(mediaList);
                    }
                    // imageAdapter exists only when the task has no shoot rules.
                    if(imageAdapter != null) imageAdapter.setList(this.mediaList);
                }
            } else {
                // With no draft, each rule still gets an empty list under its index key.
                if (shootRules != null && shootRules.size() > 0) {
                    for (int i = 0; i < shootRules.size(); i++) {
                        mediaListByRule.put(i + "", new ArrayList<>());
                    }
                }
            }
        } else if (taskModel.getStatus() == 1) {
            ToastUtils.showLong("任务状态不对：等待分配");
            finish();
        }
        // Result option ids 0, 1 and 2 are compared with the draft's stored fix result to restore
        // the selection.
        FixResultItems result0 = new FixResultItems(0, "已修复", false);
        FixResultItems result1 = new FixResultItems(1, "未修复", false);
        FixResultItems result2 = new FixResultItems(2, "无需修复", false);

        fixResultAdapter.y(result0);
        fixResultAdapter.y(result1);
        fixResultAdapter.y(result2);

        // Restoring the result selection and the memo happens only when a draft was found.
        if (uploadQueue != null) {
            List<FixResultItems> data = fixResultAdapter.getData();
            for (FixResultItems item : data) {
                if (uploadQueue.getFix_result() == item.getId()) {
                    item.setSelect(true);
                }
            }
            fixResultAdapter.notifyDataSetChanged();

            memoEdit.setText(uploadQueue.getShoot_memo());
        }

        bindTaskView();
    }
}
