/*
 * Records the repair result for one task slot. It restores a saved draft for the slot, lets the
 * user capture photos, videos or audio, and then either saves a local draft in LitePal or uploads
 * everything with OkGo. initView and bindTaskView build either one free grid backed by mediaList
 * or one grid per shoot rule backed by mediaListByRule and adapterByRule. Every capture path first
 * requests a position, stores it in the static Location fields, and only then opens
 * PictureSelector or the audio dialog. Results return through onActivityResult or an EventBus
 * AudioDoneEvent, and currentKey decides which list receives them. submitFixResult collects files
 * and check items and branches into saveUploadQueue or uploadFix, while allMediaList tracks every
 * captured file so unused ones can be deleted.
 */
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
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;

import com.callelor.torrelia.PrefsHelper;
import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.FixResultAdapter;
import com.callelor.torrelia.adapter.GridImageAdapter;
import com.callelor.torrelia.adapter.TaskSamplePicAdapter;
import com.callelor.torrelia.common.ImageQuality;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.TaskStatus;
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
import com.callelor.torrelia.common.Configs;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.TaskHelper;
import com.callelor.torrelia.common.UpdateTaskHelper;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.ErrorRecord;
import com.callelor.torrelia.entity.TaskSaveAblum;
import com.callelor.torrelia.entity.UpdateTask;
import com.callelor.torrelia.event.AudioDoneEvent;
import com.callelor.torrelia.event.TaskNotifyEvent;
import com.callelor.torrelia.event.TaskUpdateEvent;
import com.callelor.torrelia.popup.ErrorPopup;
import com.callelor.torrelia.util.ConfigPrefs;
import com.callelor.torrelia.util.DeviceUtils;
import com.callelor.torrelia.util.Md5Utils;
import com.callelor.torrelia.util.NetworkInfoUtils;
import com.callelor.torrelia.util.NetworkUtil;
import com.callelor.torrelia.util.cache.CacheSizeHelper;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ToastUtils;
import com.alvolio.android.open.widget.CustomGridLayoutManager;
import com.alvolio.android.open.widget.LoadingContentDialog;
import com.luck.picture.lib.entity.LocalMedia;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;
import com.vincent.videocompressor.VideoCompress;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.DateUtils2;
import com.alvolio.android.open.tool.GeoUtil;
import com.alvolio.android.open.tool.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;
import okhttp3.internal.http2.StreamResetException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Screen for recording the fix of a task slot. It restores any unsent local draft, captures
 * photos, videos or audio after a location attempt, and shows sample images and fix result
 * options.
 * <p>
 * 任务执行照片补传页. For each shooting rule the screen shows a three-column grid of captured
 * media with an add button; every add first asks for a location fix, and only then opens the
 * capture flow for that rule. Each picked image or video is resized, then filed either under the
 * current shoot rule or in the free media list. The repair result is submitted together with the
 * shot media, either per shooting rule or as one flat list, and the check items: the screen saves
 * a local draft or uploads. ExecutionTaskActivity runs the same screen for a monitoring task through
 * hasFixResult, saveUploadQueue and uploadRequest.
 */
public class ExecutionFixActivity extends BaseActivity implements View.OnClickListener  {

    /**
     * The free media grid, used only when the task has no shoot rules. With rules, initView hides
     * it and nothing in this class shows it again; bindTaskView's else branch makes it visible
     * only in the no-rule case.
     */
    private RecyclerView listView;
    /**
     * Created only in the no-rule branch of initView, so it stays null when shoot rules exist.
     * Code outside initView therefore tests it for null before calling setList.
     */
    private GridImageAdapter imageAdapter;
    private TextView slotNoText;
    /**
     * Holds the shoot memo. Its trimmed text is stored as shoot_memo in a draft and sent with the
     * upload. submitFixResult refuses to continue when repair result 1 is selected and this field
     * is empty.
     */
    private EditText memoEdit;
    /** 拍摄时间 */
    private TextView takeDateText;
    /**
     * Hidden when the task has no takeEnd value; otherwise takeDateText shows only the part of
     * takeEnd before its first space.
     */
    private LinearLayout takeDateLayout;
    /** 修复项 */
    private TextView fixItemsText;
    /**
     * Visible only when the task carries at least one fix check item; their names are then joined
     * into fixItemsText.
     */
    private LinearLayout fixItemsLayout;
    /** 修复人 */
    private TextView fixCreatorText;
    /**
     * Hidden when the creator text is empty; otherwise the creator text is shown and may be
     * dialled on click, see initData.
     */
    private LinearLayout fixCreatorLayout;
    /** 修复日期 */
    private TextView fixDateText;
    /**
     * Shows the region name immediately followed by the text TaskHelper.locate builds from the
     * three locate fields, with no separator between them.
     */
    private TextView locationText;
    /**
     * Filled with the ad type; adTypeLayout is hidden when that value is empty.
     */
    private TextView adTypeText;
    private LinearLayout adTypeLayout;
    /**
     * Made visible only when the task's shoot count is non-zero, and then shows that count as the
     * required number of files.
     */
    private TextView cameraFileNumberText;
    /**
     * Holds one grid per shoot rule, which bindTaskView adds in rule order.
     */
    private LinearLayout taskLayout;

    /** 示例图片列表 **/
    private RecyclerView sampleRecyclerView;
    /**
     * Lists the sample images of the task; its data is copied into a new list when an item is
     * tapped.
     */
    private TaskSamplePicAdapter sampleAdapter;
    /** 修复结果列表 **/
    private RecyclerView resultRecyclerView;
    /**
     * Holds exactly three options with ids 0, 1 and 2, added in initData; submitFixResult reads
     * the selected id and sends or stores it as the repair result.
     */
    private FixResultAdapter fixResultAdapter;

    /**
     * Made visible only for random tasks; no code path hides it again.
     */
    private ConstraintLayout randomTaskInfoLayout;

    /**
     * Same pattern for both date fields; it formats in the device's default locale. The same
     * pattern, to the second, serves the timestamps passed to uploadErr and the media timestamps
     * sent as "time".
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * True when taskType equals "Random". uploadFix uses it to choose between two request branches
     * that differ in their onError handling.
     */
    private boolean isRandomTask;
    /** 任务信息 */
    protected Task.TaskModel taskModel;
    /**
     * Free media for the no-rule case. After a restore it holds only entries whose MD5 check
     * passed, followed by whatever is captured in this session.
     */
    private ArrayList<MediaInfo> mediaList = new ArrayList<>();
    /** 弹出的拍摄选择 */
    private OptionsDialog photoChoiceDialog;
    /**
     * The draft restored from LitePal in initData, or null when the slot has none. saveUploadQueue
     * deletes its rows before writing a new draft, and the upload success path deletes rows by its
     * id.
     */
    protected TaskUploadQueue uploadQueue;
    /**
     * Every capture and every restored survivor is appended here, so the list is the set of files
     * this screen may have to delete later.
     */
    private List<MediaInfo> allMediaList = new ArrayList<>();//所有拍摄的图片视频，包括未提交的,为了删除其中不使用改投放提交的文件，必须把其中全部删除
    /**
     * Labels of the free capture dialog. Position 0 opens the photo camera, 1 the video camera,
     * and any other position the audio dialog.
     */
    private String[] mediaTypeLabels = {"拍照", "视频", "录音"};

    /**
     * The largest side in pixels among the camera's supported picture sizes. readMaxPictureSize
     * refreshes it right before each capture check, and it is 0 when the camera reports no sizes.
     */
    private int cameraPixels;
    /**
     * Both thresholds stay 0 until initData reads the quality setting, so until then any positive
     * cameraPixels passes the check. On a capture result, 0 or -1 turns the check off. Any other
     * value is the least pixel count required on the longer side of an image; vdoQualityRes does
     * the same for video.
     */
    private int imgQualityRes = 0;
    private int vdoQualityRes = 0;
    /**
     * Taken from the task model. Whether it is null or empty decides, everywhere in this class,
     * between the per-rule maps and the free mediaList.
     */
    private List<ShootRules> shootRules;
    /**
     * Set in milliseconds right after a capture is launched, not when its result returns. Every
     * MediaInfo built from the next result carries this value, and uploadFix formats it as that
     * media's time.
     */
    private long captureTime;
    /**
     * 记录每个拍摄请求，保存图片的数组
     * Keyed by shoot rule index as a string ("0", "1", ...), the same keys used by adapterByRule
     * and currentKey. It is filled for every rule in initData. A list must exist under an index
     * before its add button is tapped, because the count check calls size() on it, and every index
     * from 0 to shootRules.size()-1 is read and iterated. It is read only when shootRules is
     * non-empty; otherwise mediaList is used.
     */
    private HashMap<String, List<MediaInfo>> mediaListByRule = new HashMap<>();
    /**
     * 记录 拍摄请求，imgSelectRv
     */
    private HashMap<String, GridImageAdapter> adapterByRule = new HashMap<>();
    /**
     * Holds the index of the rule whose add button started the latest capture, as a decimal
     * string like "2"; empty means the general list. Every capture path uses request code 188, so
     * this key is what tells one rule's capture from another's.
     */
    private String currentKey;
    /**
     * Progress dialog for video compression. It is created in the compress listener's onStart only
     * while the activity is not finishing, so the other callbacks test it for null.
     */
    public LoadingContentDialog loadDialogWithContent;
    /**
     * Spacer view whose height follows the soft keyboard, set in setupKeyboardListener.
     */
    private View keyboardView;
    private NestedScrollView scrollView;
    /** 位置服务提供者 */
    private LocationHelper locationService;
    /**
     * The callback waiting for the next position. Each add click, upload click or audio result
     * replaces it, and locationListener always reports to whichever callback was set last.
     */
    private LocationCallback locationCallback;
    /**
     * Read from ConfigPrefs in onCreate together with tel. When non-empty, both are appended to
     * failure messages, and which of them are present decides between a popup and a toast.
     */
    private String wx;
    private String tel;
    /**
     * Set right after uploadFix is called. Its request callbacks run later, so they see this value
     * and pass it to uploadErr when the upload fails.
     */
    private String upload_time;
    /**
     * The sum of the three sizes reported by CacheSizeHelper. It stays 0 until that callback
     * fires, and it is sent with every error report from uploadErr.
     */
    private long total_size;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // super.onCreate runs first. locationListener is attached here only if locationService
        // already exists at this point, since initEvent is where the service is created.
        super.onCreate(savedInstanceState);
        if (locationService != null) {
            locationService.addListener(locationListener);
            // 注册监听函数
            Log.d("onReceiveLocation", "开始定位");
            Logger.i("开始定位");
        }

        // The callback is registered before init, so the sizes computed by init are added into
        // total_size.
        CacheSizeHelper.getInstance().setCallback(new CacheSizeHelper.SizeCallback() {
            @Override
            public void onSizeResult(long totalSize, long cacheSize, long webviewCacheSize) {
                total_size = totalSize + cacheSize + webviewCacheSize;
            }
        }).init(this);

