package com.callelor.torrelia.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.callelor.torrelia.PrefsHelper;
import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.GridImageAdapter;
import com.callelor.torrelia.adapter.TaskSamplePicAdapter;
import com.callelor.torrelia.common.Configs;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.TaskHelper;
import com.callelor.torrelia.common.UpdateTaskHelper;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.CheckItemValues;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.ErrorRecord;
import com.callelor.torrelia.entity.LatLng;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.ShootRules;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.entity.Task.TaskModel.PdtSplImages.TimeInfo;
import com.callelor.torrelia.entity.TaskItemValues;
import com.callelor.torrelia.entity.TaskSaveAblum;
import com.callelor.torrelia.entity.TaskUploadQueue;
import com.callelor.torrelia.entity.UpdateTask;
import com.callelor.torrelia.event.AudioDoneEvent;
import com.callelor.torrelia.event.TaskNotifyEvent;
import com.callelor.torrelia.event.TaskUpdateEvent;
import com.callelor.torrelia.fragment.AudioDialogFragment;
import com.callelor.torrelia.popup.ErrorPopup;
import com.callelor.torrelia.service.LocationCallback;
import com.callelor.torrelia.service.LocationHelper;
import com.callelor.torrelia.util.ConfigPrefs;
import com.callelor.torrelia.util.DeviceUtils;
import com.callelor.torrelia.util.FileUtils;
import com.callelor.torrelia.util.Md5Utils;
import com.callelor.torrelia.util.NetworkInfoUtils;
import com.callelor.torrelia.util.NetworkUtil;
import com.callelor.torrelia.util.cache.CacheSizeHelper;
import com.callelor.torrelia.widget.OptionsDialog;
import com.callelor.torrelia.widget.TitleBar;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.DateUtils2;
import com.alvolio.android.open.tool.GeoUtil;
import com.alvolio.android.open.tool.JsonUtils;
import com.alvolio.android.open.tool.ToastUtils;
import com.alvolio.android.open.widget.CustomGridLayoutManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Executes a monitoring task (extras "taskDetails" and "slotId"): photos, videos and audio are
 * captured at a location fix, one grid per shoot rule or one general grid; "保存草稿" stores the
 * draft in the local upload queue (TaskUploadQueue with its media, check items and task items,
 * the rows TaskFragment's bulk upload reads), "立即上传" posts it to uploadTaskUrl and then
 * reports state 3. Drafts of statuses 7, 6 and 3 are restored on open.
 */
public class ExecutionTaskActivity extends BaseActivity implements View.OnClickListener {

    /** Every capture comes back under this request code; currentKey tells the rules apart. */
    private static final int REQUEST_CAPTURE = 188;

    private TextView slotNoText;
    private TextView locationText;
    private TextView adTypeText;
    private TextView takeDateText;
    private TextView cameraFileNumberText;
    private LinearLayout rulesLayout;
    private RecyclerView listView;
    private TaskSamplePicAdapter sampleAdapter;
    private CheckBox shiftCheck;
    private EditText shiftedSlotNoEdit;
    private EditText shiftedLocation1Edit;
    private EditText shiftedLocation2Edit;
    private EditText shiftedLocation3Edit;
    private EditText memoEdit;

    /** Capture times, media times and error-report times all use this pattern. */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Task.TaskModel taskModel;
    private List<ShootRules> shootRules;
    /** Media of the general grid, used when the task has no shoot rules. */
    private ArrayList<MediaInfo> mediaList = new ArrayList<>();
    /** Media per shoot rule, keyed by the rule's index as a string ("0", "1", ...). */
    private HashMap<String, List<MediaInfo>> mediaListByRule = new HashMap<>();
    private HashMap<String, GridImageAdapter> adapterByRule = new HashMap<>();
    private GridImageAdapter imageAdapter;
    /** Every capture of this visit, kept or not, so unused files can be deleted. */
    private List<MediaInfo> allMediaList = new ArrayList<>();
    /** The stored draft this screen was opened with, if any. */
    private TaskUploadQueue uploadQueue;
    /** Rule index of the capture in progress; null for the general grid. */
    private String currentKey;
    private long captureTime;
    private int imgQualityRes = 0;
    private int vdoQualityRes = 0;

    private LocationHelper locationService;
    private LocationCallback locationCallback;
    private String wx;
    private String tel;
    private long total_size;

    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (locationCallback != null) {
                if (location != null && (location.getLocType() == BDLocation.TypeGpsLocation
                        || location.getLocType() == BDLocation.TypeCacheLocation
                        || location.getLocType() == BDLocation.TypeOffLineLocation
                        || location.getLocType() == BDLocation.TypeNetWorkLocation)) {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    latLng.setBdLocation(location);
                    locationCallback.onLocation(latLng);
                } else {
                    locationCallback.onLocationFailed();
                }
            }
            locationService.stop();
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_execution_task;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        taskModel = (Task.TaskModel) getIntent().getSerializableExtra("taskDetails");
        slotNoText = contentView.findViewById(R.id.tv_task_id);
        locationText = contentView.findViewById(R.id.tv_slot_location);
        adTypeText = contentView.findViewById(R.id.tv_task_type);
        takeDateText = contentView.findViewById(R.id.tv_take_date);
        cameraFileNumberText = contentView.findViewById(R.id.tv_camera_file_number);
        rulesLayout = contentView.findViewById(R.id.ll_task);
        listView = contentView.findViewById(R.id.rv_upload_file);
        shiftCheck = contentView.findViewById(R.id.cb_shift);
        shiftedSlotNoEdit = contentView.findViewById(R.id.et_shifted_slotno);
        shiftedLocation1Edit = contentView.findViewById(R.id.et_shifted_location1);
        shiftedLocation2Edit = contentView.findViewById(R.id.et_shifted_location2);
        shiftedLocation3Edit = contentView.findViewById(R.id.et_shifted_location3);
        memoEdit = contentView.findViewById(R.id.et_task_shoot_memo);

        TitleBar titleBar = contentView.findViewById(R.id.title_bar);
        titleBar.findViewSafe(R.id.ll_tb_left).setOnClickListener(v -> onBackPressed());

        RecyclerView sampleView = contentView.findViewById(R.id.rv_task_sample_pic);
        sampleView.setLayoutManager(gridManager());
        sampleAdapter = new TaskSamplePicAdapter();
        sampleView.setAdapter(sampleAdapter);
    }

    @Override
    public void initData() {
        if (taskModel == null) {
            finish();
            return;
        }
        if (taskModel.getStatus() == 1) {
            ToastUtils.showLong("任务状态不对：等待分配");
            finish();
            return;
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        shootRules = taskModel.getShootRules();
        readQualitySetting();
        bindTaskInfo();
        restoreDraft();
        buildGrids();

        CacheSizeHelper.getInstance().setCallback(new CacheSizeHelper.SizeCallback() {
            @Override
            public void onSizeResult(long totalSize, long cacheSize, long webviewCacheSize) {
                total_size = totalSize + cacheSize + webviewCacheSize;
            }
        }).init(this);
        wx = ConfigPrefs.getString(this, Configs.DeviceInfo.wx);
        tel = ConfigPrefs.getString(this, Configs.DeviceInfo.tel);
    }

    @Override
    public void initEvent() {
        locationService = new LocationHelper(this);
        locationService.setOption(locationService.getBasicOption());
        locationService.addListener(locationListener);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_upload_later).setOnClickListener(this);
        findViewById(R.id.btn_immediately_upload).setOnClickListener(this);
        shiftCheck.setOnCheckedChangeListener((buttonView, isChecked) ->
                findViewById(R.id.ll_shift).setVisibility(isChecked ? View.VISIBLE : View.GONE));
        sampleAdapter.setOnItemClickListener((BaseQuickAdapter.OnItemClickListener) (adapter, view, position) ->
                PlayerADActivity.startActivity(mContext, new ArrayList<TimeInfo>(sampleAdapter.getData()), position));
    }

    /**
     * The picture-quality setting (设置中心) gives the least pixel count of the longer side; it is
     * enforced only for tasks with strict quality.
     */
    private void readQualitySetting() {
        int type = PrefsHelper.getImageQuality(mContext);
        if (type == 19) {
            imgQualityRes = 1024;
            vdoQualityRes = 1280;
        } else if (type == 21) {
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
    }

    private void bindTaskInfo() {
        slotNoText.setText(taskModel.getSlotNo());
        locationText.setText(String.format("%s%s", taskModel.getRegionName() == null ? "" : taskModel.getRegionName(),
                TaskHelper.locate(taskModel.getLocate1(), taskModel.getLocate2(), taskModel.getLocate3())));
        if (!TextUtils.isEmpty(taskModel.getAdType())) {
            findViewById(R.id.ll_task_type).setVisibility(View.VISIBLE);
            adTypeText.setText(taskModel.getAdType());
        }
        if (!TextUtils.isEmpty(taskModel.getTakeStart()) || !TextUtils.isEmpty(taskModel.getTakeEnd())) {
            findViewById(R.id.ll_take_date).setVisibility(View.VISIBLE);
            takeDateText.setText(String.format("%s~%s", taskModel.getTakeStart(), taskModel.getTakeEnd()));
        }
        if (taskModel.getShootCount() != 0) {
            cameraFileNumberText.setVisibility(View.VISIBLE);
            cameraFileNumberText.setText("影像文件数量:限定" + taskModel.getShootCount() + "个");
        }
        if (taskModel.getPdtSampleImages() != null && taskModel.getPdtSampleImages().size() > 0) {
            findViewById(R.id.ll_sample).setVisibility(View.VISIBLE);
            for (Task.TaskModel.PdtSplImages images : taskModel.getPdtSampleImages()) {
                sampleAdapter.addData(images.getTimeInfo());
            }
        }
        // A slot change reported earlier (补位) is shown again for a re-shoot.
        Task.TaskModel.ShiftedSlotInfo shifted = taskModel.getShiftedSlotInfo();
        if (shifted != null && !TextUtils.isEmpty(shifted.getSlotNo())) {
            shiftCheck.setChecked(true);
            findViewById(R.id.ll_shift).setVisibility(View.VISIBLE);
            shiftedSlotNoEdit.setText(shifted.getSlotNo());
            shiftedLocation1Edit.setText(shifted.getSlotLocation1());
            shiftedLocation2Edit.setText(shifted.getSlotLocation2());
            shiftedLocation3Edit.setText(shifted.getSlotLocation3());
        }
    }

    /** A three-column grid that leaves the scrolling to the page. */
    private CustomGridLayoutManager gridManager() {
        CustomGridLayoutManager manager = new CustomGridLayoutManager(mContext, 3);
        manager.setScrollEnabled(false);
        return manager;
    }

    private boolean hasRules() {
        return shootRules != null && shootRules.size() > 0;
    }

    /**
     * Loads this account's unsent draft of the slot (statuses 7, 6 and 3 only). Media whose file
     * no longer matches the MD5 taken at capture are dropped and their files deleted.
     */
    private void restoreDraft() {
        if (hasRules()) {
            for (int i = 0; i < shootRules.size(); i++) {
                mediaListByRule.put(String.valueOf(i), new ArrayList<MediaInfo>());
            }
        }
        int status = taskModel.getStatus();
        if (status != 7 && status != 6 && status != 3) {
            return;
        }
        List<TaskUploadQueue> queues = LitePal.where("slotId = ? and status = 0 and account = ?",
                String.valueOf(taskModel.getId()), UserCache.user(this).getAccount()).find(TaskUploadQueue.class);
        if (queues == null || queues.size() == 0) {
            return;
        }
        uploadQueue = queues.get(0);
        String queueId = String.valueOf(uploadQueue.getId());
        uploadQueue.setCheckItemValues(LitePal.where("taskuploadqueue_id = ?", queueId).find(CheckItemValues.class));
        uploadQueue.setTaskItemValues(LitePal.where("taskuploadqueue_id = ?", queueId).find(TaskItemValues.class));
        List<MediaInfo> kept = new ArrayList<>();
        if (hasRules()) {
            for (int i = 0; i < shootRules.size(); i++) {
                List<MediaInfo> media = LitePal.where("taskuploadqueue_id = ? and shootrulestypes = ?",
                        queueId, String.valueOf(i)).find(MediaInfo.class);
                keepUnchanged(media, mediaListByRule.get(String.valueOf(i)), kept);
            }
        } else {
            List<MediaInfo> media = LitePal.where("taskuploadqueue_id = ?", queueId).find(MediaInfo.class);
            keepUnchanged(media, mediaList, kept);
        }
        uploadQueue.setMedia(kept);
        allMediaList.addAll(kept);
        memoEdit.setText(uploadQueue.getShoot_memo());
        if (uploadQueue.getShift_flag() == 1) {
            shiftCheck.setChecked(true);
            findViewById(R.id.ll_shift).setVisibility(View.VISIBLE);
            shiftedSlotNoEdit.setText(uploadQueue.getShifted_slotno());
            shiftedLocation1Edit.setText(uploadQueue.getShifted_location1());
            shiftedLocation2Edit.setText(uploadQueue.getShifted_location2());
            shiftedLocation3Edit.setText(uploadQueue.getShifted_location3());
        }
    }

    private static void keepUnchanged(List<MediaInfo> media, List<MediaInfo> target, List<MediaInfo> kept) {
        for (MediaInfo info : media) {
            if (info.getFileMd5() != null && info.getFileMd5().equals(FileUtils.getFileMd5(info.getPath()))) {
                target.add(info);
                kept.add(info);
            } else {
                deleteFiles(info);
            }
        }
    }

    /** One grid per shoot rule, stacked in rule order, or the single general grid. */
    private void buildGrids() {
        if (hasRules()) {
            listView.setVisibility(View.GONE);
            for (int i = 0; i < shootRules.size(); i++) {
                final String key = String.valueOf(i);
                final ShootRules rule = shootRules.get(i);
                RecyclerView ruleView = new RecyclerView(this);
                ruleView.setNestedScrollingEnabled(false);
                ruleView.setLayoutManager(gridManager());
                GridImageAdapter adapter = new GridImageAdapter(mContext, new GridImageAdapter.AddPicListener(rule) {
                    @Override
                    public void onAddClick() {
                        if (mediaListByRule.get(key).size() >= rule.getCount()) {
                            showToast("该类型拍摄已达到要求的数量");
                            return;
                        }
                        locateThenCapture(key, rule);
                    }
                }, rule);
                adapter.setMaxSelectNum(rule.getCount());
                adapter.setItemClickListener(new GridImageAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int position, View v) {
                        PlayerUploadActivity.startActivity(mContext, new ArrayList<MediaInfo>(mediaListByRule.get(key)), position);
                    }
                });
                adapter.setList(mediaListByRule.get(key));
                ruleView.setAdapter(adapter);
                rulesLayout.addView(ruleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                adapterByRule.put(key, adapter);
            }
        } else {
            listView.setLayoutManager(gridManager());
            imageAdapter = new GridImageAdapter(mContext, new GridImageAdapter.AddPicListener() {
                @Override
                public void onAddClick() {
                    locateThenCapture(null, null);
                }
            });
            if (taskModel.getShootCount() != 0) {
                imageAdapter.setMaxSelectNum(taskModel.getShootCount());
            }
            imageAdapter.setItemClickListener(new GridImageAdapter.ItemClickListener() {
                @Override
                public void onItemClick(int position, View v) {
                    PlayerUploadActivity.startActivity(mContext, mediaList, position);
                }
            });
            imageAdapter.setList(mediaList);
            listView.setAdapter(imageAdapter);
        }
    }

    /**
     * Takes a location fix first (a failed fix zeroes the shared position but still allows the
     * capture), then opens the capture the rule asks for, or a choice of photo, video and audio.
     */
    private void locateThenCapture(final String key, final ShootRules rule) {
        showLoading();
        locationCallback = new LocationCallback() {
            @Override
            public void onLocation(LatLng latLng) {
                dismissLoading();
                Location.latitude = latLng.getLatitude();
                Location.longitude = latLng.getLongitude();
                chooseCapture(key, rule);
            }

            @Override
            public void onLocationFailed() {
                dismissLoading();
                Location.latitude = 0;
                Location.longitude = 0;
                chooseCapture(key, rule);
            }
        };
        locationService.start();
    }

    private void chooseCapture(String key, ShootRules rule) {
        currentKey = key;
        String type = rule == null ? "" : rule.getType();
        if ("photo".equalsIgnoreCase(type) || "video".equalsIgnoreCase(type)) {
            boolean video = "video".equalsIgnoreCase(type);
            if (rule.getDirection() == 1 || rule.getDirection() == 2) {
                String message = "请" + (rule.getDirection() == 1 ? "横" : "竖") + "拍" + (video ? "视频" : "照片")
                        + ",否则无法保存上传及被驳回重拍!";
                new AlertDialog.Builder(mContext)
                        .setTitle("友情提示")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("确定", (dialog, which) -> openCapture(video ? 1 : 0))
                        .show();
            } else {
                openCapture(video ? 1 : 0);
            }
        } else if ("sound".equalsIgnoreCase(type)) {
            openCapture(2);
        } else {
            OptionsDialog dialog = new OptionsDialog(mContext);
            dialog.setOptions(new String[]{"拍照", "视频", "录音"}, (d, position) -> openCapture(position));
            dialog.show();
        }
    }

    /** 0 photo, 1 video, anything else audio. */
    private void openCapture(int kind) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
        if (kind == 0) {
            PictureSelector.create(this)
                    .openCamera(PictureMimeType.ofImage())
                    .compress(false)
                    .setOutputCameraPath(path + File.separator + ".picture")
                    .forResult(REQUEST_CAPTURE);
        } else if (kind == 1) {
            PictureSelector.create(this)
                    .openCamera(PictureMimeType.ofVideo())
                    .compress(false)
                    .recordVideoSecond(3600)
                    .setOutputCameraPath(path + File.separator + ".video")
                    .videoQuality(1)
                    .forResult(REQUEST_CAPTURE);
        } else {
            new AudioDialogFragment().show(getSupportFragmentManager(), "AudioDialogFragment");
        }
        captureTime = System.currentTimeMillis();
    }

    private ShootRules currentRule() {
        return TextUtils.isEmpty(currentKey) ? null : shootRules.get(Integer.parseInt(currentKey));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        if (resultCode == RESULT_OK) {
            for (LocalMedia media : PictureSelector.obtainMultipleResult(data)) {
                if (checkCapture(media)) {
                    MediaInfo info;
                    ShootRules rule = currentRule();
                    if (rule == null) {
                        info = MediaInfo.localMedia2MediaInfo(media, captureTime, Location.longitude, Location.latitude);
                    } else {
                        info = MediaInfo.localMedia2MediaInfo(media, captureTime, Location.longitude, Location.latitude,
                                currentKey, rule.getType(), rule.getDirection(), rule.getScene());
                    }
                    addMedia(info);
                }
            }
        } else if (resultCode != RESULT_CANCELED) {
            showSupportMessage("拍摄保存失败");
            uploadErr("shoot", "拍摄", dateFormat.format(new Date()), "", "");
        }
    }

    /**
     * Direction (1 landscape, 2 portrait, 0 any) and minimum duration of the current rule, and
     * the picture-quality setting when the task demands strict quality. A refused capture's file
     * is deleted.
     */
    private boolean checkCapture(LocalMedia media) {
        File file = new File(media.getPath());
        ShootRules rule = currentRule();
        boolean video = media.getMimeType() == PictureMimeType.ofVideo();
        int width = media.getWidth();
        int height = media.getHeight();
        int direction = 0;
        try {
            if (video) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(media.getPath());
                width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                retriever.release();
                direction = "90".equals(rotation) || "270".equals(rotation) ? 2 : 1;
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(media.getPath(), options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    width = options.outWidth;
                    height = options.outHeight;
                    direction = height > width ? 2 : 1;
                }
            }
        } catch (RuntimeException | IOException e) {
            // Unreadable metadata: the direction and quality checks are skipped.
            e.printStackTrace();
        }
        if (rule != null && rule.getDirection() != 0 && direction != 0 && rule.getDirection() != direction) {
            file.delete();
            showToast("未按" + (rule.getDirection() == 1 ? "横拍" : "竖拍") + "要求拍摄,无法保存上传");
            return false;
        }
        if (video && rule != null && media.getDuration() < rule.getDuration() * 1000L) {
            file.delete();
            showToast("拍摄时间至少" + rule.getDuration() + "秒，不符合拍摄要求，请重新拍摄！");
            return false;
        }
        int required = video ? vdoQualityRes : imgQualityRes;
        if (taskModel.getStrictQuality() == 1 && required > 0 && width > 0
                && Math.max(width, height) < required) {
            file.delete();
            showToast("当前设备拍摄质量设置低于拍摄要求，请尝试调高设备录像和拍照的分辨率或更换更高分辨率的设备继续拍摄。");
            return false;
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AudioDoneEvent audioEvent) {
        if (audioEvent == null) {
            return;
        }
        ShootRules rule = currentRule();
        if (rule != null && audioEvent.getDuration() < rule.getDuration() * 1000L) {
            new File(audioEvent.getPath()).delete();
            showToast("拍摄时间至少" + rule.getDuration() + "秒，不符合拍摄要求，请重新拍摄！");
            return;
        }
        // Keyed by the rule index like camera captures; the upload then names it type "sound".
        MediaInfo info = new MediaInfo(audioEvent.getPath(), "", "", audioEvent.getDuration(), false, false, 0, 0,
                PictureMimeType.ofAudio(), "audio/mpeg", false, 0, 0, captureTime, Location.longitude,
                Location.latitude, currentKey);
        addMedia(info);
    }

    private void addMedia(MediaInfo info) {
        info.setFileMd5(FileUtils.getFileMd5(info.getPath()));
        allMediaList.add(info);
        if (TextUtils.isEmpty(currentKey)) {
            mediaList.add(info);
            if (imageAdapter != null) {
                imageAdapter.setList(mediaList);
            }
        } else {
            mediaListByRule.get(currentKey).add(info);
            adapterByRule.get(currentKey).setList(mediaListByRule.get(currentKey));
        }
    }

    private List<MediaInfo> selectedMedia() {
        if (!hasRules()) {
            return new ArrayList<>(mediaList);
        }
        List<MediaInfo> all = new ArrayList<>();
        for (int i = 0; i < shootRules.size(); i++) {
            all.addAll(mediaListByRule.get(String.valueOf(i)));
        }
        return all;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                ActivityNavigator.finishActivity(mContext);
                break;
            case R.id.btn_upload_later:
                saveDraft();
                break;
            case R.id.btn_immediately_upload:
                if (!NetworkUtil.isNetworkAvailable(mContext)) {
                    showToast("当前无网络，请先点击“保存草稿”按钮保存已拍摄的影像，待网络正常后在\"待执行\"、“执行中”或“被驳回”任务列表中找到后重新上传。");
                    break;
                }
                showLoading();
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocation(LatLng latLng) {
                        dismissLoading();
                        Location.latitude = latLng.getLatitude();
                        Location.longitude = latLng.getLongitude();
                        uploadNow();
                    }

                    @Override
                    public void onLocationFailed() {
                        dismissLoading();
                        Location.latitude = 0;
                        Location.longitude = 0;
                        showToast("抱歉定位失败，请点击’保存草稿’按钮保存拍摄的影像文件。");
                    }
                };
                locationService.start();
                break;
            default:
                break;
        }
    }

    /**
     * Check items: 1 the slot id, 3 the capture time and 4 "lat,lng". A restored draft's time and
     * position are kept when both are valid; otherwise the current time and fix are used.
     */
    private List<CheckItemValues> buildCheckItems() {
        List<CheckItemValues> items = new ArrayList<>();
        items.add(new CheckItemValues(1, String.valueOf(taskModel.getId())));
        List<CheckItemValues> saved = new ArrayList<>();
        if (uploadQueue != null && uploadQueue.getCheckItemValues() != null) {
            for (CheckItemValues value : uploadQueue.getCheckItemValues()) {
                if (value.getItem_id() == 3 && !TextUtils.isEmpty(value.getItem_value())) {
                    saved.add(new CheckItemValues(3, value.getItem_value()));
                } else if (value.getItem_id() == 4 && isPositivePair(value.getItem_value())) {
                    saved.add(new CheckItemValues(4, value.getItem_value()));
                }
            }
        }
        if (saved.size() == 2) {
            items.addAll(saved);
        } else {
            items.add(new CheckItemValues(3, DateUtils2.getNowDateTime()));
            items.add(new CheckItemValues(4, Location.latitude + "," + Location.longitude));
        }
        return items;
    }

    private static boolean isPositivePair(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String[] parts = value.split(",");
        try {
            return parts.length == 2 && Double.parseDouble(parts[0]) > 0 && Double.parseDouble(parts[1]) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Counts 0 means no limit; otherwise each rule and the total must match exactly. */
    private boolean checkCounts(List<MediaInfo> media) {
        if (hasRules()) {
            for (int i = 0; i < shootRules.size(); i++) {
                ShootRules rule = shootRules.get(i);
                if (mediaListByRule.get(String.valueOf(i)).size() != rule.getCount()) {
                    showToast(rule.getScene() + ",拍摄的影像文件数不足");
                    return false;
                }
            }
        }
        if (taskModel.getShootCount() != 0 && taskModel.getShootCount() < media.size()) {
            showToast("拍摄影像文件总数,超过限定的数量" + taskModel.getShootCount() + "个");
            return false;
        } else if (taskModel.getShootCount() != 0 && taskModel.getShootCount() > media.size()) {
            showToast("拍摄影像文件总数,低于限定的数量" + taskModel.getShootCount() + "个");
            return false;
        }
        return true;
    }

    /** Files over the size limit (UserCache, in MB) block both the draft and the upload. */
    private boolean checkSizes(List<MediaInfo> media) {
        int limit = UserCache.getUploadSizeLimited(this);
        int over = 0;
        for (MediaInfo info : media) {
            File file = new File(info.getPath());
            if (file.isFile() && file.length() / (1024 * 1024) > limit) {
                over++;
            }
        }
        if (over > 0) {
            showToast("有" + over + "个影像文件超过" + limit + "M,请重新拍摄或更换设备拍摄");
            return false;
        }
        return true;
    }

    private TaskUploadQueue buildQueue(List<MediaInfo> media, List<CheckItemValues> checkItems) {
        TaskUploadQueue queue = new TaskUploadQueue();
        queue.setAccount(UserCache.user(this).getAccount());
        queue.setSlotId(taskModel.getId());
        queue.setCampaignId(taskModel.getCampaign());
        queue.setLongitude(taskModel.getLongitude());
        queue.setLatitude(taskModel.getLatitude());
        queue.setLimited_range(taskModel.getLimitedRange());
        queue.setStrict_quality(taskModel.getStrictQuality());
        queue.setImg_quality_res(taskModel.getImgQualityRes());
        queue.setVdo_quality_res(taskModel.getVdoQualityRes());
        queue.setTaskStatus(taskModel.getStatus());
        queue.setStatus(0);
        queue.setShoot_memo(memoEdit.getText().toString().trim());
        if (shiftCheck.isChecked()) {
            queue.setShift_flag(1);
            queue.setShifted_slotno(shiftedSlotNoEdit.getText().toString().trim());
            queue.setShifted_location1(shiftedLocation1Edit.getText().toString().trim());
            queue.setShifted_location2(shiftedLocation2Edit.getText().toString().trim());
            queue.setShifted_location3(shiftedLocation3Edit.getText().toString().trim());
        }
        queue.setMedia(media);
        queue.setCheckItemValues(checkItems);
        return queue;
    }

    /**
     * Statuses 3 and 6 are saved as they are; a status-7 task is first reported as drafted
     * (state 6) when online and then filed under 执行中 (3).
     */
    private void saveDraft() {
        List<MediaInfo> media = selectedMedia();
        if (!checkSizes(media)) {
            return;
        }
        deleteUnusedMediaFiles(media);
        final TaskUploadQueue queue = buildQueue(media, buildCheckItems());
        switch (taskModel.getStatus()) {
            case 3:
                finishSaved(queue, "影像已保存至\"执行中\"列表，稍后请继续执行并上传。");
                break;
            case 6:
                finishSaved(queue, "影像已保存至\"被驳回\"列表，稍后请继续执行并上传。");
                break;
            case 7:
                if (NetworkUtil.isNetworkAvailable(mContext)) {
                    UpdateTaskHelper.getInstance().update(mContext, taskModel.getId(), 6, "", new UpdateTaskHelper.CallBack() {
                        @Override
                        public void success(UpdateTask updateTask) {
                            queue.setTaskStatus(3);
                            EventBus.getDefault().post(new TaskUpdateEvent());
                            finishSaved(queue, "影像已保存至\"执行中\"列表，稍后请继续执行并上传。");
                        }
                    });
                } else {
                    finishSaved(queue, "无网络连接，影像已保存，联网后须在此点位继续执行上传。");
                }
                break;
            default:
                showToast("当前任务状态不能保存草稿");
                break;
        }
    }

    private void finishSaved(TaskUploadQueue queue, String message) {
        if (saveUploadQueue(queue)) {
            ToastUtils.showLong(message);
            EventBus.getDefault().post(new TaskNotifyEvent(taskModel.getId()));
            ActivityNavigator.finishWithResult(mContext, Activity.RESULT_OK);
        } else {
            showToast("保存失败");
        }
    }

    /** Replaces the draft this screen was opened with by the given one, with its child rows. */
    private boolean saveUploadQueue(TaskUploadQueue queue) {
        if (uploadQueue != null) {
            deleteQueueRows(uploadQueue.getId());
        }
        boolean saved = queue.save();
        for (CheckItemValues value : queue.getCheckItemValues()) {
            value.setTaskUploadQueue(queue);
            saved = value.save() && saved;
        }
        for (MediaInfo info : queue.getMedia()) {
            MediaInfo copy = MediaInfo.mediaInfo2MediaInfo(info);
            copy.setTaskUploadQueue(queue);
            saved = copy.save() && saved;
        }
        if (saved) {
            uploadQueue = queue;
        }
        return saved;
    }

    private static void deleteQueueRows(Long queueId) {
        if (queueId == null) {
            return;
        }
        String id = String.valueOf(queueId);
        LitePal.deleteAll(TaskUploadQueue.class, "id = ?", id);
        LitePal.deleteAll(CheckItemValues.class, "taskuploadqueue_id = ?", id);
        LitePal.deleteAll(TaskItemValues.class, "taskuploadqueue_id = ?", id);
        LitePal.deleteAll(MediaInfo.class, "taskuploadqueue_id = ?", id);
    }

    private static void deleteFiles(MediaInfo info) {
        for (String path : new String[]{info.getPath(), info.getCutPath(), info.getCompressPath()}) {
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /** Deletes the files of captures of this visit that were removed from the grids. */
    private void deleteUnusedMediaFiles(List<MediaInfo> kept) {
        for (MediaInfo info : allMediaList) {
            if (!kept.contains(info)) {
                deleteFiles(info);
            }
        }
    }

    /**
     * Checks counts, sizes and (with a limited range) the distance to the slot, then posts the
     * media as TaskFragment's bulk upload does. When the task's videos were saved to the album
     * (TaskSaveAblum), the bundled place.mp4 is sent in their place.
     */
    private void uploadNow() {
        final List<MediaInfo> media = selectedMedia();
        if (!checkCounts(media) || !checkSizes(media)) {
            return;
        }
        final List<CheckItemValues> checkItems = buildCheckItems();
        if (taskModel.getLimitedRange() != 0) {
            if (Location.longitude == 0 || Location.latitude == 0
                    || taskModel.getLongitude() == 0 || taskModel.getLatitude() == 0) {
                showToast("未能获取点位定位信息，上传失败。请确认定位服务已打开，且当前网络正常。");
                return;
            }
            if (GeoUtil.getDistance(Location.longitude, Location.latitude, taskModel.getLongitude(),
                    taskModel.getLatitude()) > taskModel.getLimitedRange()) {
                showToast("距离点位位置大于" + taskModel.getLimitedRange() + "米,不能执行任务");
                return;
            }
        }

        final TaskSaveAblum saveAblum = LitePal.where("taskId = ? and campaign = ?",
                String.valueOf(taskModel.getId()), String.valueOf(taskModel.getCampaign())).findFirst(TaskSaveAblum.class);
        File replaceFile = new File(getCacheDir() + File.separator + ".video/replace.mp4");
        boolean local = false;
        if (saveAblum != null && saveAblum.isSaveAblum()) {
            try {
                replaceFile.getParentFile().mkdirs();
                ExecutionFixActivity.writeBytesToFile(getAssets().open("place.mp4"), replaceFile);
                local = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        List<File> files = new ArrayList<>();
        JSONArray shootScene = new JSONArray();
        try {
            for (MediaInfo info : media) {
                boolean replaced = local && info.getMimeType() == PictureMimeType.ofVideo();
                File file = replaced ? replaceFile : new File(info.getPath());
                if (file.isFile() && file.length() > 0) {
                    files.add(file);
                }
                String time = dateFormat.format(new Date(info.getTime()));
                JSONObject scene = new JSONObject();
                if (!TextUtils.isEmpty(info.getShootRulesScene())) {
                    scene.put("scene", info.getShootRulesScene());
                }
                if (!TextUtils.isEmpty(info.getShootRulesRealType())) {
                    scene.put("type", info.getShootRulesRealType());
                } else if (info.getMimeType() == PictureMimeType.ofImage()) {
                    scene.put("type", "photo");
                } else if (info.getMimeType() == PictureMimeType.ofVideo()) {
                    scene.put("type", "video");
                } else {
                    scene.put("type", "sound");
                }
                scene.put("direction", info.getShootRulesDirection());
                double lng = info.getLongitude() != 0 ? info.getLongitude() : Location.longitude;
                double lat = info.getLatitude() != 0 ? info.getLatitude() : Location.latitude;
                if (lng <= 0 || lat <= 0) {
                    showToast("未能获取点位定位信息，上传失败。请确认定位服务已打开，且当前网络正常。");
                    return;
                }
                scene.put("md5", replaced ? Md5Utils.md5(time + info.getLongitude() + info.getLatitude()) : info.getFileMd5());
                scene.put("lng", lng);
                scene.put("lat", lat);
                scene.put("time", time);
                scene.put("local", local ? "1" : "0");
                shootScene.put(scene);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showToast("上传失败。");
            return;
        }

        TaskUploadQueue queue = buildQueue(media, checkItems);
        final String uploadTime = dateFormat.format(new Date());
        final boolean replacedVideos = local;
        OkGo.<AMBaseDto<List<String>>>post(Constants.uploadTaskUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("campaign_id", taskModel.getCampaign())
                .params("slot_id", taskModel.getId())
                .addFileParams("file", files)
                .params("check_item_values", JsonUtils.toJson(checkItems))
                .params("task_item_values", JsonUtils.toJson(queue.getTaskItemValues()))
                .params("brand", DeviceUtils.getManufacturer())
                .params("model", DeviceUtils.getModel())
                .params("mapid", "bd")
                .params("ver", "Android APP V4.3.9")
                .params("netop", NetworkInfoUtils.getNetworkOperator(mContext))
                .params("netinfo", NetworkInfoUtils.getNetworkType(mContext))
                .params("ip", DeviceUtils.getIpAddress(mContext))
                .params("shoot_scene", shootScene.toString())
                .params("deviceinfo", deviceInfo().toString())
                .params("shift_flag", queue.getShift_flag())
                .params("shifted_slotno", queue.getShifted_slotno())
                .params("shifted_location1", queue.getShifted_location1())
                .params("shifted_location2", queue.getShifted_location2())
                .params("shifted_location3", queue.getShifted_location3())
                .params("shoot_memo", queue.getShoot_memo())
                .execute(new NewsCallback<AMBaseDto<List<String>>>() {
                    @Override
                    public void onStart(com.lzy.okgo.request.base.Request<AMBaseDto<List<String>>, ? extends com.lzy.okgo.request.base.Request> request) {
                        super.onStart(request);
                        showLoading();
                    }

                    @Override
                    public void onSuccess(Response<AMBaseDto<List<String>>> response) {
                        if (response.body().code == 1) {
                            showToast(response.body().msg);
                            UpdateTaskHelper.getInstance().update(mContext, taskModel.getId(), 3, "", new UpdateTaskHelper.CallBack() {
                                @Override
                                public void success(UpdateTask updateTask) {
                                    if (replacedVideos) {
                                        saveAblum.delete();
                                    }
                                    if (uploadQueue != null) {
                                        deleteQueueRows(uploadQueue.getId());
                                    }
                                    for (MediaInfo info : allMediaList) {
                                        deleteFiles(info);
                                    }
                                    EventBus.getDefault().post(new TaskUpdateEvent());
                                    EventBus.getDefault().post(new TaskNotifyEvent(taskModel.getId()));
                                    ActivityNavigator.finishWithResult(mContext, Activity.RESULT_OK);
                                }
                            });
                        } else if (response.body().code == 0) {
                            showSupportMessage(response.body().msg);
                            uploadErr("upload", "立即上传", dateFormat.format(new Date()), uploadTime, response.body().msg);
                        } else {
                            ToastUtils.showShort(response.body().msg);
                        }
                    }

                    @Override
                    public void onError(Response<AMBaseDto<List<String>>> response) {
                        super.onError(response);
                        if (NetworkUtil.isNetworkAvailable(mContext)) {
                            showSupportMessage("上传失败。");
                            uploadErr("upload", "立即上传", dateFormat.format(new Date()), uploadTime, response.message());
                        } else {
                            showToast("当前无网络，请先点击“保存草稿”按钮保存已拍摄的影像，待网络正常后在\"待执行\"、“执行中”或“被驳回”任务列表中找到后重新上传。");
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismissLoading();
                    }
                });
    }

    /** A popup when a support phone is known (tapping it dials), else a toast. */
    private void showSupportMessage(String message) {
        if (!TextUtils.isEmpty(wx) && !TextUtils.isEmpty(tel)) {
            new ErrorPopup(this, message + "您可以通过电话: " + tel + " 或 微信: " + wx + " 联系客服获得及时支持。").showPopupWindow();
        } else if (!TextUtils.isEmpty(tel)) {
            new ErrorPopup(this, message + "您可以通过电话: " + tel + " 联系客服获得及时支持。").showPopupWindow();
        } else if (!TextUtils.isEmpty(wx)) {
            showToast(message + "您可以通过微信: " + wx + " 联系客服获得及时支持。");
        } else {
            showToast(message);
        }
    }

    private JSONObject deviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        try {
            String mac = Md5Utils.md5(DeviceUtils.getMacAddress(mContext));
            String imei = Md5Utils.md5(DeviceUtils.getImei(mContext));
            deviceInfo.put("MAC", mac == null ? "" : mac);
            deviceInfo.put("IMEI", imei == null ? "" : imei);
            deviceInfo.put("ANDROIDID", DeviceUtils.getAndroidId(mContext));
            deviceInfo.put("IDFA", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    /**
     * Reports a failed capture or upload to the err endpoint; when that fails or is refused, the
     * report is kept as an ErrorRecord, which MainActivity sends again at the next start.
     */
    private void uploadErr(String opType, String opContent, String excTime, String uploadTime, String response) {
        final ErrorRecord record = new ErrorRecord();
        record.setOp_type(opType);
        record.setOp_content(opContent);
        record.setExc_time(excTime);
        record.setUpload_time(uploadTime);
        record.setResponse(response);
        record.setDevice_info(deviceInfo().toString());
        record.setBrand(DeviceUtils.getManufacturer());
        record.setModel(DeviceUtils.getModel());
        record.setNetinfo(NetworkInfoUtils.getNetworkType(mContext));
        record.setNetop(NetworkInfoUtils.getNetworkOperator(mContext));
        record.setOs("Android");
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        record.setFree(statFs.getFreeBlocksLong() * statFs.getBlockSizeLong());
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        record.setMem(memoryInfo.totalMem);
        record.setMem_used(memoryInfo.totalMem - memoryInfo.availMem);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        record.setProcess_num(processes == null ? 0 : processes.size());
        record.setTotal_size(total_size);
        record.setVer("Android APP V4.3.9");

        OkGo.<AMBaseDto<Empty>>post(Constants.err)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("op_type", record.getOp_type())
                .params("op_content", record.getOp_content())
                .params("exc_time", record.getExc_time())
                .params("upload_time", record.getUpload_time())
                .params("response", record.getResponse())
                .params("device_info", record.getDevice_info())
                .params("brand", record.getBrand())
                .params("model", record.getModel())
                .params("netinfo", record.getNetinfo())
                .params("netop", record.getNetop())
                .params("os", record.getOs())
                .params("free", record.getFree())
                .params("mem", record.getMem())
                .params("mem_used", record.getMem_used())
                .params("process_num", record.getProcess_num())
                .params("total_size", record.getTotal_size())
                .params("ver", record.getVer())
                .execute(new NewsCallback<AMBaseDto<Empty>>() {
                    @Override
                    public void onSuccess(Response<AMBaseDto<Empty>> result) {
                        if (result.body().code != 1) {
                            record.save();
                        }
                    }

                    @Override
                    public void onError(Response<AMBaseDto<Empty>> result) {
                        super.onError(result);
                        record.save();
                    }
                });
    }

    /** Leaving without saving deletes the files of captures that are not in the stored draft. */
    @Override
    public void onBackPressed() {
        List<MediaInfo> stored = uploadQueue != null && uploadQueue.getMedia() != null
                ? uploadQueue.getMedia() : new ArrayList<MediaInfo>();
        for (Iterator<MediaInfo> it = allMediaList.iterator(); it.hasNext(); ) {
            MediaInfo info = it.next();
            if (!stored.contains(info)) {
                deleteFiles(info);
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationService != null) {
            locationService.removeListener(locationListener);
            locationService.stop();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