        //获取微信号和联系方式
        wx = ConfigPrefs.getString(this, Configs.DeviceInfo.wx);
        // Both contact values may be empty; every use below checks them with TextUtils.isEmpty
        // before adding them to a message.
        tel = ConfigPrefs.getString(this, Configs.DeviceInfo.tel);

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_execution_fix;
    }

    @Override
    public void initView(Bundle savedInstanceState, View mainView) {
        // The free grid is looked up first because the branch below either hides it or configures
        // it, depending on the shoot rules.
        listView = mainView.findViewById(R.id.rv_upload_file);
        // The task model arrives as the serializable extra "taskDetails" and drives the whole
        // screen. initData and bindTaskView both read it later.
        taskModel = (Task.TaskModel) getIntent().getSerializableExtra("taskDetails");
        shootRules = taskModel.getShootRules();
        // With shoot rules, the free grid is hidden and bindTaskView adds one grid per rule.
        // Without them, it becomes a three-column grid bound to mediaList.
        if (shootRules != null && shootRules.size() > 0) {
            listView.setVisibility(View.GONE);
        } else {
            // 布局管理器
            FullyGridLayoutManager manager = new FullyGridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false);
            listView.setLayoutManager(manager);
            // 图片适配器
            imageAdapter = new GridImageAdapter(mContext, listener);
            imageAdapter.setItemClickListener(new GridImageAdapter.ItemClickListener() {
                @Override
                public void onItemClick(int position, View v) {
                    // Opens the preview on the shared mediaList at the tapped index.
                    PlayerUploadActivity.startActivity(mContext, mediaList, position);
                }
            });
            // A shoot count of 0 means no limit here, so the adapter keeps its own default
            // maximum.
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
        // The title-bar back button goes through onBackPressed, so its cleanup of unused files
        // also runs.
        titleBar.findViewSafe(R.id.ll_tb_left).setOnClickListener(v -> onTitleBackClick(v));

        sampleRecyclerView = mainView.findViewById(R.id.rv_task_sample_pic);
        // Sample images use the same three-column layout as the media grids.
        FullyGridLayoutManager sampleLayoutManager = new FullyGridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false);
        sampleRecyclerView.setLayoutManager(sampleLayoutManager);
        sampleAdapter = new TaskSamplePicAdapter();
        sampleRecyclerView.setAdapter(sampleAdapter);

        resultRecyclerView = mainView.findViewById(R.id.rv_result);
        // Two columns with scrolling switched off, so the three result options lay out inside the
        // outer NestedScrollView instead of scrolling on their own.
        CustomGridLayoutManager fixLayoutManager = new CustomGridLayoutManager(mContext, 2);
        fixLayoutManager.setScrollEnabled(false);
        resultRecyclerView.setLayoutManager(fixLayoutManager);
        fixResultAdapter = new FixResultAdapter();
        resultRecyclerView.setAdapter(fixResultAdapter);

        keyboardView = mainView.findViewById(R.id.view_keybord);
        scrollView = mainView.findViewById(R.id.nsv_scroll);
        randomTaskInfoLayout = mainView.findViewById(R.id.clRandomTaskTypeInfo);


    }

    /**
     * Routes the title-bar click into onBackPressed, so leaving by either button runs the same
     * file cleanup.
     */
    private void onTitleBackClick(View v) {
        onBackPressed();
    }

    /**
     * Copies the field into a local and clears focus only when the view has been bound; onPause
     * calls this.
     */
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
            // Shows the loading view, installs a callback for the next position and starts the
            // location service. The capture choice appears only after that position, or its
            // failure, arrives.
            showLoading();
            // Replaces any earlier callback. locationListener calls only this one from now on,
            // until another click or event installs a new one.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocation(LatLng latLng) {
                    dismissLoading();
                    // Stops the service after the first result, so further updates cannot reopen
                    // the dialog.
                    locationService.stop();
                    // The position is kept in the static Location fields. Every MediaInfo created
                    // afterwards, and the coordinates written into check item 4, read them from
                    // there.
                    Location.latitude = latLng.getLatitude();
                    Location.longitude = latLng.getLongitude();
                    photoChoiceDialog = new OptionsDialog(mContext);
                    // The dialog position passed to onCaptureTypeChosen decides the capture kind.
                    photoChoiceDialog.setOptions(mediaTypeLabels, (dialog, position) -> onCaptureTypeChosen(dialog, position));
                    if (!photoChoiceDialog.isShowing()) photoChoiceDialog.show();
                }

                // Runs the capture chosen in the free dialog. Both camera paths first reread the
                // camera's largest side and refuse with a toast unless it strictly exceeds the
                // matching threshold. For example, with HD set, a camera whose largest side is
                // exactly 1920 is refused.
                private void onCaptureTypeChosen(OptionsDialog dialog, int position) {
                    // Output folder on external storage named after the package; photos go into
                    // its hidden .picture subfolder and videos into .video.
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dialog.getContext().getPackageName();
                    if (position == 0) {
                        readMaxPictureSize();
                        if(cameraPixels > imgQualityRes) {
                            // Opens the camera with PictureSelector's own compression off;
                            // resizing happens later in processMedia. Every capture in this class
                            // uses CHOOSE_REQUEST, so onActivityResult tells them apart only
                            // through currentKey, which stays empty on this free path.
                            PictureSelector.create(ExecutionFixActivity.this)
                                    .openCamera(PictureMimeType.ofImage())
                                    .compress(false)
                                    .setOutputCameraPath(path + File.separator+".picture")
                                    .forResult(PictureConfig.CHOOSE_REQUEST);
                            // The time is taken once the camera has been launched, and
                            // onActivityResult stamps it on the resulting media.
                            captureTime = System.currentTimeMillis();
                        }else {
                            showToast("手机像素不够，请更换更高像素手机");
                        }
                    } else if (position == 1) {
                        readMaxPictureSize();
                        if(cameraPixels > vdoQualityRes) {
                            // Video capture runs through the same size check against
                            // vdoQualityRes, with a recording limit of 60*60 = 3600 seconds.
                            PictureSelector.create(ExecutionFixActivity.this)
                                    .openCamera(PictureMimeType.ofVideo())
                                    .compress(false)
                                    .recordVideoSecond(60*60)
                                    .setOutputCameraPath(path + File.separator+".video")
                                    .videoQuality(1).forResult(PictureConfig.CHOOSE_REQUEST);
                            captureTime = System.currentTimeMillis();
                        }else {
                            showToast("手机像素不够，请更换更高像素手机");
                        }
                    } else {
                        // Audio is recorded by AudioDialogFragment. Its result arrives later as an
                        // AudioDoneEvent in onEvent, which asks for a new position before filing
                        // it.
                        new AudioDialogFragment().show(getSupportFragmentManager(),"AudioDialogFragment");
                        captureTime = System.currentTimeMillis();
                    }
                }

                @Override
                public void onLocationFailed() {
                    dismissLoading();
                    locationService.stop();
                    Location.latitude = 0;
                    Location.longitude = 0;
                    photoChoiceDialog = new OptionsDialog(mContext);
                    photoChoiceDialog.setOptions(mediaTypeLabels, (dialog, position) -> onCaptureTypeSelected(dialog, position));
                    if (!photoChoiceDialog.isShowing()) photoChoiceDialog.show();
                }

                // The same branching as onCaptureTypeChosen, reached after a failed position.
                private void onCaptureTypeSelected(OptionsDialog dialog, int position) {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dialog.getContext().getPackageName();
                    if (position == 0) {
                        readMaxPictureSize();
                        if(cameraPixels > imgQualityRes) {
                            PictureSelector.create(ExecutionFixActivity.this)
                                    .openCamera(PictureMimeType.ofImage())
                                    .compress(false)
                                    .setOutputCameraPath(path + File.separator+".picture")
                                    .forResult(PictureConfig.CHOOSE_REQUEST);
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
                                    .videoQuality(1).forResult(PictureConfig.CHOOSE_REQUEST);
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

            // Starts the request. The result reaches locationListener, which forwards it to the
            // callback installed above.
            locationService.start();
        }
    };

    //定位回调
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Does nothing unless a callback is waiting. Only GPS, cache, offline or network
            // location types count as success; a null location or any other type goes to
            // onLocationFailed.
            if (locationCallback != null) {
                if (location != null && (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeCacheLocation || location.getLocType() == BDLocation.TypeOffLineLocation ||
                        location.getLocType() == BDLocation.TypeNetWorkLocation)) {
                    Logger.log(TAG, Thread.currentThread().getName());
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // The address text is copied from BDLocation.getAddress(), and the raw
                    // BDLocation is kept on the LatLng as well.
                    latLng.setAddress(location.getAddress().address);
                    latLng.setBdLocation(location);
                    locationCallback.onLocation(latLng);

                    // These logs read the static Location fields, which every onLocation callback
                    // in this class sets before returning.
                    Log.d(TAG, "onReceiveLocation: "+ Location.longitude);
                    Log.d(TAG, "onReceiveLocation: "+ Location.latitude);
                    Logger.i(
                            "onReceiveLocation--->latitude:" + Location.latitude + " longitude" + Location.longitude + " address" + Location.address);

                } else {
                    locationCallback.onLocationFailed();
                }
            }
            // The service is stopped after every delivered result, success or failure, even when
            // no callback is waiting.
            locationService.stop();
        }
    };

    @Override
    public void initEvent() {
        // The keyboard spacer listener is attached before anything else reacts to input.
        setupKeyboardListener();
        // locationService is created here, so every add button, upload click and audio event that
        // calls start() depends on initEvent having run.
        locationService = new LocationHelper(this);
        // Uses the helper's basic option set for every request made from this screen.
        locationService.setOption(locationService.getBasicOption());
        // The three bottom buttons are all handled by onClick, which switches on the view id.
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_upload_later).setOnClickListener(this);
        findViewById(R.id.btn_immediately_upload).setOnClickListener(this);

        // Tapping a sample image opens the full list at the tapped index.
        sampleAdapter.setOnItemClickListener((adapter, view, position) -> onSampleItemClick(adapter, view, position));

    }

    private void onSampleItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Copies the adapter's data into a new ArrayList, because PlayerADActivity.startActivity
        // takes an ArrayList, then opens the viewer at the tapped position.
        List<TimeInfo> adImagesData = sampleAdapter.getData();
        ArrayList<TimeInfo> adImages = new ArrayList<>();
        for (TimeInfo adImage : adImagesData) {
            adImages.add(adImage);
        }
        PlayerADActivity.startActivity(mContext, adImages, position);
    }

    /** 软键盘弹出时用占位视图撑开布局，收起时复原 */
    private void setupKeyboardListener() {
        // The spacer must sit in a LinearLayout, since its params are cast to
        // LinearLayout.LayoutParams; opening sets its height to the keyboard height and closing
        // resets it to 0.
        KeyboardHeightWatcher.attach(this, new KeyboardHeightWatcher.KeyboardListener() {
            @Override
            public void onKeyboardOpened(int keyboardHeight) {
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
        // Registers for AudioDoneEvent once; the isRegistered check keeps EventBus from throwing
        // if initData runs again while still registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (taskModel == null) {finish();}

        // Random tasks show the extra info layout below and take the isRandomTask branch in
        // uploadFix.
        isRandomTask = taskModel.getTaskType().equals("Random") ? true : false;

        List<Task.TaskModel.FixCheckItems> fixCheckItems = taskModel.getFixCheckItems();
        // Joins the check item names with "/"; for example names A, B and C give "A/B/C". No items
        // hides the whole row.
        if (fixCheckItems != null && fixCheckItems.size() > 0) {
            fixItemsLayout.setVisibility(View.VISIBLE);
            String content = "";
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

        // The repair date shows the moment the screen opens, formatted with dateFormat.
        fixDateText.setText(dateFormat.format(new Date()));

        // 括号内为联系电话，点击拨号
        String name = taskModel.getCreator();
        if (TextUtils.isEmpty(name)) {
            fixCreatorLayout.setVisibility(View.GONE);
        } else {
            fixCreatorLayout.setVisibility(View.VISIBLE);
            // Only the first "(" and the first ")" count. For "abc(123)", positionLeft is 3 and
            // positionRight is 7, so "(123)" at indices 3 to 8 is highlighted and "123" is
            // dialled.
            int positionLeft = name.indexOf("(");
            int positionRight = name.indexOf(")");
            fixCreatorText.setText(positionLeft < 0 || positionRight <= positionLeft ? name : ColorTextUtil.highlightText(mContext, name, positionLeft, positionRight + 1, "#0000ff"));
            fixCreatorText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a well-ordered pair of parentheses, a click does nothing.
                    if (positionLeft < 0 || positionRight <= positionLeft) return;
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + name.substring(positionLeft + 1, positionRight)));
                    startActivity(intent);
                }
            });
        }

        fixDateText.setText(dateFormat.format(new Date()));

        // 样图列表
        if (taskModel.getPdtSampleImages() != null && taskModel.getPdtSampleImages().size() > 0) {
            // Each sample image group contributes its whole TimeInfo list to the adapter, in group
            // order.
            for (int i = 0; i < taskModel.getPdtSampleImages().size(); i++) {
                List<TimeInfo> timeInfo = taskModel.getPdtSampleImages().get(i).getTimeInfo();
                sampleAdapter.addData(timeInfo);
            }
        }

        // 按画质设置确定拍照、录像所需的最低像素
        int type = PrefsHelper.getImageQuality(mContext);
        // Minimum longer side in pixels for image and video: STANDARD 1024 and 1280, STANDARD2
        // 1280 and 1280, HD 1920 and 1920, GENERAL 800 and 640. Any other setting sets both to 0,
        // which turns the checks in onActivityResult off.
        if (type == ImageQuality.STANDARD) {
            imgQualityRes = 1024;
            vdoQualityRes = 1280;
        } else if (type == ImageQuality.STANDARD2){
            imgQualityRes = 1280;
            vdoQualityRes = 1280;
        } else if (type == ImageQuality.HD) {
            imgQualityRes = 1920;
            vdoQualityRes = 1920;
        } else if (type == ImageQuality.GENERAL) {
            imgQualityRes = 800;
            vdoQualityRes = 640;
        } else {
            imgQualityRes = 0;
            vdoQualityRes = 0;
        }


        // Only the random case changes visibility here; the layout keeps its XML state otherwise.
        if (isRandomTask) {
            randomTaskInfoLayout.setVisibility(View.VISIBLE);
        }

        // A stored draft is looked up only for waiting, rejected-retask or executing tasks. It
        // must match this slot, status 0 (the value submitFixResult writes for drafts) and the
        // current account.
        if(taskModel.getStatus() == TaskStatus.WAIT_EXECUTION || taskModel.getStatus() == TaskStatus.DISMISSAL_OF_RETASK || taskModel.getStatus() == TaskStatus.TASK_EXECUTION) {
            List<TaskUploadQueue> list = LitePal.where("slotId = ? and status = 0 and account = ?",
                    String.valueOf(taskModel.getId()), UserCache.user(this).getAccount()).find(TaskUploadQueue.class);
            // Only the first matching queue row is used. Its check items and task items are loaded
            // separately through the taskuploadqueue_id key and attached to it.
            if(list != null && list.size() > 0) {
                uploadQueue = list.get(0);
                Long id = uploadQueue.getId();
                List<TaskItemValues> taskItemValuesList = LitePal.where("taskuploadqueue_id = ?", String.valueOf(id)).find(TaskItemValues.class);
                List<CheckItemValues> checkItemValuesList = LitePal
                        .where("taskuploadqueue_id = ?", String.valueOf(id)).find(CheckItemValues.class);
                uploadQueue.setCheckItemValues(checkItemValuesList);
                uploadQueue.setTaskItemValues(taskItemValuesList);
                // With shoot rules, media rows are restored rule by rule; without them, all media
                // of the draft are restored at once into the free list.
                if (shootRules != null && shootRules.size() > 0) {
                    for (int i = 0; i < shootRules.size(); i++) {
                        // Selects the rows of rule index i through the shootrulestypes column,
                        // comparing it with the index as a string.
                        List<MediaInfo> mediaList = LitePal.where("taskuploadqueue_id = ? and shootrulestypes = ?", String.valueOf(id), i + "").find(MediaInfo.class);
                        List<MediaInfo> oldMediaList = new ArrayList<>();
                        if(mediaList != null && mediaList.size() > 0) {
                            Iterator<MediaInfo> iterator = mediaList.iterator();
                            while(iterator.hasNext()) {
                                // An entry is kept only if the MD5 of its file now equals the
                                // stored one. Otherwise its original, cut and compressed files are
                                // deleted and the entry is dropped, so a file changed or removed
                                // since the draft was saved disappears from the screen.
                                MediaInfo mediaInfo = iterator.next();
                                // 文件MD5不一致时视为已失效，删除残留文件
                                if(mediaInfo.getFileMd5().equals(FileUtils.getFileMd5(mediaInfo.getPath()))) {
                                    oldMediaList.add(mediaInfo);
                                    continue;
                                }else {
                                    try {
                                        File file = new File(mediaInfo.getPath());
                                        // exists() || isFile() attempts the delete whenever the
                                        // path exists; exceptions from any of the three deletes
                                        // are caught together below.
                                        if(file.exists() || file.isFile()) file.delete();
                                        File cutFile = new File(mediaInfo.getCutPath());
                                        if(cutFile.exists() || cutFile.isFile()) cutFile.delete();
                                        File comFile = new File(mediaInfo.getCompressPath());
                                        if(comFile.exists() || comFile.isFile()) comFile.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Removing through the iterator keeps the loop valid while the
                                    // list shrinks.
                                    iterator.remove();
                                }
                            }
                            // allMediaList receives only the survivors, the same entries as
                            // oldMediaList.
                            allMediaList.addAll(mediaList);
                        }
                        // Every rule pass sets a copy of the growing allMediaList on the queue.
                        // After the loop, the queue holds the surviving media of all rules.
                        uploadQueue.setMedia(new ArrayList<>(allMediaList));
                        // Every rule index gets a list, even an empty one, which the add buttons
                        // and the submit loops need.
                        mediaListByRule.put(i + "", oldMediaList);
                    }
                } else {
                    // Without rules, the whole draft media set is loaded at once and checked the
                    // same way. The local mediaList shadows the field here, and survivors go to
                    // this.mediaList.
                    List<MediaInfo> storedMedia = LitePal
                            .where("taskuploadqueue_id = ?", String.valueOf(id)).find(MediaInfo.class);
                    uploadQueue.setMedia(storedMedia);
                    // This local list is the one set on uploadQueue, so removals below also shrink
                    // the draft's media.
                    List<MediaInfo> mediaList = uploadQueue.getMedia();
                    if(mediaList != null) {
                        Iterator<MediaInfo> iterator = mediaList.iterator();
                        while(iterator.hasNext()) {
                            MediaInfo mediaInfo = iterator.next();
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
                    // The free grid is rebound once with the survivors, if it exists.
                    if(imageAdapter != null) imageAdapter.setList(this.mediaList);
                }
            } else {
                // No draft was found, so each rule starts with an empty list.
                if (shootRules != null && shootRules.size() > 0) {
                    for (int i = 0; i < shootRules.size(); i++) {
                        mediaListByRule.put(i + "", new ArrayList<>());
                    }
                }
            }
        } else if (taskModel.getStatus() == TaskStatus.WAITING_FOR_DISTRIBUTION) {
            // A task still waiting for distribution cannot be worked on here; the toast explains
            // this and finish() is called.
            ToastUtils.showLong("任务状态不对：等待分配");
            finish();
        } else if (shootRules != null && shootRules.size() > 0) {
            for (int i = 0; i < shootRules.size(); i++) {
                mediaListByRule.put(i + "", new ArrayList<>());
            }
        }
        // The three result options with ids 0, 1 and 2. submitFixResult demands a memo for id 1,
        // and the chosen id is sent as fix_result.
        FixResultItems result0 = new FixResultItems(0, "已修复", false);
        FixResultItems result1 = new FixResultItems(1, "未修复", false);
        FixResultItems result2 = new FixResultItems(2, "无需修复", false);

        fixResultAdapter.addData(result0);
        fixResultAdapter.addData(result1);
        fixResultAdapter.addData(result2);

        // A restored draft preselects its saved repair result and refills the memo.
        if (uploadQueue != null) {
            List<FixResultItems> data = fixResultAdapter.getData();
            for (FixResultItems item : data) {
                // Marks the option whose id equals the stored fix_result; with a stored value
                // outside 0 to 2, no option is selected.
                if (uploadQueue.getFix_result() == item.getId()) {
                    item.setSelect(true);
                }
            }
            fixResultAdapter.notifyDataSetChanged();

            // The memo is restored in full; trimming happens only when it is saved or sent.
            memoEdit.setText(uploadQueue.getShoot_memo());
        }

        // bindTaskView runs last because it reads mediaListByRule, which the branches above fill.
        bindTaskView();
    }

    private void bindTaskView() {
        // Fills the header fields from the task model before building the per-rule grids.
        slotNoText.setText(taskModel.getSlotNo());
        if (TextUtils.isEmpty(taskModel.getTakeEnd())) {
            takeDateLayout.setVisibility(View.GONE);
        } else {
            takeDateLayout.setVisibility(View.VISIBLE);
            // Keeps only the part before the first space, so a value in the form "yyyy-MM-dd
            // HH:mm:ss" shows as "yyyy-MM-dd".
            String[] dates = taskModel.getTakeEnd().split(" ");
            takeDateText.setText(dates[0]);
        }
        // "%s%s" joins the region name and the located text with no separator.
        String address = String.format("%s%s", taskModel.getRegionName(), TaskHelper.locate(taskModel.getLocate1(), taskModel.getLocate2(), taskModel.getLocate3()));
        locationText.setText(address);
        // An empty ad type hides its row.
        if (!TextUtils.isEmpty(taskModel.getAdType())) {
            adTypeLayout.setVisibility(View.VISIBLE);
            adTypeText.setText(taskModel.getAdType());
        } else {
            adTypeLayout.setVisibility(View.GONE);
        }
        // A non-zero shoot count is shown as a fixed total, and uploadFix later demands exactly
        // that many files.
        int imgNum = taskModel.getShootCount();
        if (imgNum != 0) {
            cameraFileNumberText.setVisibility(View.VISIBLE);
            cameraFileNumberText.setText("影像文件数量:限定"+imgNum+"个");
        }
        // One grid per rule is built in rule order and stored under its index string, so index i
        // in adapterByRule and in mediaListByRule always refers to the same rule.
        if (shootRules != null && shootRules.size() > 0) {
            for (int i = 0; i < shootRules.size(); i++) {
                // This local shootRules shadows the field. Inside the loop it is the single rule
                // at i, and the callbacks below capture it.
                ShootRules shootRules = this.shootRules.get(i);
                // Also shadows the field listView. Each rule gets its own RecyclerView, which is
                // added to taskLayout below.
                RecyclerView listView = new RecyclerView(this);
                // Each rule grid uses the same three-column layout as the free grid.
                listView.setLayoutManager(new FullyGridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false));
                // position and rule are final copies, so callbacks that run long after the loop
                // still see this rule's index.
                final int position = i;
                final ShootRules rule = shootRules;
                // The rule is handed both to the AddPicListener and to the adapter itself.
                GridImageAdapter adapter = new GridImageAdapter(mContext, new GridImageAdapter.AddPicListener(rule) {
                    @Override
                    public void onAddClick() {
                        // The same position-first flow as the free grid, but both outcomes also
                        // set currentKey to this rule's index and check the rule's count before
                        // opening anything.
                        showLoading();
                        // Replaces any waiting callback; the location listener delivers the next
                        // result to this one.
                        locationCallback = new LocationCallback() {
                            @Override
                            public void onLocationFailed() {
                                // A failed position still allows capturing here; the media are
                                // then stored with 0,0.
                                Logger.log("testtest", "定位失败，无法保存拍摄内容。");
                                dismissLoading();
                                locationService.stop();
                                Location.latitude = 0.00;
                                Location.longitude = 0.00;
                                // currentKey must be set before the capture starts, since
                                // onActivityResult and onEvent file the result under it.
                                currentKey = "" + position;
                                // A rule that already holds its count of files refuses another;
                                // for example, with count 2 and two files, the toast shows and
                                // nothing opens.
                                if (mediaListByRule.get(currentKey).size() >= rule.getCount()) {
                                    showToast("该类型拍摄已达到要求的数量");
                                } else {
                                    // The rule type, compared case-insensitively, picks the
                                    // capture: "photo" and "video" open the camera, "sound" opens
                                    // the audio dialog, and any other type falls to the choice
                                    // dialog below.
                                    if (shootRules.getType().equalsIgnoreCase("photo")) {
                                        // Direction 1 or 2 first shows a non-cancelable reminder
                                        // for landscape or portrait, and the camera opens only
                                        // from its OK button. Any other direction opens it at
                                        // once. onActivityResult checks the direction again
                                        // against the captured media.
                                        if (shootRules.getDirection() == 1) {

                                            AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                                    .setMessage("请横拍照片,否则无法保存上传及被驳回重拍!")
                                                    .setMessage("请横拍照片,否则无法保存上传及被驳回重拍!")
                                                    .setCancelable(false)
                                                    .setPositiveButton("确定", (dialog, which) -> captureImage(dialog, which)).create();
                                            // A custom centred title view is set on the dialog
                                            // before show().
                                            TextView title = new TextView(ExecutionFixActivity.this);
                                            title.setGravity(Gravity.CENTER);
                                            title.setTextSize(20);
                                            title.setPadding(0, 20, 0, 10);
                                            title.setText("友情提示");
                                            title.setTextColor(Color.parseColor("#3F48CC"));
                                            alertDialog.setCustomTitle(title);
                                            alertDialog.show();

                                        } else if (shootRules.getDirection() == 2) {
                                            AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                                    .setMessage("请竖拍照片,否则无法保存上传及被驳回重拍!")
                                                    .setMessage("请竖拍照片,否则无法保存上传及被驳回重拍!")
                                                    .setCancelable(false)
                                                    .setPositiveButton("确定", (dialog, which) -> captureImageUpright(dialog, which)).create();
                                            TextView title = new TextView(ExecutionFixActivity.this);
                                            title.setGravity(Gravity.CENTER);
                                            title.setTextSize(20);
                                            title.setPadding(0, 20, 0, 10);
                                            title.setText("友情提示");
                                            title.setTextColor(Color.parseColor("#3F48CC"));
                                            alertDialog.setCustomTitle(title);
                                            alertDialog.show();
                                        } else {
                                            // With no direction requirement, the size check and
                                            // camera launch run immediately.
                                            String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                            readMaxPictureSize();
                                            if (cameraPixels > imgQualityRes) {
                                                PictureSelector.create(ExecutionFixActivity.this)
                                                        .openCamera(PictureMimeType.ofImage())
                                                        .compress(false)
                                                        .setOutputCameraPath(storagePath + File.separator + ".picture")
                                                        .forResult(PictureConfig.CHOOSE_REQUEST);
                                                captureTime = System.currentTimeMillis();
                                            } else {
                                                showToast("手机像素不够，请更换更高像素手机");
                                            }
                                        }
                                    } else if (shootRules.getType().equalsIgnoreCase("video")) {
                                        if (shootRules.getDirection() == 1) {

                                            AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                                    .setMessage("请横拍视频,否则无法保存上传及被驳回重拍!")
                                                    .setMessage("请横拍视频,否则无法保存上传及被驳回重拍!")
                                                    .setCancelable(false)
                                                    .setPositiveButton("确定", (dialog, which) -> captureVideo(dialog, which)).create();
                                            TextView title = new TextView(ExecutionFixActivity.this);
                                            title.setGravity(Gravity.CENTER);
                                            title.setTextSize(20);
                                            title.setPadding(0, 20, 0, 10);
                                            title.setText("友情提示");
                                            title.setTextColor(Color.parseColor("#3F48CC"));
                                            alertDialog.setCustomTitle(title);
                                            alertDialog.show();

                                        } else if (shootRules.getDirection() == 2) {
                                            AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                                    .setMessage("请竖拍视频,否则无法保存上传及被驳回重拍!")
                                                    .setCancelable(false)
                                                    .setPositiveButton("确定", (dialog, which) -> captureVideoUpright(dialog, which)).create();
                                            TextView title = new TextView(ExecutionFixActivity.this);
                                            title.setGravity(Gravity.CENTER);
                                            title.setTextSize(20);
                                            title.setPadding(0, 20, 0, 10);
                                            title.setText("友情提示");
                                            title.setTextColor(Color.parseColor("#3F48CC"));
                                            alertDialog.setCustomTitle(title);
                                            alertDialog.show();
                                        } else {
                                            String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                            readMaxPictureSize();
                                            if (cameraPixels > vdoQualityRes) {
                                                PictureSelector.create(ExecutionFixActivity.this)
                                                        .openCamera(PictureMimeType.ofVideo())
                                                        .compress(false)
                                                        .recordVideoSecond(3600)
                                                        .setOutputCameraPath(storagePath + File.separator + ".video")
                                                        .videoQuality(1)
                                                        .forResult(PictureConfig.CHOOSE_REQUEST);
                                                captureTime = System.currentTimeMillis();
                                            } else {
                                                showToast("手机像素不够，请更换更高像素手机");
                                            }
                                        }
                                    } else if (shootRules.getType().equalsIgnoreCase("sound")) {
                                        // Sound rules go straight to the audio dialog; onEvent
                                        // later checks the recording's length against the rule.
                                        AudioDialogFragment dialogFragment = new AudioDialogFragment();
                                        dialogFragment.show(getSupportFragmentManager(), "AudioDialogFragment");
                                        captureTime = System.currentTimeMillis();
                                    } else {
                                        // Shows a choice dialog whose options follow the rule
                                        // type; a type not matched by the branches above offers
                                        // photo, video and audio.
                                        photoChoiceDialog = new OptionsDialog(mContext);
                                        String[] options;
                                        if (shootRules.getType().equalsIgnoreCase("photo")) {
                                            options = new String[]{"拍照"};
                                        } else if (shootRules.getType().equalsIgnoreCase("video")) {
                                            options = new String[]{"视频"};
                                        } else if (shootRules.getType().equalsIgnoreCase("sound")) {
                                            options = new String[]{"录音"};
                                        } else {
                                            options = new String[]{"拍照", "视频", "录音"};
                                        }
                                        // The position passed to this lambda is the tapped entry
                                        // of options, not the rule index captured by the enclosing
                                        // callback.
                                        photoChoiceDialog.setOptions(options, (dialog, position)
                                                -> onCaptureTypeSelected(options, dialog, position));
                                        if (!photoChoiceDialog.isShowing()) {
                                            photoChoiceDialog.show();
                                        }
                                    }
                                }
                            }

                            // OK handler of the landscape photo reminder. It rereads the camera's
                            // largest side and opens the photo camera only if that side exceeds
                            // imgQualityRes.
                            private void captureImage(DialogInterface dialog, int which) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                readMaxPictureSize();
                                if (cameraPixels > imgQualityRes) {
                                    PictureSelector.create(ExecutionFixActivity.this)
                                            .openCamera(PictureMimeType.ofImage())
                                            .compress(false)
                                            .setOutputCameraPath(storagePath + File.separator + ".picture")
                                            .forResult(PictureConfig.CHOOSE_REQUEST);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

                            // Same steps as captureImage. The portrait requirement is enforced
                            // afterwards, by comparing height and width in onActivityResult.
                            private void captureImageUpright(DialogInterface dialog, int which) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                readMaxPictureSize();
                                if (cameraPixels > imgQualityRes) {
                                    PictureSelector.create(ExecutionFixActivity.this)
                                            .openCamera(PictureMimeType.ofImage())
                                            .compress(false)
                                            .setOutputCameraPath(storagePath + File.separator + ".picture")
                                            .forResult(PictureConfig.CHOOSE_REQUEST);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

                            // Opens the video camera with a 3600-second limit after the same size
                            // check against vdoQualityRes.
                            private void captureVideo(DialogInterface dialog, int which) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                readMaxPictureSize();
                                if (cameraPixels > vdoQualityRes) {
                                    PictureSelector.create(ExecutionFixActivity.this)
                                            .openCamera(PictureMimeType.ofVideo())
                                            .compress(false)
                                            .recordVideoSecond(3600)
                                            .setOutputCameraPath(storagePath + File.separator + ".video")
                                            .videoQuality(1)
                                            .forResult(PictureConfig.CHOOSE_REQUEST);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

                            // Same as captureVideo. Portrait orientation is verified later from
                            // the video's rotation metadata.
                            private void captureVideoUpright(DialogInterface dialog, int which) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                readMaxPictureSize();
                                if (cameraPixels > vdoQualityRes) {
                                    PictureSelector.create(ExecutionFixActivity.this)
                                            .openCamera(PictureMimeType.ofVideo())
                                            .compress(false)
                                            .recordVideoSecond(3600)
                                            .setOutputCameraPath(storagePath + File.separator + ".video")
                                            .videoQuality(1)
                                            .forResult(PictureConfig.CHOOSE_REQUEST);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

                            // Matches the tapped label text rather than its index: "拍照" opens the
                            // camera, "视频" the video camera, and anything else the audio dialog.
                            private void onCaptureTypeSelected(String[] options, OptionsDialog dialog, int position) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dialog.getContext().getPackageName();
                                if (options[position].equalsIgnoreCase("拍照")) {//打开照相机
                                    readMaxPictureSize();
                                    if (cameraPixels > imgQualityRes) {
                                        PictureSelector.create(ExecutionFixActivity.this)
                                                .openCamera(PictureMimeType.ofImage())
                                                .compress(false)
                                                .setOutputCameraPath(storagePath + File.separator + ".picture")
                                                .forResult(PictureConfig.CHOOSE_REQUEST);
                                        captureTime = System.currentTimeMillis();
                                    } else {
                                        showToast("手机像素不够，请更换更高像素手机");
                                    }
                                } else if (options[position].equalsIgnoreCase("视频")) {//打开录像机
                                    readMaxPictureSize();
                                    if (cameraPixels > vdoQualityRes) {
                                        PictureSelector.create(ExecutionFixActivity.this)
                                                .openCamera(PictureMimeType.ofVideo())
                                                .compress(false)
                                                .recordVideoSecond(3600)
                                                .setOutputCameraPath(storagePath + File.separator + ".video")
                                                .videoQuality(1)
                                                .forResult(PictureConfig.CHOOSE_REQUEST);
                                        captureTime = System.currentTimeMillis();
                                    } else {
                                        showToast("手机像素不够，请更换更高像素手机");
                                    }
                                } else {//打开录音机
                                    AudioDialogFragment dialogFragment = new AudioDialogFragment();
                                    dialogFragment.show(getSupportFragmentManager(), "AudioDialogFragment");
                                    captureTime = System.currentTimeMillis();
                                }
                            }

                            // The success path mirrors onLocationFailed, except that the real
                            // coordinates are stored. The Alt helpers below repeat the same
                            // capture steps for this path.
                            @Override
                            public void onLocation(LatLng latLng) {
                                dismissLoading();
                                locationService.stop();
                                Location.latitude = latLng.getLatitude();
                                Location.longitude = latLng.getLongitude();
                                // Set before the count check, like in the failure path, so a later
                                // result lands in this rule's list.
                                currentKey = "" + position;
                                Logger.log("testtest", "定位成功" + currentKey);
                                // Same count limit as the failure path: a full rule refuses
                                // another capture.
                                if (mediaListByRule.get(currentKey).size() >= rule.getCount()) {
                                    showToast("该类型拍摄已达到要求的数量");
                                } else {
                                    if (shootRules.getType().equalsIgnoreCase("photo")) {
                                        if (shootRules.getDirection() == 1) {
                                            AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                                    .setMessage("请横拍照片,否则无法保存上传及被驳回重拍!")
                                                    .setMessage("请横拍照片,否则无法保存上传及被驳回重拍!")
                                                    .setCancelable(false)
                                                    .setPositiveButton("确定", (dialog, which) -> captureImageAlt(dialog, which)).create();
                                            TextView title = new TextView(ExecutionFixActivity.this);
                                            title.setGravity(Gravity.CENTER);
                                            title.setTextSize(20);
                                            title.setPadding(0, 20, 0, 10);
                                            title.setText("友情提示");
                                            title.setTextColor(Color.parseColor("#3F48CC"));
                                            alertDialog.setCustomTitle(title);
                                            alertDialog.show();
                                        } else if (shootRules.getDirection() == 2) {
                                            AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                                    .setMessage("请竖拍照片,否则无法保存上传及被驳回重拍!")
                                                    .setMessage("请竖拍照片,否则无法保存上传及被驳回重拍!")
                                                    .setCancelable(false)
                                                    .setPositiveButton("确定", (dialog, which) -> captureImageUprightAlt(dialog, which)).create();
                                            TextView title = new TextView(ExecutionFixActivity.this);
                                            title.setGravity(Gravity.CENTER);
                                            title.setTextSize(20);
                                            title.setPadding(0, 20, 0, 10);
                                            title.setText("友情提示");
                                            title.setTextColor(Color.parseColor("#3F48CC"));
                                            alertDialog.setCustomTitle(title);
                                            alertDialog.show();
                                        } else {
                                            String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                            readMaxPictureSize();
                                            if (cameraPixels > imgQualityRes) {
                                                PictureSelector.create(ExecutionFixActivity.this)
                                                        .openCamera(PictureMimeType.ofImage())
                                                        .compress(false)
                                                        .setOutputCameraPath(storagePath + File.separator + ".picture")
                                                        .forResult(PictureConfig.CHOOSE_REQUEST);
                                                captureTime = System.currentTimeMillis();
                                            } else {
                                                showToast("手机像素不够，请更换更高像素手机");
                                            }
                                        }
                                    } else if (shootRules.getType().equalsIgnoreCase("video")) {
                                        if (shootRules.getDirection() == 1) {
                                            AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                                    .setMessage("请横拍视频,否则无法保存上传及被驳回重拍!")
                                                    .setMessage("请横拍视频,否则无法保存上传及被驳回重拍!")
                                                    .setCancelable(false)
                                                    .setPositiveButton("确定", (dialog, which) -> captureVideoAlt(dialog, which)).create();
                                            TextView title = new TextView(ExecutionFixActivity.this);
                                            title.setGravity(Gravity.CENTER);
                                            title.setTextSize(20);
                                            title.setPadding(0, 20, 0, 10);
                                            title.setText("友情提示");
                                            title.setTextColor(Color.parseColor("#3F48CC"));
                                            alertDialog.setCustomTitle(title);
                                            alertDialog.show();
                                        } else if (shootRules.getDirection() == 2) {
                                            AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                                    .setMessage("请竖拍视频,否则无法保存上传及被驳回重拍!")
                                                    .setCancelable(false)
                                                    .setPositiveButton("确定", (dialog, which) -> captureVideoUprightAlt(dialog, which)).create();
                                            TextView title = new TextView(ExecutionFixActivity.this);
                                            title.setGravity(Gravity.CENTER);
                                            title.setTextSize(20);
                                            title.setPadding(0, 20, 0, 10);
                                            title.setText("友情提示");
                                            title.setTextColor(Color.parseColor("#3F48CC"));
                                            alertDialog.setCustomTitle(title);
                                            alertDialog.show();
                                        } else {
                                            String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                            readMaxPictureSize();
                                            if (cameraPixels > vdoQualityRes) {
                                                PictureSelector.create(ExecutionFixActivity.this)
                                                        .openCamera(PictureMimeType.ofVideo())
                                                        .compress(false)
                                                        .recordVideoSecond(3600)
                                                        .setOutputCameraPath(storagePath + File.separator + ".video")
                                                        .videoQuality(1)
                                                        .forResult(PictureConfig.CHOOSE_REQUEST);
                                                captureTime = System.currentTimeMillis();
                                            } else {
                                                showToast("手机像素不够，请更换更高像素手机");
                                            }
                                        }
                                    } else if (shootRules.getType().equalsIgnoreCase("sound")) {
                                        AudioDialogFragment dialogFragment = new AudioDialogFragment();
                                        dialogFragment.show(getSupportFragmentManager(), "AudioDialogFragment");
                                        captureTime = System.currentTimeMillis();
                                    } else {
                                        photoChoiceDialog = new OptionsDialog(mContext);
                                        String[] options;
                                        if (shootRules.getType().equalsIgnoreCase("photo")) {
                                            options = new String[]{"拍照"};
                                        } else if (shootRules.getType().equalsIgnoreCase("video")) {
                                            options = new String[]{"视频"};
                                        } else if (shootRules.getType().equalsIgnoreCase("sound")) {
                                            options = new String[]{"录音"};
                                        } else {
                                            options = new String[]{"拍照", "视频", "录音"};
                                        }
                                        photoChoiceDialog.setOptions(options, (dialog, position)
                                                -> onCaptureTypeSelectedAlt(options, dialog, position));
                                        if (!photoChoiceDialog.isShowing()) {
                                            photoChoiceDialog.show();
                                        }
                                    }
                                }
                            }

                            // Same steps as captureImage, reached from the success path's
                            // landscape reminder.
                            private void captureImageAlt(DialogInterface dialog, int which) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                readMaxPictureSize();
                                if (cameraPixels > imgQualityRes) {
                                    PictureSelector.create(ExecutionFixActivity.this)
                                            .openCamera(PictureMimeType.ofImage())
                                            .compress(false)
                                            .setOutputCameraPath(storagePath + File.separator + ".picture")
                                            .forResult(PictureConfig.CHOOSE_REQUEST);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

                            // Same steps as captureImageUpright, reached from the success path.
                            private void captureImageUprightAlt(DialogInterface dialog, int which) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                readMaxPictureSize();
                                if (cameraPixels > imgQualityRes) {
                                    PictureSelector.create(ExecutionFixActivity.this)
                                            .openCamera(PictureMimeType.ofImage())
                                            .compress(false)
                                            .setOutputCameraPath(storagePath + File.separator + ".picture")
                                            .forResult(PictureConfig.CHOOSE_REQUEST);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

                            // Same steps as captureVideo, reached from the success path.
                            private void captureVideoAlt(DialogInterface dialog, int which) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                readMaxPictureSize();
                                if (cameraPixels > vdoQualityRes) {
                                    PictureSelector.create(ExecutionFixActivity.this)
                                            .openCamera(PictureMimeType.ofVideo())
                                            .compress(false)
                                            .recordVideoSecond(3600)
                                            .setOutputCameraPath(storagePath + File.separator + ".video")
                                            .videoQuality(1)
                                            .forResult(PictureConfig.CHOOSE_REQUEST);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

                            // Same steps as captureVideoUpright, reached from the success path.
                            private void captureVideoUprightAlt(DialogInterface dialog, int which) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                readMaxPictureSize();
                                if (cameraPixels > vdoQualityRes) {
                                    PictureSelector.create(ExecutionFixActivity.this)
                                            .openCamera(PictureMimeType.ofVideo())
                                            .compress(false)
                                            .recordVideoSecond(3600)
                                            .setOutputCameraPath(storagePath + File.separator + ".video")
                                            .videoQuality(1)
                                            .forResult(PictureConfig.CHOOSE_REQUEST);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

                            // Same label matching as onCaptureTypeSelected, used by the success
                            // path's choice dialog.
                            private void onCaptureTypeSelectedAlt(String[] options, OptionsDialog dialog, int position) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dialog.getContext().getPackageName();
                                if (options[position].equalsIgnoreCase("拍照")) {//打开照相机
                                    readMaxPictureSize();
                                    if (cameraPixels > imgQualityRes) {
                                        PictureSelector.create(ExecutionFixActivity.this)
                                                .openCamera(PictureMimeType.ofImage())
                                                .compress(false)
                                                .setOutputCameraPath(storagePath + File.separator + ".picture")
                                                .forResult(PictureConfig.CHOOSE_REQUEST);
                                        captureTime = System.currentTimeMillis();
                                    } else {
                                        showToast("手机像素不够，请更换更高像素手机");
                                    }
                                } else if (options[position].equalsIgnoreCase("视频")) {//打开录像机
                                    readMaxPictureSize();
                                    if (cameraPixels > vdoQualityRes) {
                                        PictureSelector.create(ExecutionFixActivity.this)
                                                .openCamera(PictureMimeType.ofVideo())
                                                .compress(false)
                                                .recordVideoSecond(3600)
                                                .setOutputCameraPath(storagePath + File.separator + ".video")
                                                .videoQuality(1)
                                                .forResult(PictureConfig.CHOOSE_REQUEST);
                                        captureTime = System.currentTimeMillis();
                                    } else {
                                        showToast("手机像素不够，请更换更高像素手机");
                                    }
                                } else {//打开录音机
                                    AudioDialogFragment dialogFragment = new AudioDialogFragment();
                                    dialogFragment.show(getSupportFragmentManager(), "AudioDialogFragment");
                                    captureTime = System.currentTimeMillis();
                                }
                            }
                        };
                        // Starts the position request for this rule's grid; whichever outcome
                        // arrives runs the matching branch above.
                        locationService.start();
                    }
                }, rule);
                // The grid accepts at most the rule's count, the same limit the add callbacks
                // check.
                adapter.setMaxSelectNum(rule.getCount());
                adapter.setItemClickListener(new GridImageAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int pos, View v) {
                        // Opens the preview on this rule's list. The cast needs the stored List to
                        // be an ArrayList, and every put in this class stores one.
                        ArrayList<MediaInfo> mediaInfos = (ArrayList<MediaInfo>) mediaListByRule.get("" + position);
                        PlayerUploadActivity.startActivity(mContext, mediaInfos, pos);
                    }
                });
                listView.setAdapter(adapter);
                // Each grid is appended to taskLayout with full width and wrapping height, so the
                // grids appear in rule order.
                taskLayout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The adapter is bound to the list stored under i, which initData has already
                // filled or left empty.
                adapter.setList(mediaListByRule.get("" + i));
                // Stored under the same key as its media list, so later results can rebind just
                // this grid.
                adapterByRule.put("" + i, adapter);
            }
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cancel:
                // Closes the screen through ActivityNavigator.
                ActivityNavigator.finishActivity(mContext);
                break;

            case R.id.btn_immediately_upload:

                // Upload first needs network and then a new position. Only a successful position
                // reaches submitFixResult(18); a failed one shows a message and stops.
                if (NetworkUtil.isNetworkAvailable(mContext)) {

                    showLoading();
                    // Replaces any waiting callback, so a capture request still in progress no
                    // longer receives its result.
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationFailed() {
                            dismissLoading();
                            locationService.stop();
                            Location.latitude=0;
                            Location.longitude=0;
                            // Nothing is saved or sent after a failed position; the user has to
                            // try again or save a draft.
                            showMessage("抱歉定位失败，无法保存拍摄内容。");
                            Logger.i("抱歉定位失败，无法保存拍摄内容。");

                        }

                        @Override
                        public void onLocation(LatLng location) {
                            dismissLoading();
                            Location.latitude = location.getLatitude();
                            Location.longitude = location.getLongitude();

                            // The service is stopped after the coordinates are stored, and the
                            // submit runs with type 18, which takes the upload branch.
                            locationService.stop();
                            submitFixResult(18);
                        }
                    };
                    locationService.start();



                } else {
                    // Without network, the user is told to save a draft instead and retry later
                    // from the task lists.
                    showMessage("当前无网络，请先点击“保存草稿”按钮保存已拍摄的影像，待网络正常后在\"待执行\"、“执行中”或“被驳回”任务列表中找到后重新上传。");
                    Logger.i("当前无网络，请先点击“保存草稿”按钮保存已拍摄的影像，待网络正常后在\"待执行\"、“执行中”或“被驳回”任务列表中找到后重新上传。");
                }
                break;
            case R.id.btn_upload_later:
                // The draft button skips the position step and calls submitFixResult(17) with
                // whatever coordinates Location holds at the moment.
                submitFixResult(17);

                break;

            default:
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AudioDoneEvent audioEvent) {

        // Handles a finished recording on the main thread. It asks for a new position and files
        // the recording only once that position, or its failure, arrives.
        if (audioEvent != null) {
            // The callback captures audioEvent, so the recording's path and duration survive until
            // the position comes back.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationFailed() {
                    // A failed position files the recording with 0,0 coordinates.
                    Location.longitude = 0.0;
                    Location.latitude = 0.0;

                    // An empty currentKey means the free list; otherwise the key is a rule index,
                    // as in onActivityResult.
                    if (TextUtils.isEmpty(currentKey)) {
                        MediaInfo mediaInfo = new MediaInfo(audioEvent.getPath(), "", "", audioEvent.getDuration(), false, false, 0, 0, PictureMimeType.ofAudio(), "", false, 0, 0, captureTime, Location.longitude, Location.latitude);
                        mediaList.add(mediaInfo);
                        allMediaList.add(mediaInfo);
                        if (imageAdapter != null) {
                            imageAdapter.setList(mediaList);
                        }

                    } else {
                        // the current key is the index of the shoot rule being recorded
                        for (int i = 0; i < shootRules.size(); i++) {
                            ShootRules shootRule = shootRules.get(i);
                            if (currentKey.equalsIgnoreCase("" + i)) {
                                // The duration is compared as milliseconds against the rule's
                                // seconds times 1000. For example, a 3-second rule rejects a 2500
                                // ms recording, whose file is deleted before the toast.
                                if (audioEvent.getDuration() < shootRule.getDuration() * 1000) {
                                    File file = new File(audioEvent.getPath());
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    showToast("拍摄时间至少" + shootRule.getDuration() + "秒，不符合拍摄要求，请重新拍摄！");
                                    return;
                                }
                            }
                        }
                        // The trailing currentKey ties the new MediaInfo to its rule index, the
                        // value restored later through shootrulestypes.
                        MediaInfo mediaInfo = new MediaInfo(audioEvent.getPath(), "", "", audioEvent.getDuration(), false, false, 0, 0, PictureMimeType.ofAudio(), "", false, 0, 0, captureTime, Location.longitude, Location.latitude, currentKey);
                        List<MediaInfo> sourceList = mediaListByRule.get(currentKey);
                        sourceList.add(mediaInfo);
                        mediaListByRule.put(currentKey, sourceList);
                        allMediaList.add(mediaInfo);
                        // Rebinds only the grid of this rule.
                        adapterByRule.get(currentKey).setList(mediaListByRule.get(currentKey));
                    }


                }

                @Override
                public void onLocation(LatLng latLng) {
                    // Success path: the same filing as the failure path, with the real
                    // coordinates.
                    Location.longitude = latLng.getLongitude();
                    Location.latitude = latLng.getLatitude();


                    if (TextUtils.isEmpty(currentKey)) {
                        MediaInfo mediaInfo = new MediaInfo(audioEvent.getPath(), "", "", audioEvent.getDuration(), false, false, 0, 0, PictureMimeType.ofAudio(), "", false, 0, 0, captureTime, Location.longitude, Location.latitude);
                        mediaList.add(mediaInfo);
                        allMediaList.add(mediaInfo);
                        if (imageAdapter != null) {
                            imageAdapter.setList(mediaList);
                        }

                    } else {
                        // the current key is the index of the shoot rule being recorded
                        for (int i = 0; i < shootRules.size(); i++) {
                            ShootRules shootRule = shootRules.get(i);
                            if (currentKey.equalsIgnoreCase("" + i)) {
                                if (audioEvent.getDuration() < shootRule.getDuration() * 1000) {
                                    File file = new File(audioEvent.getPath());
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    showToast("拍摄时间至少" + shootRule.getDuration() + "秒，不符合拍摄要求，请重新拍摄！");
                                    return;
                                }
                            }
                        }
                        MediaInfo mediaInfo = new MediaInfo(audioEvent.getPath(), "", "", audioEvent.getDuration(), false, false, 0, 0, PictureMimeType.ofAudio(), "", false, 0, 0, captureTime, Location.longitude, Location.latitude, currentKey);
                        List<MediaInfo> sourceList = mediaListByRule.get(currentKey);
                        sourceList.add(mediaInfo);
                        mediaListByRule.put(currentKey, sourceList);
                        allMediaList.add(mediaInfo);
                        adapterByRule.get(currentKey).setList(mediaListByRule.get(currentKey));
                    }


                }
            };
            // Starts the request; locationListener stops the service itself after delivering, so
            // these callbacks do not call stop().
            locationService.start();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with CHOOSE_REQUEST is processed. RESULT_CANCELED is ignored, and any
        // other code shows a failure notice and reports a "shoot" error.
        if (resultCode == RESULT_OK) {
            if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                // An empty currentKey means the capture came from the free grid, so media go to
                // mediaList; otherwise they go to the rule at index currentKey.
                if (TextUtils.isEmpty(currentKey)) {
                    // process is set to false when a media falls below the threshold while strict
                    // quality is off; such media are stored as taken, without processMedia
                    // resizing them.
                    boolean process = true;
                    for (LocalMedia media : PictureSelector.obtainMultipleResult(data)) {
                        File file = new File(media.getPath());
                        // The compressed copy lives in a "compress" folder beside the original;
                        // for example /x/.video/a.mp4 maps to /x/.video/compress/a.mp4.
                        media.setCompressPath(file.getParent() + File.separator + "compress" + File.separator + file.getName());
                        // The mime type is an int from PictureSelector, compared by value with
                        // PictureMimeType.ofVideo().
                        if (media.getMimeType() == PictureMimeType.ofVideo()) {
                            // With the video check off (0 or -1), the video is stored as is and
                            // the return ends the whole method, so later items of the same result
                            // are not handled.
                            if (vdoQualityRes == 0 || vdoQualityRes == -1) {
                                // Any entry already holding this path gets a new MD5 computed from
                                // the file on disk.
                                if (shootRules != null && shootRules.size() > 0) {
                                    for (int i = 0; i < shootRules.size(); i++) {
                                        List<MediaInfo> mediaInfos = mediaListByRule.get("" + i);
                                        for (MediaInfo temp : mediaInfos) {
                                            if (TextUtils.equals(temp.getPath(), media.getPath())) {
                                                temp.setFileMd5(FileUtils.getFileMd5(temp.getPath()));
                                            }
                                        }
                                    }
                                } else {
                                    for (MediaInfo temp : mediaList) {
                                        if (TextUtils.equals(temp.getPath(), media.getPath())) {
                                            temp.setFileMd5(FileUtils.getFileMd5(temp.getPath()));
                                        }
                                    }
                                }
                                Logger.log("time", captureTime);
                                // The new entry carries captureTime and the current static
                                // coordinates.
                                MediaInfo _mediaInfo = MediaInfo.localMedia2MediaInfo(media, Long.valueOf(captureTime), Location.longitude, Location.latitude);
                                mediaList.add(_mediaInfo);
                                allMediaList.add(_mediaInfo);
                                if (imageAdapter != null) imageAdapter.setList(mediaList);
                                return;
                            }
                            // Width and height come from the video's metadata. A RuntimeException
                            // from the retriever or from parsing its text is reported to
                            // uploadErr, and processing continues with the media as it is.
                            MediaMetadataRetriever retriever = null;
                            try {
                                retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(media.getPath());
                                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                media.setHeight(Integer.valueOf(height));
                                media.setWidth(Integer.valueOf(width));
                                //获取视频画质
                                int max = Math.max(media.getHeight(), media.getWidth());
                                // The longer side is tested; for example a 1280x720 video passes
                                // STANDARD's 1280 but fails HD's 1920.
                                if (vdoQualityRes > max) {
                                    process = false;
                                    // With strict quality 1, a video below the threshold is
                                    // refused with a toast and the method returns; otherwise it is
                                    // kept unprocessed.
                                    if (taskModel.getStrictQuality() == 1) {
                                        showToast("当前设备拍摄质量设置低于拍摄要求，请尝试调高设备录像和拍照的分辨率或更换更高分辨率的设备继续拍摄。");
                                        return;
                                    }
                                }
                            } catch (RuntimeException runtimeException) {
                                // The report uses the current time, an empty upload time and the
                                // exception message.
                                uploadErr(this, "shoot", "拍摄", dateFormat.format(new Date()), "", runtimeException.getMessage());
                            }
                        } else {
                            // Image check off: the picture is stored as taken and the method
                            // returns.
                            if (imgQualityRes == 0 || imgQualityRes == -1) {
                                MediaInfo _mediaInfo = MediaInfo.localMedia2MediaInfo(media, Long.valueOf(captureTime), Location.longitude, Location.latitude);
                                mediaList.add(_mediaInfo);
                                allMediaList.add(_mediaInfo);
                                if (imageAdapter != null) imageAdapter.setList(mediaList);
                                return;
                            }
                            //获取图片画质
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;// 不解码图片
                            // inJustDecodeBounds fills only outWidth and outHeight, so the full
                            // bitmap is never allocated.
                            BitmapFactory.decodeFile(media.getPath(), options);
                            media.setHeight(options.outHeight);
                            media.setWidth(options.outWidth);
                            // For example, a 4000x3000 photo has max 4000 and passes every
                            // threshold set in initData.
                            int max = Math.max(media.getHeight(), media.getWidth());
                            if (imgQualityRes > max) {
                                if (taskModel.getStrictQuality() == 1) {
                                    showToast("当前设备拍摄质量设置低于拍摄要求，请尝试调高设备录像和拍照的分辨率或更换更高分辨率的设备继续拍摄。");
                                    return;
                                }
                                process = false;
                            }
                        }
                        // Media that passed are resized by processMedia, which adds them to the
                        // list itself; the others are added directly below.
                        if (process) {
                            Log.d(TAG, "onActivityResult: path:" + media.getPath() + ",CompressPath:" + media.getCompressPath());
                            processMedia(media, false);
                        } else {
                            // Below-threshold media that were not refused keep their original size
                            // and file.
                            MediaInfo _mediaInfo = MediaInfo.localMedia2MediaInfo(media, Long.valueOf(captureTime), Location.longitude, Location.latitude);
                            mediaList.add(_mediaInfo);
                            allMediaList.add(_mediaInfo);
                            if (imageAdapter != null) imageAdapter.setList(mediaList);
                        }
                    }
                } else {
                    // Rule branch: the same quality checks as the free branch, plus the rule's
                    // direction and, for video, its minimum duration.
                    boolean process = true;
                    for (LocalMedia media : PictureSelector.obtainMultipleResult(data)) {
                        File file = new File(media.getPath());
                        media.setCompressPath(file.getParent() + File.separator + "compress" + File.separator + file.getName());
                        if (media.getMimeType() == PictureMimeType.ofVideo()) {
                            if (vdoQualityRes == 0 || vdoQualityRes == -1) {
                                if (shootRules != null && shootRules.size() > 0) {
                                    for (int i = 0; i < shootRules.size(); i++) {
                                        List<MediaInfo> mediaInfos = mediaListByRule.get("" + i);
                                        for (MediaInfo temp : mediaInfos) {
                                            if (TextUtils.equals(temp.getPath(), media.getPath())) {
                                                temp.setFileMd5(FileUtils.getFileMd5(temp.getPath()));
                                            }
                                        }
                                    }
                                } else {
                                    for (MediaInfo temp : mediaList) {
                                        if (TextUtils.equals(temp.getPath(), media.getPath())) {
                                            temp.setFileMd5(FileUtils.getFileMd5(temp.getPath()));
                                        }
                                    }
                                }
                                Logger.log("time", captureTime);
                                // currentKey is parsed back to the rule index, and that rule's
                                // type, direction and scene are copied into the MediaInfo.
                                ShootRules shootRules = this.shootRules.get(Integer.valueOf(currentKey));
                                MediaInfo _mediaInfo = MediaInfo.localMedia2MediaInfo(media, Long.valueOf(captureTime), Location.longitude, Location.latitude, currentKey, shootRules.getType(), shootRules.getDirection(), shootRules.getScene());
                                List<MediaInfo> mediaInfos = mediaListByRule.get(currentKey);
                                mediaInfos.add(_mediaInfo);
                                mediaListByRule.put(currentKey, mediaInfos);
                                allMediaList.add(_mediaInfo);
                                // Rebinds only the grid of the rule at currentKey before
                                // returning.
                                adapterByRule.get(currentKey).setList(mediaListByRule.get(currentKey));
                                return;
                            }
                            MediaMetadataRetriever retriever = null;//通用地处理获取视频来源的类
                            try {

                                retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(media.getPath());
                                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                // The rotation metadata decides orientation: 90 or 270 count as
                                // portrait (2), anything else as landscape (1).
                                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                media.setHeight(Integer.valueOf(height));
                                media.setWidth(Integer.valueOf(width));
                                //获取画质
                                int max = Math.max(media.getHeight(), media.getWidth());

                                int activityRotation = 1;
                                // The comparison is on the text form of the rotation, as returned
                                // by extractMetadata.
                                if (rotation.equalsIgnoreCase("90") || rotation.equalsIgnoreCase("270")) {
                                    Logger.log("localMedia", "竖屏 :" + media.getHeight() + " " + media.getWidth());
                                    activityRotation = 2;
                                } else {
                                    Logger.log("localMedia", "横屏 :" + media.getHeight() + " " + media.getWidth());
                                }
                                // Only the rule at currentKey is checked. Direction 0 accepts
                                // either orientation, while a mismatch refuses the video with a
                                // toast and returns.
                                for (int i = 0; i < shootRules.size(); i++) {
                                    ShootRules shootRules = this.shootRules.get(i);
                                    if (currentKey.equalsIgnoreCase("" + i)) {
                                        //0 任意 1 横拍 2 竖拍
                                        if (shootRules.getDirection() != 0 && shootRules.getDirection() != activityRotation) {
                                            showToast("未按" + (shootRules.getDirection() == 1 ? "横拍" : "竖拍") + "要求拍摄,无法保存上传");
                                            return;
                                        }
                                    }
                                }
                                // A video below the threshold under strict quality is deleted from
                                // disk before the toast.
                                if (vdoQualityRes > max) {
                                    process = false;
                                    if (taskModel.getStrictQuality() == 1) {
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        showToast("当前设备拍摄质量设置低于拍摄要求，请尝试调高设备录像和拍照的分辨率或更换更高分辨率的设备继续拍摄。");
                                        return;
                                    }
                                }
                            } catch (RuntimeException runtimeException) {
                                uploadErr(this, "shoot", "拍摄", dateFormat.format(new Date()), "", runtimeException.getMessage());
                            }
                            // The minimum duration is checked after the quality test, so a video
                            // can pass quality and still be deleted here as too short; for
                            // example, a 5-second rule rejects 4000 ms.
                            for (int i = 0; i < shootRules.size(); i++) {
                                ShootRules shootRules = this.shootRules.get(i);
                                if (currentKey.equalsIgnoreCase("" + i)) {
                                    if (media.getDuration() < shootRules.getDuration() * 1000) {
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        showToast("拍摄时间至少" + shootRules.getDuration() + "秒，不符合拍摄要求，请重新拍摄！");
                                        return;
                                    }
                                }
                            }
                        } else {
                            // Image check off: the picture is stored under the current rule as
                            // taken, and the method returns.
                            if (imgQualityRes == 0 || imgQualityRes == -1) {
                                ShootRules shootRules = this.shootRules.get(Integer.valueOf(currentKey));
                                MediaInfo _mediaInfo = MediaInfo.localMedia2MediaInfo(media, Long.valueOf(captureTime), Location.longitude, Location.latitude, currentKey, shootRules.getType(), shootRules.getDirection(), shootRules.getScene());
                                List<MediaInfo> mediaInfos = mediaListByRule.get(currentKey);
                                mediaInfos.add(_mediaInfo);
                                mediaListByRule.put(currentKey, mediaInfos);
                                allMediaList.add(_mediaInfo);
                                adapterByRule.get(currentKey).setList(mediaListByRule.get(currentKey));
                                return;
                            }
                            //获取画质
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;// 不解码图片
                            BitmapFactory.decodeFile(media.getPath(), options);
                            media.setHeight(options.outHeight);
                            media.setWidth(options.outWidth);
                            // Orientation comes from the decoded size: height greater than width
                            // is portrait (2), anything else, a square included, is landscape (1).
                            // For example, 3000 wide by 4000 high gives 2.
                            int activityRotation = 2;
                            if (media.getHeight() > media.getWidth()) {
                                Logger.log("localMedia", "竖屏 :" + media.getHeight() + " " + media.getWidth());
                            } else {
                                Logger.log("localMedia", "横屏 :" + media.getHeight() + " " + media.getWidth());
                                activityRotation = 1;
                            }
                            // Same direction rule as for video: 0 accepts anything, 1 or 2 must
                            // match.
                            for (int i = 0; i < shootRules.size(); i++) {
                                ShootRules shootRules = this.shootRules.get(i);
                                if (currentKey.equalsIgnoreCase("" + i)) {
                                    //0 任意 1 横拍 2 竖拍
                                    if (shootRules.getDirection() != 0 && shootRules.getDirection() != activityRotation) {
                                        showToast("未按" + (shootRules.getDirection() == 1 ? "横拍" : "竖拍") + "要求拍摄,无法保存上传");
                                        return;
                                    }
                                }
                            }
                            // The threshold is checked only after the direction passes.
                            int max = Math.max(media.getHeight(), media.getWidth());
                            if (imgQualityRes > max) {
                                if (taskModel.getStrictQuality() == 1) {
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    showToast("当前设备拍摄质量设置低于拍摄要求，请尝试调高设备录像和拍照的分辨率或更换更高分辨率的设备继续拍摄。");
                                    return;
                                }
                                process = false;
                            }
                        }
                        // processMedia with true files the result under currentKey.
                        if (process) {
                            Log.d(TAG, "onActivityResult: path:" + media.getPath() + ",CompressPath:" + media.getCompressPath());
                            processMedia(media, true);
                        } else {
                            // Below-threshold photos that were not refused are stored under the
                            // rule unchanged.
                            ShootRules shootRules = this.shootRules.get(Integer.valueOf(currentKey));
                            MediaInfo _mediaInfo = MediaInfo.localMedia2MediaInfo(media, Long.valueOf(captureTime), Location.longitude, Location.latitude, currentKey, shootRules.getType(), shootRules.getDirection(), shootRules.getScene());
                            List<MediaInfo> mediaInfos = mediaListByRule.get(currentKey);
                            mediaInfos.add(_mediaInfo);
                            mediaListByRule.put(currentKey, mediaInfos);
                            allMediaList.add(_mediaInfo);
                            adapterByRule.get(currentKey).setList(mediaListByRule.get(currentKey));
                        }
                    }
                }
            }
        } else if (resultCode != RESULT_CANCELED) {
            // The contact details decide the form: both or tel only show a popup, wx only a toast,
            // neither a plain toast.
            if (!TextUtils.isEmpty(wx) && !TextUtils.isEmpty(tel)) {
                new ErrorPopup(this, "拍摄保存失败。您可以通过电话: " + tel + " 或 微信: " + wx + " 联系客服获得及时支持。").showPopupWindow();
            } else if (!TextUtils.isEmpty(wx)) {
                showToast("拍摄保存失败。您可以通过微信: " + wx + " 联系客服获得及时支持。");
            } else if (!TextUtils.isEmpty(tel)) {
                new ErrorPopup(this, "拍摄保存失败。您可以通过电话: " + tel + " 联系客服获得及时支持。").showPopupWindow();
            } else {
                showToast("拍摄保存失败");
            }
            // Reports the failure with empty upload time and response text.
            uploadErr(this, "shoot", "拍摄", dateFormat.format(new Date()), "", "");
        }
    }

    /**
     * Scales the media so its longer side equals the quality threshold, keeping the aspect ratio,
     * then stores it in the rule list (isMandatory) or the free list. Images are rewritten
     * synchronously by transImage; videos are compressed in the background, and the MediaInfo is
     * added only in the success or failure callback.
     */
    private void processMedia(LocalMedia localMedia, boolean isMandatory) {
        int mimeType = localMedia.getMimeType();
        int img_h = localMedia.getHeight();
        int img_w = localMedia.getWidth();
        // A square counts as vertical, so its height is set to the threshold.
        boolean isVertical = true;
        if (img_w > img_h) {
            isVertical = false;
        }
        if (mimeType == PictureMimeType.ofImage()) {
            if (isVertical) {
                // Integer arithmetic: a 3000x4000 portrait photo with threshold 1920 becomes
                // 3000*1920/4000 = 1440 wide and 1920 high, and a 4000x3000 landscape photo
                // becomes 1920 by 1440.
                img_w = img_w * imgQualityRes / img_h;
                img_h = imgQualityRes;
            } else {
                img_h = img_h * imgQualityRes / img_w;
                img_w = imgQualityRes;
            }
            localMedia.setWidth(img_w);
            localMedia.setHeight(img_h);
            // JPEG quality 100. transImage also copies the result back over the original path, so
            // the MediaInfo keeps using getPath().
            transImage(localMedia.getPath(), localMedia.getCompressPath(), img_w, img_h, 100);
            // Rule media carry the rule index, type, direction and scene; free media carry only
            // time and coordinates.
            if (isMandatory) {
                Logger.log("time", captureTime);
                ShootRules shootRule = shootRules.get(Integer.valueOf(currentKey));
                MediaInfo mediaInfo = MediaInfo.localMedia2MediaInfo(localMedia, captureTime,
                        Location.longitude,
                        Location.latitude,
                        currentKey,
                        shootRule.getType(),
                        shootRule.getDirection(),
                        shootRule.getScene());
                List<MediaInfo> mediaLicst = mediaListByRule.get(currentKey);
                mediaLicst.add(mediaInfo);
                mediaListByRule.put(currentKey, mediaLicst);
                allMediaList.add(mediaInfo);
                adapterByRule.get(currentKey).setList(mediaListByRule.get(currentKey));
            } else {
                Logger.log("time", captureTime);
                MediaInfo mediaInfo = MediaInfo.localMedia2MediaInfo(localMedia, captureTime,
                        Location.longitude,
                        Location.latitude);
                mediaList.add(mediaInfo);
                allMediaList.add(mediaInfo);
                if (imageAdapter != null) {
                    imageAdapter.setList(mediaList);
                }
            }
        } else if (mimeType == PictureMimeType.ofVideo()) {
            if (isVertical) {
                // The same scaling for video; for example 1920x1080 with GENERAL's 640 gives 640
                // by 1080*640/1920 = 360.
                img_w = img_w * vdoQualityRes / img_h;
                img_h = vdoQualityRes;
            } else {
                img_h = img_h * vdoQualityRes / img_w;
                img_w = vdoQualityRes;
            }
            localMedia.setWidth(img_w);
            localMedia.setHeight(img_h);
            // A stale compressed file is removed, or the compress folder is created, before the
            // compressor writes there.
            File tempVdo = new File(localMedia.getCompressPath());
            if (tempVdo.exists()) {
                tempVdo.delete();
            } else {
                tempVdo.getParentFile().mkdirs();
            }
            // The target width and height computed above are passed to the compressor.
            VideoCompress.compressVideo(localMedia.getPath(), localMedia.getCompressPath(),
                    new VideoCompress.CompressListener() {
                        @Override
                        public void onStart() {
                            // The dialog is created only while the activity is alive.
                            if (!isFinishing()) {
                                loadDialogWithContent = new LoadingContentDialog(ExecutionFixActivity.this);
                                loadDialogWithContent.show();
                            }
                        }

                        @Override
                        public void onSuccess() {
                            Logger.log("path", localMedia.getPath());
                            Logger.log("path", localMedia.getCompressPath());
                            // On success the compressed file replaces the original path, so the
                            // stored path stays valid. The MD5 loops below refresh only entries
                            // already listed with this path; the new entry is created after them.
                            File tempVdo = new File(localMedia.getPath());
                            if (tempVdo.exists()) {
                                tempVdo.delete();
                            }
                            FileUtils.copyFile(new File(localMedia.getCompressPath()), tempVdo);
                            if (shootRules != null && shootRules.size() > 0) {
                                for (int i = 0; i < shootRules.size(); i++) {
                                    for (MediaInfo mediaInfo : mediaListByRule.get("" + i)) {
                                        if (TextUtils.equals(mediaInfo.getPath(), localMedia.getPath())) {
                                            mediaInfo.setFileMd5(FileUtils.getFileMd5(mediaInfo.getPath()));
                                        }
                                    }
                                }
                            } else {
                                for (MediaInfo mediaInfo : mediaList) {
                                    if (TextUtils.equals(mediaInfo.getPath(), localMedia.getPath())) {
                                        mediaInfo.setFileMd5(FileUtils.getFileMd5(mediaInfo.getPath()));
                                    }
                                }
                            }
                            // The dismissal runs in its own try block and only while the activity
                            // is alive and the dialog is showing.
                            try {
                                if (!isFinishing() && loadDialogWithContent != null && loadDialogWithContent.isShowing()) {
                                    loadDialogWithContent.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Same filing as for images, done here because compression finishes
                            // asynchronously.
                            if (isMandatory) {
                                Logger.log("time", captureTime);
                                ShootRules shootRule = shootRules.get(Integer.valueOf(currentKey));
                                MediaInfo mediaInfo = MediaInfo.localMedia2MediaInfo(localMedia, captureTime,
                                        Location.longitude,
                                        Location.latitude,
                                        currentKey,
                                        shootRule.getType(),
                                        shootRule.getDirection(),
                                        shootRule.getScene());
                                List<MediaInfo> mediaLicst = mediaListByRule.get(currentKey);
                                mediaLicst.add(mediaInfo);
                                mediaListByRule.put(currentKey, mediaLicst);
                                allMediaList.add(mediaInfo);
                                adapterByRule.get(currentKey).setList(mediaListByRule.get(currentKey));
                            } else {
                                Logger.log("time", captureTime);
                                MediaInfo mediaInfo = MediaInfo.localMedia2MediaInfo(localMedia, captureTime,
                                        Location.longitude,
                                        Location.latitude);
                                mediaList.add(mediaInfo);
                                allMediaList.add(mediaInfo);
                                if (imageAdapter != null) {
                                    imageAdapter.setList(mediaList);
                                }
                            }
                        }

                        @Override
                        public void onFail() {
                            // The dialog is dismissed before the entry is added, as on success.
                            try {
                                if (!isFinishing() && loadDialogWithContent != null && loadDialogWithContent.isShowing()) {
                                    loadDialogWithContent.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A failed compression still keeps the uncompressed video in the list,
                            // then tells the user and reports a "comp" error.
                            if (isMandatory) {
                                Logger.log("time", captureTime);
                                ShootRules shootRule = shootRules.get(Integer.valueOf(currentKey));
                                MediaInfo mediaInfo = MediaInfo.localMedia2MediaInfo(localMedia, captureTime,
                                        Location.longitude,
                                        Location.latitude,
                                        currentKey,
                                        shootRule.getType(),
                                        shootRule.getDirection(),
                                        shootRule.getScene());
                                List<MediaInfo> mediaLicst = mediaListByRule.get(currentKey);
                                mediaLicst.add(mediaInfo);
                                mediaListByRule.put(currentKey, mediaLicst);
                                allMediaList.add(mediaInfo);
                                adapterByRule.get(currentKey).setList(mediaListByRule.get(currentKey));
                            } else {
                                Logger.log("time", captureTime);
                                MediaInfo mediaInfo = MediaInfo.localMedia2MediaInfo(localMedia, captureTime,
                                        Location.longitude,
                                        Location.latitude);
                                mediaList.add(mediaInfo);
                                allMediaList.add(mediaInfo);
                                if (imageAdapter != null) {
                                    imageAdapter.setList(mediaList);
                                }
                            }
                            if (!TextUtils.isEmpty(wx) && !TextUtils.isEmpty(tel)) {
                                new ErrorPopup(ExecutionFixActivity.this, "压缩失败。您可以通过电话: " + tel + " 或 微信: " + wx + " 联系客服获得及时支持。").showPopupWindow();
                            } else if (!TextUtils.isEmpty(wx)) {
                                showToast("压缩失败。您可以通过微信: " + wx + " 联系客服获得及时支持。");
                            } else if (!TextUtils.isEmpty(tel)) {
                                new ErrorPopup(ExecutionFixActivity.this, "压缩失败。您可以通过电话: " + tel + " 联系客服获得及时支持。").showPopupWindow();
                            } else {
                                showToast("压缩失败");
                            }
                            uploadErr(ExecutionFixActivity.this, "comp", "视频压缩",
                                    dateFormat.format(new Date()), "", "");
                        }

                        @Override
                        public void onProgress(float progress) {
                            Logger.log("onProgress", "onProgress" + progress + "%");
                            // Progress updates are posted through runOnUiThread, so the dialog is
                            // touched only on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loadDialogWithContent != null) {
                                        loadDialogWithContent.setProgress(progress);
                                    }
                                }
                            });
                        }
                    }, localMedia.getWidth(), localMedia.getHeight());
        }
    }

    /**
     * Decodes the source, scales it to width by height, writes it as JPEG to toFile, frees both
     * bitmaps, then deletes fromFile and copies the new file over it, so both paths end with the
     * resized image. Any exception, including one from a null bitmap, is printed and the remaining
     * steps are skipped.
     */
    public void transImage(String fromFile, String toFile, int width, int height, int quality) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(fromFile);
            // Scale factors are target divided by source; for example a 4000-pixel-wide bitmap
            // scaled to 1920 gives 0.48.
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // 缩放图片的尺寸
            float scaleWidth = (float) width / bitmapWidth;
            float scaleHeight = (float) height / bitmapHeight;
            // The matrix carries both factors, and createBitmap applies them with filtering off.
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // 产生缩放后的Bitmap对象
            Bitmap compressBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
            // An existing target is deleted first; otherwise its parent folder is created so the
            // stream can open.
            File file = new File(toFile);
            if (file.exists()) {
                file.delete();
            } else {
                file.getParentFile().mkdirs();
            }
            // The stream is flushed and closed only when compress reports success.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // 设置JPG的压缩质量
            if (compressBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream)) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            // 释放Bitmap
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (!compressBitmap.isRecycled()) {
                compressBitmap.recycle();
            }
            // The original is replaced by a copy of the compressed file, so the media keep their
            // original path.
            File tempVdo = new File(fromFile);
            if (tempVdo.isFile() && tempVdo.exists()) {
                tempVdo.delete();
            }
            FileUtils.copyFile(file, tempVdo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by both buttons: 17 saves a draft, any other value (18 from the upload button)
     * uploads. It checks the repair result and memo, optionally swaps videos for a bundled
     * placeholder, collects files while counting oversized ones, builds check items 1, 3 and 4,
     * and only then branches.
     */
    private void submitFixResult(int submitType) {

        // The list of files sent with the upload, in rule order then list order.
        List<File> files = new ArrayList<>();
        if (shootRules != null && shootRules.size() > 0) {
            ArrayList<MediaInfo> allList = new ArrayList<>();
            for (int i = 0; i < shootRules.size(); i++) {
                List ruleMediaList = mediaListByRule.get("" + i);
                allList.addAll(ruleMediaList);
            }
        }

        // The first selected option wins; -1 means none is selected.
        int fix_result = -1;
        for (FixResultItems item : fixResultAdapter.getData()) {
            if (item.isSelect()) {
                fix_result = item.getId();
                break;
            }
        }
        // hasFixResult lets a subclass drop the requirement; in this class it returns true.
        if (fix_result == -1 && hasFixResult()) {
            showToast("请选择维修结果");
            Logger.i("请选择维修结果");
            return;
        }
        // Result 1 needs a memo before anything is saved or sent.
        if (1 == fix_result && TextUtils.isEmpty(memoEdit.getText().toString())) {
            showToast("请填写未修复原因");
            Logger.i("请填写未修复原因");
            return;
        }

        // A TaskSaveAblum row for this task and campaign with its flag set switches the video
        // substitution on.
        TaskSaveAblum saveAblum = LitePal.where("taskId = ? and campaign = ?", "" + taskModel.getId(), "" + taskModel.getCampaign()).findFirst(TaskSaveAblum.class);
        // Placeholder copy in the cache dir. The .video folder is not created here, so if it is
        // missing the copy throws and fileLength stays 0.
        File file = new File(getCacheDir()+ File.separator+".video/"+"replace.mp4");
        // Acts as a flag: 1 means the replacement copy was written. It stays 0 when opening or
        // copying the asset throws IOException, so the shot videos are sent as they are.
        int fileLength=0;
        // When the option is off, fileLength is 0 and every shot video is sent as taken.
        if (saveAblum!=null&&saveAblum.isSaveAblum()){
            // try-with-resources closes the asset stream, which writeBytesToFile leaves open.
            try (InputStream assetStream = getAssets().open("place.mp4")) {
                writeBytesToFile(assetStream,file);
                fileLength=1;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            fileLength=0;
        }


        int throughLongLimit = 0;
        // Per-file limit in whole megabytes, read from UserCache.
        int thoughLimit = UserCache.getUploadSizeLimited(this);
        Log.d(TAG, "handleData: " + thoughLimit);

        if (shootRules != null && shootRules.size() > 0) {
            for (int i = 0; i < shootRules.size(); i++) {
               List<MediaInfo> medias= mediaListByRule.get("" + i);
                for (MediaInfo info : medias) {
                    // With the placeholder ready, every video is sent as that single cache file
                    // instead of the shot file.
                    if (fileLength == 1 && info.getMimeType() == PictureMimeType.ofVideo()) {
                        files.add(file);
                        continue;
                    }
                    File mediaFile = new File(info.getPath());

                    // Only existing non-empty files are sent. A missing one shows a toast and is
                    // skipped without stopping the submit.
                    if (mediaFile.exists() && mediaFile.isFile() && mediaFile.length() > 0) {
                        Log.d(TAG, "handleData: " + mediaFile.length());
                        // Sizes are whole megabytes rounded down, so 15.9 MB counts as 15 and
                        // passes a limit of 16, while 16.0 MB does not.
                        long size = mediaFile.length() / 1024 / 1024;
                        if(size >= thoughLimit){
                            throughLongLimit++;
                        }
                        files.add(mediaFile);
                        continue;
                    } else {
                        showToast("文件不存在!");
                    }

                }
            }
        } else {
            // The same collection for the free list, including the placeholder swap and the size
            // count.
            for (MediaInfo mediaInfo : mediaList) {
                if (fileLength == 1 && mediaInfo.getMimeType() == PictureMimeType.ofVideo()) {
                    files.add(file);
                    continue;
                }
                File mediaFile = new File(mediaInfo.getPath());

                if (mediaFile.exists() && mediaFile.isFile() && mediaFile.length() > 0) {
                    Log.d(TAG, "handleData: " + mediaFile.length());
                    long size = mediaFile.length() / 1024 / 1024;
                    if(size >= thoughLimit){
                        throughLongLimit++;
                    }
                    files.add(mediaFile);
                    continue;
                } else {
                    showToast("文件不存在!");
                }

            }
        }

        // Any oversized file blocks both saving and uploading.
        if (throughLongLimit > 0) {
            Logger.i("有" + throughLongLimit + "个影像文件超过" + thoughLimit + "M,请重新拍摄或更换设备拍摄");
            showToast("有" + throughLongLimit + "个影像文件超过" + thoughLimit + "M,请重新拍摄或更换设备拍摄");
            return;
        }
        List<CheckItemValues> checkItemValues = new ArrayList<>();
        // 工单编号
        checkItemValues.add(new CheckItemValues(1, String.valueOf(taskModel.getId())));

        // 采集坐标
        if (uploadQueue != null
                && uploadQueue.getCheckItemValues() != null
                && uploadQueue.getCheckItemValues().size() > 0) {
            // A draft's items 3 and 4 are reused only as a pair: item 3 must be non-empty and item
            // 4 must be "a,b" with both numbers positive. Otherwise both are rebuilt from the
            // current time and the static Location.
            List<CheckItemValues> checkItemValuesCache = new ArrayList<>();
            for (CheckItemValues checkItemValue : uploadQueue.getCheckItemValues()) {
                if (checkItemValue.getItem_id() == 3 && !TextUtils.isEmpty(checkItemValue.getItem_value())) {
                    checkItemValuesCache.add(checkItemValue);
                }
                if (checkItemValue.getItem_id() == 4 && !TextUtils.isEmpty(checkItemValue.getItem_value())) {
                    String item_value = checkItemValue.getItem_value();
                    String[] items = item_value.split(",");
                    if (items.length == 2) {
                        // For example "31.2,121.4" is kept, while "0,0" from a failed position is
                        // not.
                        if (Double.valueOf(items[0]) > 0 && Double.valueOf(items[1]) > 0) {
                            checkItemValuesCache.add(checkItemValue);
                        }
                    }
                }
                Logger.i("checkItemValuesCache1");
            }
            // 上传照片时间 和坐标可能未获取到，给个新的赋值
            if(checkItemValuesCache.size() == 2){
                Logger.i("checkItemValuesCache2");
                checkItemValues.addAll(checkItemValuesCache);
            }else {
                Logger.i("checkItemValuesCache3");
                checkItemValues.add(new CheckItemValues(3, DateUtils2.getNowDateTime()));
                // Item 4 is written latitude first as "lat,lng", and uploadFix reads it back in
                // that order.
                checkItemValues.add(new CheckItemValues(4, Location.latitude + "," + Location.longitude));
            }
        }else{
            Logger.i("checkItemValuesCache4");
            checkItemValues.add(new CheckItemValues(3, DateUtils2.getNowDateTime()));
            checkItemValues.add(new CheckItemValues(4, Location.latitude + "," + Location.longitude));
        }
        for (CheckItemValues checkItemValue : checkItemValues) {
            Logger.i(checkItemValue.getItem_value());
        }


        // Unlike the loop above, this keeps the last selected option and defaults to 0; with a
        // single selection both give the same id.
        int fixResult = 0;
        for (FixResultItems item : fixResultAdapter.getData()) {
            if (item.isSelect()) {
                fixResult = item.getId();
            }
        }

        if (submitType == 17) { // 保存到本地上传队列
            // Files captured in this session but no longer in any list are deleted before the
            // draft is written.
            deleteUnusedMediaFiles();

            // A new queue object; saveUploadQueue deletes the rows of the restored draft before
            // saving this one.
            final TaskUploadQueue uploadQueue = new TaskUploadQueue();
            uploadQueue.setCampaignId(taskModel.getCampaign());
            uploadQueue.setSlotId(taskModel.getId());
            // Rule media are flattened in rule order.
            if (shootRules != null && shootRules.size() > 0) {
                ArrayList<MediaInfo> allList = new ArrayList<>();
                for (int i = 0; i < shootRules.size(); i++) {
                    List ruleMediaList = mediaListByRule.get("" + i);
                    allList.addAll(ruleMediaList);
                }
                uploadQueue.setMedia(allList);
            } else {
                uploadQueue.setMedia(mediaList);
            }

            uploadQueue.setCheckItemValues(checkItemValues);
            // Status 0 is the value initData queries when restoring a draft.
            uploadQueue.setStatus(0);
            uploadQueue.setAccount(UserCache.user(this).getAccount());
            uploadQueue.setFix_result(fixResult);
            uploadQueue.setTaskStatus(taskModel.getStatus());
            // The slot's coordinates and the task's quality values are copied from the task model,
            // not from the device.
            uploadQueue.setLatitude(taskModel.getLatitude());
            uploadQueue.setLongitude(taskModel.getLongitude());
            uploadQueue.setVdo_quality_res(taskModel.getVdoQualityRes());
            uploadQueue.setImg_quality_res(taskModel.getImgQualityRes());

            // The memo is trimmed before being stored.
            uploadQueue.setShoot_memo(memoEdit.getText().toString().trim());

            // The task status decides the message; a status other than these three saves nothing
            // and leaves the screen open.
            switch (taskModel.getStatus()) {
                case TaskStatus.TASK_EXECUTION:
                    // The screen closes only when saveUploadQueue reports success.
                    if (saveUploadQueue(uploadQueue, checkItemValues, fixResult)) {
                        ToastUtils.showLong("影像已保存至\"执行中\"列表，稍后请继续执行并上传。");
                        EventBus.getDefault().post(new TaskNotifyEvent(taskModel.getId()));
                        Logger.i("影像已保存至\"执行中\"列表，稍后请继续执行并上传。");

                        ActivityNavigator.finishWithResult(mContext, Activity.RESULT_OK);
                    }
                    break;
                case TaskStatus.DISMISSAL_OF_RETASK:
                    if (saveUploadQueue(uploadQueue, checkItemValues, fixResult)) {
                        ToastUtils.showLong("影像已保存至\"被驳回\"列表，稍后请继续执行并上传。");
                        Logger.i("影像已保存至\"被驳回\"列表，稍后请继续执行并上传。");
                        EventBus.getDefault().post(new TaskNotifyEvent(taskModel.getId()));

                        ActivityNavigator.finishWithResult(mContext, Activity.RESULT_OK);
                    }
                    break;
                case TaskStatus.WAIT_EXECUTION:
                    // A waiting task is first updated through UpdateTaskHelper, and the draft is
                    // saved in its callback with the status set to executing. Offline, the draft
                    // is saved immediately with its old status.
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        final int selectedFixResult = fixResult;
                        UpdateTaskHelper.getInstance().update(mContext, taskModel.getId(), 6,"", updateTask ->
                                saveQueueAfterUpdate(uploadQueue, checkItemValues, selectedFixResult, updateTask));
                    } else {
                        // Offline the draft keeps the waiting status it was built with.
                        if (saveUploadQueue(uploadQueue, checkItemValues, fixResult)) {
                            ToastUtils.showLong("无网络连接，影像已保存，联网后须在此点位继续执行上传。");
                            Logger.i("无网络连接，影像已保存，联网后须在此点位继续执行上传。");
                            EventBus.getDefault().post(new TaskNotifyEvent(taskModel.getId()));
                            ActivityNavigator.finishWithResult(mContext, Activity.RESULT_OK);
                        }
                    }
                    break;
            }
        } else {
            if (NetworkUtil.isNetworkAvailable(mContext)) { // 上传之前决定上传 是否存在经纬度或上传时间
                // Items 3 and 4 must both be valid, by the same test as above, before uploadFix
                // runs.
                if (hasCompleteItems(checkItemValues)) {
                    uploadFix(files, checkItemValues, fixResult);
                    // Set after uploadFix is called; its request callbacks run later and pass this
                    // value to uploadErr.
                    upload_time = dateFormat.format(new Date());
                    Logger.i("上传。");
                } else {
                    // An invalid item 3 or 4 means no usable position was obtained, so the user is
                    // told to save a draft.
                    showAlert("抱歉定位失败，请点击’保存草稿’按钮保存拍摄的影像文件。");
                    Logger.i("抱歉定位失败，请点击’保存草稿’按钮保存拍摄的影像文件。");
                }
            } else {
                Logger.i("无网络连接，请点击’保存草稿’按钮保存拍摄的影像文件。");
                showAlert("无网络连接，请点击’保存草稿’按钮保存拍摄的影像文件。");
            }
        }

    }

    /**
     * Callback of the status update. It marks the draft as executing, saves it and also posts
     * TaskUpdateEvent, which the offline path does not.
     */
    private void saveQueueAfterUpdate(TaskUploadQueue uploadQueue, List<CheckItemValues> checkItemValues, int fixResult, UpdateTask updateTask) {
        uploadQueue.setTaskStatus(TaskStatus.TASK_EXECUTION);
        if (saveUploadQueue(uploadQueue, checkItemValues, fixResult)) {
            ToastUtils.showLong("影像已保存至\"执行中\"列表，稍后请继续执行并上传。");
            Logger.i("影像已保存至\"执行中\"列表，稍后请继续执行并上传。");
            EventBus.getDefault().post(new TaskUpdateEvent());
            EventBus.getDefault().post(new TaskNotifyEvent(taskModel.getId()));
            ActivityNavigator.finishWithResult(mContext, Activity.RESULT_OK);
        }
    }


    /**
     * Deletes the original, cut and compressed files of every entry in allMediaList that is no
     * longer in the current lists, compared through List.contains and therefore MediaInfo.equals.
     * The whole loop sits in one try, so the first exception stops the remaining deletions.
     */
    private void deleteUnusedMediaFiles() {
        // 把没有使用到的照片录像删除
        try {
            for (MediaInfo mediaInfo : allMediaList) {
                // With rules, the per-rule lists are flattened again for each entry before the
                // check.
                if (shootRules != null && shootRules.size() > 0) {
                    ArrayList<MediaInfo> allList = new ArrayList<>();
                    for (int i = 0; i < shootRules.size(); i++) {
                        List ruleMediaList = mediaListByRule.get("" + i);
                        allList.addAll(ruleMediaList);
                    }
                    // Entries still listed are kept, with all three of their files.
                    if (!allList.contains(mediaInfo)) {
                        File file = new File(mediaInfo.getPath());
                        if (file.exists() || file.isFile()) {
                            file.delete();
                        }
                        File cutFile = new File(mediaInfo.getCutPath());
                        if (cutFile.exists() || cutFile.isFile()) {
                            cutFile.delete();
                        }
                        File compressFile = new File(mediaInfo.getCompressPath());
                        if (compressFile.exists() || compressFile.isFile()) {
                            compressFile.delete();
                        }
                    }

                } else {
                    if (!mediaList.contains(mediaInfo)) {
                        File file = new File(mediaInfo.getPath());
                        if (file.exists() || file.isFile()) {
                            file.delete();
                        }
                        File cutFile = new File(mediaInfo.getCutPath());
                        if (cutFile.exists() || cutFile.isFile()) {
                            cutFile.delete();
                        }
                        File compressFile = new File(mediaInfo.getCompressPath());
                        if (compressFile.exists() || compressFile.isFile()) {
                            compressFile.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 保存上传队列
     */
    protected boolean saveUploadQueue(TaskUploadQueue uploadQueue
            , List<CheckItemValues> checkItemValues
            , int fixResult) {
        // saveSuccess ends as the result of the last save() call, so the return value reflects
        // only the final row written.
        boolean saveSuccess = false;
        // The restored draft's queue, check item, task item and media rows are deleted by its id,
        // so the new draft replaces it rather than duplicating it.
        if (this.uploadQueue != null) {
            LitePal.deleteAll(TaskUploadQueue.class, "id = ?", String.valueOf(this.uploadQueue.getId()));
            LitePal.deleteAll(CheckItemValues.class
                    , "taskuploadqueue_id = ?"
                    , String.valueOf(this.uploadQueue.getId()));
            LitePal.deleteAll(TaskItemValues.class
                    , "taskuploadqueue_id = ?"
                    , String.valueOf(this.uploadQueue.getId()));
            LitePal.deleteAll(MediaInfo.class
                    , "taskuploadqueue_id = ?"
                    , String.valueOf(this.uploadQueue.getId()));
        }
        // The repair result is set on the queue before it is saved.
        uploadQueue.setFix_result(fixResult);
        saveSuccess = uploadQueue.save();
        // The queue is saved first so it has an id for each child row to link to.
        for (CheckItemValues checkItemValue : checkItemValues) {
            checkItemValue.setTaskUploadQueue(uploadQueue);
            saveSuccess = checkItemValue.save();
        }

        // Media rows follow the same rule or free split as everywhere else.
        if (shootRules != null && shootRules.size() > 0) {
            for (int i = 0; i < shootRules.size(); i++) {
                List<MediaInfo> medias = mediaListByRule.get("" + i);
                for (MediaInfo mediaInfo : medias) {
                    // Each entry goes through mediaInfo2MediaInfo, and the result is linked to the
                    // new queue and saved.
                    MediaInfo media = MediaInfo.mediaInfo2MediaInfo(mediaInfo);
                    media.setTaskUploadQueue(uploadQueue);
                    saveSuccess = media.save();
                }
            }
        } else {
            for (MediaInfo mediaInfo : mediaList) {
                MediaInfo media = MediaInfo.mediaInfo2MediaInfo(mediaInfo);
                media.setTaskUploadQueue(uploadQueue);
                saveSuccess = media.save();
            }
        }
        return saveSuccess;
    }

    /**
     * Copies the stream to the file in 2048-byte chunks. If an Exception occurs, the output is
     * closed and the exception is rethrown. Other Throwables are rethrown after closing. The
     * input stream is never closed here.
     */
    public static void writeBytesToFile(final InputStream stream, final File file) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            // Copies in 2048-byte chunks until read returns -1.
            final byte[] buf = new byte[2048];
            int len;
            fileOutputStream = new FileOutputStream(file);
            // A zero-length read writes nothing and the loop continues.
            while ((len = stream.read(buf)) > -1) {
                fileOutputStream.write(buf, 0, len);
            }
        } catch (final Exception e) {
            // The output is closed before the exception is rethrown, so the file handle is
            // released on failure.
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            throw e;
        } catch (final Throwable e) {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            throw e;
        }
        // On normal completion the output is closed here.
        fileOutputStream.close();
    }

    /**
     * Validates the shot media and the distance to the slot, builds the scene and device JSON,
     * then posts everything to the request of uploadRequest. Every failed check shows a toast and
     * returns before any request is sent.
     */
    private void uploadFix(List<File> files, List<CheckItemValues> checkItemValueList, int fix_code) {

        // Each rule must hold exactly its count, checked in rule order; the first mismatch names
        // that rule's scene in the toast and stops.
        if (shootRules != null && shootRules.size() > 0) {
            ArrayList<MediaInfo> allMediaList = new ArrayList<>();
            for (int i = 0; i < shootRules.size(); i++) {
                ShootRules shootRule = shootRules.get(i);
                List<MediaInfo> mediaInfos = mediaListByRule.get("" + i);
                // The test is !=, so a rule holding more files than its count is refused as well.
                if (mediaInfos.size() != shootRule.getCount()) {
                    showToast(shootRule.getScene() + ",拍摄的影像文件数不足");
                    return;
                }
                allMediaList.addAll(mediaInfos);
            }
            // A non-zero shoot count must also equal the total; for example count 4 with rules of
            // 2 and 1 fails as too few.
            if (taskModel.getShootCount() != 0) {
                if (taskModel.getShootCount() < allMediaList.size()) {
                    showToast("拍摄影像文件总数,超过限定的数量" + taskModel.getShootCount() + "个");
                    return;
                } else if (taskModel.getShootCount() > allMediaList.size()) {
                    showToast("拍摄影像文件总数,低于限定的数量" + taskModel.getShootCount() + "个");
                    return;
                }
            }
        } else {
            //判断素材张数是否符合要求
            if (taskModel.getShootCount() != 0) {
                if (taskModel.getShootCount() < mediaList.size()) {
                    showToast("拍摄影像文件总数,超过限定的数量" + taskModel.getShootCount() + "个");
                    return;
                } else if (taskModel.getShootCount() > mediaList.size()) {
                    showToast("拍摄影像文件总数,低于限定的数量" + taskModel.getShootCount() + "个");
                    return;
                }
            }
        }

        //获取限制距离
        int limitedRange = taskModel.getLimitedRange();


        // A limited range of 0 skips the distance check entirely.
        if (limitedRange != 0) {
            //判断定位是否正确，检查图层坐标
            double currentlongitude = 0;
            double currentlatitude = 0;
            // The coordinates come from item 4 as "lat,lng"; text that cannot be parsed leaves
            // them 0, which falls back to the static Location.
            for (CheckItemValues checkItemValue :
                    checkItemValueList) {
                if (checkItemValue.getItem_id() == 4) {
                    final String[] split = checkItemValue.getItem_value().split(",");
                    if (split.length == 2) {
                        try {
                            currentlatitude = Double.valueOf(split[0]);
                            currentlongitude = Double.valueOf(split[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The fallback applies when either parsed value is 0.
            if (currentlongitude == 0 || currentlatitude == 0) {
                currentlongitude = Location.longitude;
                currentlatitude = Location.latitude;
            }
            Logger.i("upload-->lat:" + currentlatitude + " log:" + currentlongitude);
            // Any zero coordinate, from the device or from the slot, stops the upload.
            if (currentlongitude == 0 || currentlatitude == 0 || taskModel.getLongitude() == 0 || taskModel.getLatitude() == 0) {
                Logger.i("未能获取点位定位信息，上传失败。请确认定位服务已打开，且当前网络正常。");
                showToast("未能获取点位定位信息，上传失败。请确认定位服务已打开，且当前网络正常。");
                return;
            }
            //距离超过限制则提示执行失败
            if (GeoUtil.getDistance(Location.longitude, Location.latitude, taskModel.getLongitude(), taskModel.getLatitude()) > limitedRange) {
                showToast("距离点位位置大于" + limitedRange + "米,不能执行任务");
                Logger.i("距离点位位置大于" + limitedRange + "米,不能执行任务");
                return;
            }
        }

        // Sent as mapid with the request.
        String mapId = "bd";
        String netOp = NetworkInfoUtils.getNetworkOperator(mContext);
        String netInfo = NetworkInfoUtils.getNetworkType(mContext);
        String ip = DeviceUtils.getIpAddress(mContext);
        String END_USER_NO = DeviceUtils.getManufacturer();
        String ModName = DeviceUtils.getModel();
        // isSaveAblum mirrors the TaskSaveAblum flag. It changes the video MD5 below, and on
        // success it causes the row to be deleted.
        boolean isSaveAblum = false;
        TaskSaveAblum taskSaveAblum = LitePal.where("taskId = ? and campaign = ?", "" + taskModel.getId(), "" + taskModel.getCampaign()).findFirst(TaskSaveAblum.class);
        if (null == taskSaveAblum) {
            isSaveAblum = false;
        } else {
            isSaveAblum = taskSaveAblum.isSaveAblum();
        }
        // Sent as the text "1" or "0" in every scene item under "local".
        final int isLocal = isSaveAblum ? 1 : 0;

        //拍摄场景
        JSONArray scene_items = new JSONArray();
        // One JSON object per media, in rule order then list order, the same order in which
        // submitFixResult collected the files, unless a missing file was skipped there.
        if (shootRules != null && shootRules.size() > 0) {
            for (int i = 0; i < shootRules.size(); i++) {
                ShootRules shootRule = shootRules.get(i);
                List<MediaInfo> mediaInfos = mediaListByRule.get("" + i);
                for (int j = 0; j < mediaInfos.size(); j++) {
                    MediaInfo mediaInfo = mediaInfos.get(j);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        Logger.i("scene_items--->scene:" + shootRule.getScene());
                        Logger.i("scene_items--->type:" + shootRule.getType());
                        Logger.i("scene_items--->direction:" + shootRule.getDirection());

                        jsonObject.put("scene", shootRule.getScene());
                        jsonObject.put("type", shootRule.getType());

                        Double longitude = mediaInfo.getLongitude();
                        Double latitude = mediaInfo.getLatitude();
                        // time is the capture time formatted with dateFormat. With the album
                        // option on, a video's md5 is the MD5 of time, longitude and latitude
                        // joined as text rather than of the file content.
                        String time = dateFormat.format(new Date(mediaInfo.getTime()));

                        //开启存本地相册的情况，视频类MD5设置
                        if (isSaveAblum == true && mediaInfo.getMimeType() == PictureMimeType.ofVideo()) {
                            final String md5Name = time + longitude + latitude;
                            jsonObject.put("md5", Md5Utils.md5(md5Name));
                        } else {
                            jsonObject.put("md5", mediaInfo.getFileMd5());
                        }
                        Logger.i("scene_items--->latitude:" + latitude + "  longitude:" + longitude);
                        // A media without stored longitude falls back to the current Location; a
                        // resulting value of 0 or less stops the whole upload with a toast.
                        if (longitude != 0) {
                            jsonObject.put("lng", longitude);
                        } else {
                            jsonObject.put("lng", Location.longitude);
                        }
                        // put stored a double above, so the cast reads it back as a number.
                        if ((double) jsonObject.get("lng") <= 0) {
                            showToast("未能获取点位定位信息，上传失败。请确认定位服务已打开，且当前网络正常。");
                            return;
                        }
                        if (latitude != 0) {
                            jsonObject.put("lat", latitude);
                        } else {
                            jsonObject.put("lat", Location.latitude);
                        }
                        if ((double) jsonObject.get("lat") <= 0) {
                            showToast("未能获取点位定位信息，上传失败。请确认定位服务已打开，且当前网络正常。");
                            return;
                        }
                        jsonObject.put("time", time);

                        Logger.i("scene_items--->lat:" + jsonObject.get("lat") + " lng:" + jsonObject.get("lng") + " time:" + jsonObject.get("time"));


                        // The rule's direction value is sent unchanged.
                        jsonObject.put("direction", shootRule.getDirection());

                        Logger.log("scene_items_Direction", "" + shootRule.getDirection());

                        //将本地相册属性放入
                        jsonObject.put("local", isLocal + "");

                    } catch (JSONException e) {
                        Logger.i(e.getMessage());
                        e.printStackTrace();
                    }

                    // The object is added even if a JSONException interrupted it, so it may lack
                    // some keys.
                    scene_items.put(jsonObject);
                }
            }
        } else {
            // Without rules the scene and direction keys are absent; only type, md5, coordinates,
            // local and time are sent.
            for (int i = 0; i < mediaList.size(); i++) {
                MediaInfo mediaInfo = mediaList.get(i);
                JSONObject jsonObject = new JSONObject();
                try {
                    Double longitude = mediaInfo.getLongitude();
                    Double latitude = mediaInfo.getLatitude();
                    String time = dateFormat.format(new Date(mediaInfo.getTime()));

                    //开启存本地相册的情况，视频类MD5设置
                    if (isSaveAblum == true && mediaInfo.getMimeType() == PictureMimeType.ofVideo()) {
                        final String md5Name = time + longitude + latitude;
                        jsonObject.put("md5", Md5Utils.md5(md5Name));
                    } else {
                        jsonObject.put("md5", mediaInfo.getFileMd5());
                    }
                    Logger.i("scene_items--->latitude:" + latitude + "  longitude:" + longitude);
                    // The type comes from the picture type prefix: "image" gives photo, "video"
                    // gives video, and anything else gives sound.
                    if (mediaInfo.getPictureType().startsWith("image")) {
                        jsonObject.put("type", "photo");
                    } else if (mediaInfo.getPictureType().startsWith("video")) {
                        jsonObject.put("type", "video");
                    } else {
                        jsonObject.put("type", "sound");
                    }

                    // The same fallback and positivity check as in the rule branch.
                    if (longitude != 0) {
                        jsonObject.put("lng", longitude);
                    } else {
                        jsonObject.put("lng", Location.longitude);
                    }
                    if ((double) jsonObject.get("lng") <= 0) {
                        showToast("未能获取点位定位信息，上传失败。请确认定位服务已打开，且当前网络正常。");
                        return;
                    }
                    if (latitude != 0) {
                        jsonObject.put("lat", latitude);
                    } else {
                        jsonObject.put("lat", Location.latitude);
                    }
                    if ((double) jsonObject.get("lat") <= 0) {
                        showToast("未能获取点位定位信息，上传失败。请确认定位服务已打开，且当前网络正常。");
                        return;
                    }

                    //将本地相册属性放入
                    jsonObject.put("local", isLocal + "");

                    jsonObject.put("time", time);

                    Logger.i("scene_items--->lat:" + jsonObject.get("lat") + " lng:" + jsonObject.get("lng") + " time:" + jsonObject.get("time"));
                } catch (JSONException e) {
                    Logger.i(e.getMessage());
                    e.printStackTrace();
                }

                scene_items.put(jsonObject);
            }
        }

        //终端属性
        JSONObject jsonObjectdevice = new JSONObject();
        // The MAC and IMEI are MD5-hashed before sending, and an empty or null hash sends an empty
        // string.
        String deviceMAC = Md5Utils.md5(DeviceUtils.getMacAddress(mContext));
        try {
            if (!TextUtils.isEmpty(deviceMAC)) {
                jsonObjectdevice.put("MAC", deviceMAC);
            } else {
                jsonObjectdevice.put("MAC", "");
            }
            String deviceIMEI = Md5Utils.md5(DeviceUtils.getImei(mContext));
            if (deviceIMEI != null) { //IMEI可能为null
                jsonObjectdevice.put("IMEI", deviceIMEI);
            } else {
                jsonObjectdevice.put("IMEI", "");
            }
            // The Android ID is sent as returned, without hashing.
            String devicViewAndroidId = DeviceUtils.getAndroidId(mContext);
            jsonObjectdevice.put("ANDROIDID", devicViewAndroidId);
            String IDFA = "";
            jsonObjectdevice.put("IDFA", IDFA);
        } catch (JSONException e) {
            Logger.i(e.getMessage());
            e.printStackTrace();
        }

        // A dedicated client with body logging for this request only.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //log相关
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);

        loggingInterceptor.setColorLevel(Level.INFO);
        builder.addInterceptor(loggingInterceptor);                                                        //添加OkGo默认debug日志

        // Read, write and connect timeouts are each 36000 seconds.
        builder.readTimeout(36000L, TimeUnit.SECONDS);
        builder.writeTimeout(36000L, TimeUnit.SECONDS);
        builder.connectTimeout(36000L, TimeUnit.SECONDS);

        // The campaign, slot, check items, result and scenes are logged before sending.
        Logger.i("任务的活动ID-->campaign_id:" + taskModel.getCampaign());
        Logger.i("任务的点位ID-->slot_id:" + taskModel.getId());
        Logger.i("check_item_values:" + JsonUtils.toJson(checkItemValueList));
        Logger.i("fix_result:" + fix_code);
        Logger.i("shoot_scene:" + scene_items.toString());

        // Random tasks take this branch. It differs from the other one in its onSuccess log line
        // and in onError, which here goes straight to the network check.
        if (isRandomTask) {
            ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest)
                    uploadRequest(fix_code)
                    .tag(mContext))
                    .client(builder.build()))
                    .headers("auth-token", UserCache.token(mContext)))
                    .params("slot_id", taskModel.getId()))
                    .addFileParams("file", files))
                    .params("check_item_values", JsonUtils.toJson(checkItemValueList)))
                    .params("brand", END_USER_NO))
                    .params("model", ModName))
                    .params("mapid", mapId))
                    .params("ver", "Android APP V4.3.9"))
                    .params("netop", netOp))
                    .params("netinfo", netInfo))
                    .params("ip", ip))
                    .params("shoot_scene", scene_items.toString()))
                    .params("shoot_memo", memoEdit.getText().toString().trim()))
                    .params("deviceinfo", jsonObjectdevice.toString()))
                    .execute(new NewsCallback<AMBaseDto<List<String>>>() {

                        @Override
                        public void onStart(Request<AMBaseDto<List<String>>, ? extends Request> request) {
                            super.onStart(request);
                            showLoading();
                        }

                        @Override
                        public void onSuccess(Response<AMBaseDto<List<String>>> response) {
                            dismissLoading();
                            Logger.i("response:code" + response.code() + " msg" + response.body().msg);
                            // Code 1 means the server accepted the upload: the task status is
                            // updated, and only when that succeeds are leftovers deleted and the
                            // screen closed. Code 0 shows the server message with contact details
                            // and reports it; any other code shows only the message.
                            if (response.body().code == 1) {

                                showToast(response.body().msg);
                                // The closing steps run only in the success callback of this
                                // status update.
                                UpdateTaskHelper.getInstance().update(mContext, taskModel.getId(), 3, "", new UpdateTaskHelper.CallBack() {
                                    @Override
                                    public void success(UpdateTask updateTask) {

                                        deleteUnusedMediaFiles();
                                        // 删除任务相关的所有数据
                                        try {
                                            // Draft rows are deleted by the restored draft's id.
                                            // Exceptions here are ignored, so the screen still
                                            // closes.
                                            LitePal.deleteAll(TaskUploadQueue.class, "id = ?", String.valueOf(uploadQueue.getId()));
                                            LitePal.deleteAll(CheckItemValues.class, "taskuploadqueue_id = ?", String.valueOf(uploadQueue.getId()));
                                            LitePal.deleteAll(TaskItemValues.class, "taskuploadqueue_id = ?", String.valueOf(uploadQueue.getId()));
                                            LitePal.deleteAll(MediaInfo.class, "taskuploadqueue_id = ?", String.valueOf(uploadQueue.getId()));
                                        } catch (Exception ignore) {
                                        }

                                        //如果开启了保存本地文件，上传任务后清除历史保存信息
                                        if (isLocal == 1) {
                                            // The album flag row is removed once its upload is
                                            // done.
                                            taskSaveAblum.delete();
                                        }

                                        // The screen closes with RESULT_OK before TaskUpdateEvent
                                        // is posted.
                                        ActivityNavigator.finishWithResult(mContext, Activity.RESULT_OK);
                                        Logger.i("EventBus.getDefault().post(new TaskUpdateEvent());");
                                        EventBus.getDefault().post(new TaskUpdateEvent());
                                    }
                                });
                            } else if (response.body().code == 0) {
                                // The same contact-detail choice as for capture failures: popup
                                // when tel is present, toast for wx alone.
                                if (!TextUtils.isEmpty(wx) && !TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            response.body().msg + "您可以通过电话: " +
                                                    tel + " 或 微信: " +
                                                    wx +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopupWindow();
                                } else if (!TextUtils.isEmpty(wx)) {
                                    showToast(response.body().msg + "您可以通过微信: " + wx + " 联系客服获得及时支持。");
                                } else if (!TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            response.body().msg + "您可以通过电话: " +
                                                    tel +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopupWindow();
                                } else {
                                    showToast(response.body().msg);
                                }
                                // The failure is reported with the current time and upload_time,
                                // both formatted with dateFormat.
                                uploadErr(ExecutionFixActivity.this, "upload", "立即上传", dateFormat.format(new Date()), upload_time, response.body().msg);
                            } else {
                                showToast(response.body().msg);
                            }
                        }

                        @Override
                        public void onError(Response<AMBaseDto<List<String>>> response) {
                            // Loading is dismissed before any message is shown.
                            super.onError(response);
                            dismissLoading();
                            Logger.i(response.getException().toString());
                            // With network, the failure gets a contact message and an error
                            // report; without it the user is told to save a draft.
                            if (NetworkUtil.isNetworkAvailable(ExecutionFixActivity.this)) {
                                if (!TextUtils.isEmpty(wx) && !TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            "上传失败。您可以通过电话: " +
                                                    tel + " 或 微信: " +
                                                    wx +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopupWindow();
                                } else if (!TextUtils.isEmpty(wx)) {
                                    showToast("上传失败。您可以通过微信: " + wx + " 联系客服获得及时支持。");
                                } else if (!TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            "上传失败。您可以通过电话: " +
                                                    tel +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopupWindow();
                                } else {
                                    showToast("上传失败");
                                }
                                // The report text joins the exception with the message from
                                // response.getRawResponse().
                                uploadErr(ExecutionFixActivity.this, "upload", "立即上传", dateFormat.format(new Date()), upload_time, response.getException().toString() + (response.getRawResponse() != null ? response.getRawResponse().message() : ""));
                                // The exception text and the raw response message are logged
                                // together.
                                Logger.log("error", response.getException().toString() + (response.getRawResponse() != null ? response.getRawResponse().message() : ""));
                            } else {
                                showAlert("当前无网络，请先点击“保存草稿”按钮保存已拍摄的影像，待网络正常后在\"待执行\"、“执行中”或“被驳回”任务列表中找到后重新上传。");
                            }
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }
                    });
        } else {
            ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest)
                    uploadRequest(fix_code)
                    .tag(mContext))
                    .client(builder.build()))
                    .headers("auth-token", UserCache.token(mContext)))
                    .params("slot_id", taskModel.getId()))
                    .addFileParams("file", files))
                    .params("check_item_values", JsonUtils.toJson(checkItemValueList)))
                    .params("brand", END_USER_NO))
                    .params("model", ModName))
                    .params("mapid", mapId))
                    .params("ver", "Android APP V4.3.9"))
                    .params("netop", netOp))
                    .params("netinfo", netInfo))
                    .params("ip", ip))
                    .params("shoot_scene", scene_items.toString()))
                    .params("shoot_memo", memoEdit.getText().toString().trim()))
                    .params("deviceinfo", jsonObjectdevice.toString()))
                    .execute(new NewsCallback<AMBaseDto<List<String>>>() {

                        // Same request as the random branch; it differs only in onSuccess's log
                        // line and the extra connection check in onError.
                        @Override
                        public void onStart(Request<AMBaseDto<List<String>>, ? extends Request> request) {
                            super.onStart(request);
                            showLoading();
                        }

                        @Override
                        public void onSuccess(Response<AMBaseDto<List<String>>> response) {
                            dismissLoading();
                            // Logs the body's code, not the HTTP status.
                            Logger.i("response:code" + response.body().code + " msg" + response.body().msg);
                            // Same handling of codes 1, 0 and others as the random branch.
                            if (response.body().code == 1) {

                                showToast(response.body().msg);
                                // As above, the cleanup and closing run only after this status
                                // update succeeds.
                                UpdateTaskHelper.getInstance().update(mContext, taskModel.getId(), 3, "", new UpdateTaskHelper.CallBack() {
                                    @Override
                                    public void success(UpdateTask updateTask) {

                                        deleteUnusedMediaFiles();
                                        // 删除任务相关的所有数据
                                        try {
                                            LitePal.deleteAll(TaskUploadQueue.class, "id = ?", String.valueOf(uploadQueue.getId()));
                                            LitePal.deleteAll(CheckItemValues.class, "taskuploadqueue_id = ?", String.valueOf(uploadQueue.getId()));
                                            LitePal.deleteAll(TaskItemValues.class, "taskuploadqueue_id = ?", String.valueOf(uploadQueue.getId()));
                                            LitePal.deleteAll(MediaInfo.class, "taskuploadqueue_id = ?", String.valueOf(uploadQueue.getId()));
                                        } catch (Exception ignore) {
                                        }

                                        //如果开启了保存本地文件，上传任务后清除历史保存信息
                                        if (isLocal == 1) {
                                            taskSaveAblum.delete();
                                        }

                                        ActivityNavigator.finishWithResult(mContext, Activity.RESULT_OK);
                                        Logger.i("EventBus.getDefault().post(new TaskUpdateEvent());");
                                        EventBus.getDefault().post(new TaskUpdateEvent());
                                    }
                                });
                            } else if (response.body().code == 0) {
                                if (!TextUtils.isEmpty(wx) && !TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            response.body().msg + "您可以通过电话: " +
                                                    tel + " 或 微信: " +
                                                    wx +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopupWindow();
                                } else if (!TextUtils.isEmpty(wx)) {
                                    showToast(response.body().msg + "您可以通过微信: " + wx + " 联系客服获得及时支持。");
                                } else if (!TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            response.body().msg + "您可以通过电话: " +
                                                    tel +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopupWindow();
                                } else {
                                    showToast(response.body().msg);
                                }
                                uploadErr(ExecutionFixActivity.this, "upload", "立即上传", dateFormat.format(new Date()), upload_time, response.body().msg);
                            } else {
                                showToast(response.body().msg);
                            }
                        }

                        @Override
                        public void onError(Response<AMBaseDto<List<String>>> response) {
                            super.onError(response);
                            dismissLoading();
                            // A ConnectionShutdownException in the message, or a
                            // StreamResetException, is treated as lost network: the draft advice
                            // shows and nothing is reported.
                            if (response != null && response.getException() != null && response.getException().getMessage() != null &&
                                    response.getException().getMessage().contains("okhttp3.internal.http2.ConnectionShutdownException") ||
                                    response.getException() instanceof StreamResetException) {
                                showAlert("当前无网络，请先点击“保存草稿”按钮保存已拍摄的影像，待网络正常后在\"待执行\"、“执行中”或“被驳回”任务列表中找到后重新上传。");
                                return;
                            }
                            // Otherwise the same network check and reporting as the random branch.
                            if (NetworkUtil.isNetworkAvailable(ExecutionFixActivity.this)) {
                                if (!TextUtils.isEmpty(wx) && !TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            "上传失败。您可以通过电话: " +
                                                    tel + " 或 微信: " +
                                                    wx +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopupWindow();
                                } else if (!TextUtils.isEmpty(wx)) {
                                    showToast("上传失败。您可以通过微信: " + wx + " 联系客服获得及时支持。");
                                } else if (!TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            "上传失败。您可以通过电话: " +
                                                    tel +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopupWindow();
                                } else {
                                    showToast("上传失败");
                                }
                                uploadErr(ExecutionFixActivity.this, "upload", "立即上传", dateFormat.format(new Date()), upload_time, response.getException().toString() + (response.getRawResponse() != null ? response.getRawResponse().message() : ""));
                            } else {
                                showAlert("当前无网络，请先点击“保存草稿”按钮保存已拍摄的影像，待网络正常后在\"待执行\"、“执行中”或“被驳回”任务列表中找到后重新上传。");
                            }
                            // The error is logged after the branch above, whichever message was
                            // shown.
                            Logger.log("error", response.getException().toString() + (response.getRawResponse() != null ? response.getRawResponse().message() : ""));
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }
                    });
        }
    }

    /** The upload request: Constants.uploadFixUrl with fix_code sent unchanged as fix_result. */
    protected PostRequest uploadRequest(int fix_code) {
        return OkGo.post(Constants.uploadFixUrl).params("fix_result", fix_code);
    }

    /** A repair result must be chosen before saving or uploading. */
    protected boolean hasFixResult() {
        return true;
    }

    /**
     * Collects valid item 3 and item 4 entries and returns true only when exactly two qualify,
     * normally one of each.
     */
    private boolean hasCompleteItems(List<CheckItemValues> checkItems) {
        List<CheckItemValues> list = new ArrayList<>();
        for (CheckItemValues checkItem :
                checkItems) {

            // Item 3 counts when its value is non-empty.
            if (checkItem.getItem_id() == 3) {
                if (!TextUtils.isEmpty(checkItem.getItem_value())) {
                    list.add(checkItem);
                }
            }
            if (checkItem.getItem_id() == 4) {
                if (!TextUtils.isEmpty(checkItem.getItem_value())) {
                    String[] temp = checkItem.getItem_value().split(",");
                    if (temp.length == 2 && Double.valueOf(temp[0]) > 0 && Double.valueOf(temp[1]) > 0) {
                        list.add(checkItem);
                    }
                }
            }
        }
        // With a fresh list built in submitFixResult, both items are present, so only their values
        // decide.
        return list.size() == 2;
    }

    /**
     * Sends an error report with the operation, times, response text, hashed device ids, network,
     * storage and memory figures. If the server answers with a code other than 1, or the request
     * fails, the same fields are saved locally as an ErrorRecord.
     */
    public void uploadErr(Context context, String op_type, String op_content, String exc_time, String upload_time,
                          String response) {
        JSONObject jsonObject = new JSONObject();
        // The identifiers are hashed as in uploadFix, and an empty hash is sent as "".
        String mac = Md5Utils.md5(DeviceUtils.getMacAddress(mContext));
        String imei;
        try {
            if (!TextUtils.isEmpty(mac))
                jsonObject.put("MAC", mac);
            else
                jsonObject.put("MAC", "");
            //IMEI
            imei = Md5Utils.md5(DeviceUtils.getImei(mContext));
            if (imei != null) {
                jsonObject.put("IMEI", imei);
            } else {
                jsonObject.put("IMEI", "");
            }
            String android_id = DeviceUtils.getAndroidId(mContext);
            jsonObject.put("ANDROIDID", android_id);
        } catch (JSONException e) {
            Logger.i(e.getMessage());
            e.printStackTrace();
        }
        //网络类型
        final String netop = NetworkInfoUtils.getNetworkOperator(mContext);
        final String netinfo = NetworkInfoUtils.getNetworkType(mContext);
        //手机型号
        final String brand = DeviceUtils.getManufacturer();
        final String model = DeviceUtils.getModel();

        // Storage figures are read from external storage with StatFs.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long totalBlocks = stat.getBlockCount();
        long blockSize = stat.getBlockSize();
        long mTotalBlocks = stat.getAvailableBlocks();
        long sFree = stat.getFreeBlocks();
        // free is free blocks times block size; for example 1000 blocks of 4096 bytes give 4096000
        // bytes.
        final long free = sFree * blockSize;

        ActivityManager activityManager = (ActivityManager) getSystemService(
                ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        // mem is total RAM, and mem_used is total minus available.
        final long mem = info.totalMem;
        final long memused = info.totalMem - info.availMem;

        // process_num is the number of running app processes the ActivityManager returns to this
        // app.
        final int mProcess_num = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses().size();

        // The request carries the caller's tag and the user's auth token along with every
        // collected figure.
        PostRequest postRequest = OkGo.post(Constants.err)
                .tag(context)
                .headers("auth-token", UserCache.token(context))
                .params("op_type", op_type)
                .params("op_content", op_content)
                .params("exc_time", exc_time)
                .params("upload_time", upload_time)
                .params("response", response)
                .params("device_info", jsonObject.toString())
                .params("brand", brand)
                .params("model", model)
                .params("netinfo", netinfo)
                .params("netop", netop)
                .params("os", "Android")
                .params("free", free)
                .params("mem", mem)
                .params("mem_used", memused)
                .params("process_num", mProcess_num)
                .params("total_size", total_size)
                .params("ver", "Android APP V4.3.9");
        // The callback only stores the report locally; it shows nothing to the user.
        NewsCallback<AMBaseDto<Empty>> responseNewsCallback = new NewsCallback<AMBaseDto<Empty>>() {
            @Override
            public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(Response<AMBaseDto<Empty>> result) {
                // A reply whose code is not 1 is stored as an ErrorRecord with the same fields as
                // the request.
                if (result.body().code != 1) {
                    //错误记录
                    ErrorRecord errorRecord = new ErrorRecord();
                    errorRecord.setOp_type(op_type);
                    errorRecord.setOp_content(op_content);
                    errorRecord.setExc_time(exc_time);
                    errorRecord.setUpload_time(upload_time);
                    errorRecord.setResponse(response);
                    errorRecord.setDevice_info(jsonObject.toString());
                    errorRecord.setBrand(brand);
                    errorRecord.setModel(model);
                    errorRecord.setNetinfo(netinfo);
                    errorRecord.setNetop(netop);
                    errorRecord.setOs("Android");
                    errorRecord.setFree(free);
                    errorRecord.setMem(mem);
                    errorRecord.setMem_used(memused);
                    errorRecord.setProcess_num(mProcess_num);
                    errorRecord.setTotal_size(total_size);
                    errorRecord.setVer("Android APP V4.3.9");
                    errorRecord.save();
                }
            }

            @Override
            public void onError(Response<AMBaseDto<Empty>> result) {
                // A failed request is stored the same way, so no report is lost when offline.
                super.onError(result);
                //错误记录
                ErrorRecord errorRecord = new ErrorRecord();
                errorRecord.setOp_type(op_type);
                errorRecord.setOp_content(op_content);
                errorRecord.setExc_time(exc_time);
                errorRecord.setUpload_time(upload_time);
                errorRecord.setResponse(response);
                errorRecord.setDevice_info(jsonObject.toString());
                errorRecord.setBrand(brand);
                errorRecord.setModel(model);
                errorRecord.setNetinfo(netinfo);
                errorRecord.setNetop(netop);
                errorRecord.setOs("Android");
                errorRecord.setFree(free);
                errorRecord.setMem(mem);
                errorRecord.setMem_used(memused);
                errorRecord.setProcess_num(mProcess_num);
                errorRecord.setTotal_size(total_size);
                errorRecord.setVer("Android APP V4.3.9");
                errorRecord.save();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        };
        postRequest.execute(responseNewsCallback);
    }

    /**
     * 读取相机最高像素
     */
    private void readMaxPictureSize() {
        // Opens the default camera only to read its parameters and releases it right away;
        // Camera.open throws if the camera is in use.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // the camera is only needed for reading its parameters
        camera.release();
        // Supported picture sizes, not preview sizes, decide cameraPixels.
        List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();
        int max = 0;
        if (sizeList != null && sizeList.size() > 0) {
            // The largest single side across all sizes; for example 4000x3000 and 1920x1080 give
            // 4000.
            max = Math.max(sizeList.get(0).height, sizeList.get(0).width);
            for (int i = 1; i < sizeList.size(); i++) {
                int w = sizeList.get(i).width;
                if (w > max) {
                    max = w;
                }
                int h = sizeList.get(i).height;
                if (h > max) {
                    max = h;
                }
            }
            // Every capture path compares this against imgQualityRes or vdoQualityRes with a
            // strict greater-than.
            cameraPixels = max;
        } else {
            // No sizes gives 0, which fails any positive threshold.
            cameraPixels = 0;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears memo focus whenever the screen pauses.
        clearMemoFocus();
    }

    @Override
    public void onBackPressed() {
        // Deletes the files of every media captured or restored here that is not in the restored
        // draft's media, then leaves. Files saved in the draft survive, while new unsaved ones are
        // removed.
        try {
            List<MediaInfo> temp = new ArrayList<>();
            // Without a restored draft, temp stays empty and every tracked file is deleted.
            if (uploadQueue!= null && uploadQueue.getMedia() != null) {
                temp.addAll(uploadQueue.getMedia());
            }

            for (MediaInfo media :
                    allMediaList) {
                if (!temp.contains(media)) {
                    File file = new File(media.getPath());
                    // exists() || isFile() attempts the delete whenever the path exists; the try
                    // around the loop catches any failure.
                    if (file.exists() || file.isFile())
                        file.delete();
                    File fileT = new File(media.getCutPath());
                    if (fileT.exists() || fileT.isFile())
                        fileT.delete();
                    File fileZ = new File(media.getCompressPath());
                    if (fileZ.exists() || fileZ.isFile())
                        fileZ.delete();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // super is called after the cleanup, so the files are gone before the activity closes.
        super.onBackPressed();
    }

    /**
     * Only detaches locationListener; it does not call stop() on the service.
     */
    private void destroyLocationService() {
        if (locationService != null) {
            locationService.removeListener(locationListener);
            Log.d("onReceiveLocation", "销毁定位控件");
            Logger.i("销毁定位控件");
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the location listener and unregisters from EventBus, so no AudioDoneEvent
        // reaches a destroyed screen.
        super.onDestroy();
        destroyLocationService();
        // The isRegistered check matches the guarded register in initData.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
