/*
 * Lists fix tasks fetched page by page from the server, and uploads locally saved task drafts in
 * bulk. Listing runs refresh, then loadData or loadMore, then loadTasks or loadSettlementTask, and
 * taskCallback feeds each page to setData and the adapter. Bulk upload runs uploadSavedTasks, a
 * confirm dialog, filterQueues for the shoot-count check, uploadQueues for the distance and
 * location checks, then one uploadQueue post per queue; failed posts are reported through
 * uploadErr. The shared params field is null until refresh first runs, and uploadedCount is shared
 * by the asynchronous callbacks of one batch to drive the progress dialog. EventBus registration
 * in initView is paired with unregistration in onDestroy.
 */
package com.callelor.torrelia.fragment;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.activity.ExecutionFixActivity;
import com.callelor.torrelia.adapter.FixAdapter;
import com.callelor.torrelia.common.Configs;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.MyTaskParams;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.TaskHallParams;
import com.callelor.torrelia.common.TaskHelper;
import com.callelor.torrelia.common.TaskParams;
import com.callelor.torrelia.common.TaskStatus;
import com.callelor.torrelia.common.TaskType;
import com.callelor.torrelia.common.TaskUploadParams;
import com.callelor.torrelia.common.UpdateTaskHelper;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.CheckItemValues;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.ErrorRecord;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.ShootRules;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.entity.Task.TaskModel;
import com.callelor.torrelia.entity.TaskSaveAblum;
import com.callelor.torrelia.entity.TaskUploadQueue;
import com.callelor.torrelia.entity.UpdateTask;
import com.callelor.torrelia.entity.User;
import com.callelor.torrelia.event.TaskNotifyEvent;
import com.callelor.torrelia.event.TaskUpdateEvent;
import com.callelor.torrelia.popup.ErrorPopup;
import com.callelor.torrelia.util.ConfigPrefs;
import com.callelor.torrelia.util.DeviceUtils;
import com.callelor.torrelia.util.FileUtils;
import com.callelor.torrelia.util.Logger;
import com.callelor.torrelia.util.Md5Utils;
import com.callelor.torrelia.util.NetworkInfoUtils;
import com.callelor.torrelia.util.NetworkUtil;
import com.callelor.torrelia.util.cache.CacheSizeHelper;
import com.callelor.torrelia.widget.CalendarDialog;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.luck.picture.lib.config.PictureMimeType;
import com.alvolio.android.open.base.BaseFragment;
import com.alvolio.android.open.tool.DateUtils2;
import com.alvolio.android.open.tool.GeoUtil;
import com.alvolio.android.open.tool.JsonUtils;
import com.alvolio.android.open.tool.ToastUtils;
import com.alvolio.android.open.widget.EmptyLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
 * Uses mContext, isActive, isViewReady and TAG from BaseFragment; isActive is set only while this
 * page is visible, so the EventBus handlers act only for the shown list.
 */
public class FixFragment extends BaseFragment {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private EmptyLayout emptyLayout;
    private FixAdapter adapter;
    /**
     * Filter and paging object chosen in refresh according to type; taskCallback advances its page
     * and loadTasks turns its fields into request parameters.
     */
    private TaskParams params;

    private LinearLayout taskInfoLayout;
    private TextView taskCalendarView;              // 任务日历、时间选择
    private TextView taskFlowView;
    private TextView uploadsView;                   // 任务一键上传

    private TextView onlyUploadsView;               // 仅上传

    /**
     * Decides which params object refresh picks and which actions it shows, and is handed to
     * FixAdapter.
     */
    private int type;                               // 列表类型
    /**
     * Only the first page loads in initData; the other pages load when setUserVisibleHint reports
     * them visible.
     */
    private boolean isFirstItem;                    // 是否首版块

    /**
     * Overwritten in filterQueues by the model matched for each queue, so it holds the rules of
     * the last match.
     */
    private List<ShootRules> shootRules;            // 必拍项（分类别拍照）
    /**
     * Counts queues finished in the current batch: skipped ones, successful responses and failed
     * responses all count, and reaching the batch total closes the progress dialog.
     */
    private int uploadedCount = 0;                  // 已上传任务数

    /**
     * Keyed by shoot-rule index as a string ("0", "1", ...); entries are replaced for each queue,
     * and only indexes below the current rule count are read back.
     */
    private HashMap<String, List<MediaInfo>> mediaMap = new HashMap<>(); // 按分类管理的影像文件

    /**
     * Read from preferences in initEvent; which of the two is non-empty decides whether an upload
     * failure shows a popup or a toast and which contact text it carries.
     */
    private String tel, weChat;                     // 联系电话 微信号

    /**
     * When positive, refresh hides both action bars and loading uses the settlement endpoint
     * instead of the filtered list.
     */
    private int settlementTaskId;                   // 结算任务ID，大于0时加载结算任务

    /**
     * Sum of the three sizes reported by CacheSizeHelper; stays 0 until that callback arrives, and
     * is sent with every error report.
     */
    private long total_size;

    /**
     * Sets no arguments itself; initView reads getArguments() without a null check, so a Bundle
     * with type, isFirstItem and settlementTaskId has to be attached before the view is created.
     */
    public static FixFragment newInstance() {
        FixFragment fragment = new FixFragment();

        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_task;
    }

    @Override
    public void initView(Bundle savedInstanceState, View v) {
        // Keys that are absent read as 0 or false, so a missing settlementTaskId selects the
        // normal list.
        Bundle bundle = getArguments();
        type = bundle.getInt("type");
        isFirstItem = bundle.getBoolean("isFirstItem");
        settlementTaskId = bundle.getInt("settlementTaskId");
        swipeRefresh = v.findViewById(R.id.swipe_refresh_layout);
        recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter starts with no data; setData fills it after the first response.
        adapter = new FixAdapter(null, type);
        recyclerView.setAdapter(adapter);

        emptyLayout = v.findViewById(R.id.empty_layout);

        taskInfoLayout = v.findViewById(R.id.ll_task_info);
        taskCalendarView = v.findViewById(R.id.tv_task_calendar);
        taskFlowView = v.findViewById(R.id.tv_task_info_flow);
        uploadsView = v.findViewById(R.id.tv_task_uploads);

        onlyUploadsView = v.findViewById(R.id.tv_only_task_uploads);

        // Role, mobile and user id go to the adapter once, at view creation.
        User user = UserCache.user(mContext);
        adapter.setRole(user.getRole());
        adapter.setMobile(user.getMobile());
        adapter.setUserId(user.getUser_id());

        // params is still null at this point, so the calendar tab shows its default label.
        updateTabSelection(0);

        // Needed for onMessageEvent and onTaskEvent to receive posts; undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initEvent() {
        // A pull refresh goes through refresh, which resets the page to 1.
        swipeRefresh.setOnRefreshListener(this::refresh);

        emptyLayout.setOnEmptyLayoutClickListener(this::onEmptyRetry);

        // Load more reuses the page number that taskCallback advanced after the previous response.
        adapter.setOnLoadMoreListener(this::loadMore, recyclerView);

        taskCalendarView.setOnClickListener(this::onCalendarClick);

        taskFlowView.setOnClickListener(this::onTaskFlowClick);

        uploadsView.setOnClickListener(this::onUploadsClick);

        // 仅上传
        onlyUploadsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uploads the saved queues whose stored task status equals the current list
                // status, and does so only for the rejected-retask and in-execution statuses; any
                // other status does nothing, and exceptions are only printed.
                if (NetworkUtil.isNetworkAvailable(getActivity())) {
                    try {
                        if (params.getStatus() == TaskStatus.DISMISSAL_OF_RETASK || params.getStatus() == TaskStatus.TASK_EXECUTION) {
                            uploadSavedTasks(params.getStatus());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showToast("当前无网络连接");
                }
            }
        });

        // Size is computed asynchronously; the callback only stores the sum in total_size.
        CacheSizeHelper.getInstance()
                .setCallback(new CacheSizeHelper.SizeCallback() {
                    @Override
                    public void onSizeResult(long dataSize, long cacheSize, long extSize) {
                        total_size = dataSize + cacheSize + extSize;
                    }
                })
                .init(getActivity());

        // Contact details are read once here and reused by every later failure message.
        weChat = ConfigPrefs.getString(getActivity(), Configs.DeviceInfo.wx);
        tel = ConfigPrefs.getString(getActivity(), Configs.DeviceInfo.tel);
    }

    @Override
    public void initData() {
        // Only the first tab loads at once; the other tabs wait until they become visible.
        if (this.isFirstItem) {
            isActive = true;
            refresh();
        }
    }

    /**
     * Every empty-layout state retries with a full refresh from page 1.
     */
    private void onEmptyRetry(int emptyLayoutState) {
        refresh();
    }

    // 任务日历
    private void onCalendarClick(View view) {

        // The dialog receives the current list's task type, and a picked date comes back through
        // applyTaskDate.
        CalendarDialog dialog = new CalendarDialog(mContext);
        dialog.setTaskType(params.getType());
        dialog.setOnDateSelectListener(this::applyTaskDate);
        dialog.show();
    }

    /**
     * Edits the MyTaskParams object; a picked day d becomes both the take start and take end, and
     * the start and end dates are cleared, so refresh reloads page 1 for that single day.
     */
    private void applyTaskDate(String date) {
        TaskParams params = MyTaskParams.get();
        if (params != null) {
            params.setStartDate("");
            params.setEndDate("");
            params.setTakeStartDate(date);
            params.setTakeEndDate(date);

            updateTabSelection(0);
            refresh();
        }
    }

    // 清除日期筛选并刷新
    private void onTaskFlowClick(View view) {
        // Clears all four date filters on the MyTaskParams object and selects the flow tab before
        // reloading.
        TaskParams params = MyTaskParams.get();
        if (params != null) {
            params.setStartDate("");
            params.setEndDate("");
            params.setTakeStartDate("");
            params.setTakeEndDate("");

            updateTabSelection(1);
            refresh();
        }
    }

    // 任务一键上传
    private void onUploadsClick(View view) {
        // This button always asks for queues stored with task status 7, whatever the current list
        // status is.
        updateTabSelection(2);
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            try {
                uploadSavedTasks(7);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showToast("当前无网络连接");
        }

    }

    // 批量上传本地任务（7待执行/3执行中/6被驳回）
    private void uploadSavedTasks(int type) {
        // Selects this account's queue rows that have the given task status and status 0; a
        // successful upload sets status to 1, so uploaded rows drop out of this query.
        String account = UserCache.user(getActivity()).getAccount();
        String where = "taskStatus = ? and status = 0 and account = ?";
        List<TaskUploadQueue> taskUploadQueues = LitePal.where(where, String.valueOf(type), account).find(TaskUploadQueue.class);
        // With no rows only a toast is shown; otherwise the dialog names the list, using a generic
        // label for a status other than 6, 3 or 7.
        if (taskUploadQueues.size() > 0) {
            StringBuffer message = new StringBuffer();
            message.append("将对“");
            if (type == 6) {
                message.append("被驳回");
            } else if (type == 3) {
                message.append("执行中");
            } else if (type == 7) {
                message.append("待执行");
            } else {
                message.append("设备中");
            }
            message.append("”中的“已保存”的全部任务进行上传操作，请仔细确认。");
            // Confirm passes the whole queried list on to filterQueues; cancel only dismisses the
            // dialog.
            new AlertDialog.Builder(mContext)
                    .setMessage(message)
                    .setNegativeButton("取消", (dialogInterface, i) -> cancelUploadDialog(dialogInterface, i))
                    .setPositiveButton("确定", (dialogInterface, i) -> confirmUploadSaved(taskUploadQueues, dialogInterface, i))
                    .show();
        } else {
            showToast("暂无已保存任务");
        }
    }

    private static void cancelUploadDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The dialog and button index are unused; the queues captured when the dialog was built are
     * checked.
     */
    private void confirmUploadSaved(List<TaskUploadQueue> selectedTaskUploadQueue, DialogInterface dialog, int which) {
        filterQueues(selectedTaskUploadQueue);
    }

    //过滤低于或超过最低或最高拍摄影像文件数量的任务队列
    private void filterQueues(List<TaskUploadQueue> taskUploadQueues) {
        Iterator<TaskUploadQueue> iterator = taskUploadQueues.iterator();
        List<TaskUploadQueue> selectedTaskUploadQueue = new ArrayList<>();
        TaskModel selectedModel = null;
        while (iterator.hasNext()) {
            TaskUploadQueue uploadQueue = iterator.next();
            TaskModel model = null;
            // There is no break, so when several models match, the last one wins.
            if (adapter.getData() != null && adapter.getData().size() > 0) {
                for (TaskModel m : adapter.getData()) {
                    if (m.getId() == uploadQueue.getSlotId() && m.getCampaign() == uploadQueue.getCampaignId()) {
                        // If no model matches this queue, the field keeps the previous queue's
                        // rules, but the null check on model below keeps them from being used.
                        shootRules = m.getShootRules();
                        model = m;
                    }
                }
            }

            if (null != model && null != shootRules && shootRules.size() > 0) { //分类别拍照
                //遍历判断其下每个分类别的影像的个数是否满足要求的最小拍摄个数
                for (int i = 0; i < shootRules.size(); i++) {
                    //根据任务ID,拍摄规则分类，从数据库中查找对应的影像文件
                    String where = "taskuploadqueue_id = ? and shootrulestypes = ?";
                    // The shootrulestypes column holds the rule index as a string, so rule i is
                    // queried with i + "".
                    List<MediaInfo> mediaList = LitePal.where(where, String.valueOf(uploadQueue.getId()), i + "").find(MediaInfo.class);
                    List<MediaInfo> keptMedia = new ArrayList<>();
                    if (mediaList != null && mediaList.size() > 0) {
                        Iterator<MediaInfo> mediaIterator = mediaList.iterator();
                        while (mediaIterator.hasNext()) {
                            MediaInfo mediaInfo = mediaIterator.next();
                            //比较缓存的MD5值是否等于重新获取的MD5值(判断文件是否被修改)
                            if (mediaInfo.getFileMd5().equals(FileUtils.getFileMd5(mediaInfo.getPath()))) {
                                keptMedia.add(mediaInfo);
                            } else {
                                //删除原文件、裁剪文件和压缩文件
                                try {
                                    File f = new File(mediaInfo.getPath());
                                    if (f.exists() || f.isFile()) {
                                        f.delete();
                                    }
                                    File cutFile = new File(mediaInfo.getCutPath());
                                    if (cutFile.exists() || cutFile.isFile()) {
                                        cutFile.delete();
                                    }

                                    File compressFile = new File(mediaInfo.getCompressPath());
                                    if (compressFile.exists() || compressFile.isFile()) {
                                        compressFile.delete();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mediaIterator.remove();
                            }
                        }
                    }
                    // Only kept media go into the map entry for index i, replacing whatever an
                    // earlier queue stored there.
                    mediaMap.put(i + "", keptMedia);
                }
                // Totals the kept media across every rule index of this model.
                ArrayList<MediaInfo> mediaInfos = new ArrayList<>();
                for (int i = 0; i < shootRules.size(); i++) {
                    mediaInfos.addAll(mediaMap.get(i + ""));
                }
                // A shoot count of 0 means no limit. With a count of 5, seven kept files flag the
                // queue as over and three flag it as under, while exactly five passes.
                if (model.getShootCount() != 0 && model.getShootCount() <
                        mediaInfos.size()) {
                    selectedTaskUploadQueue.add(uploadQueue);
                    // The first flagged model supplies the id, area and slot number shown in the
                    // warning.
                    if (null == selectedModel) {
                        selectedModel = model;
                    }
                    Logger.log("taskFragmet", "拍摄影像文件总数,超过限定的数量" + model.getShootCount()
                            + "个" + uploadQueue.getMedia().size());
                } else if (model.getShootCount() != 0 && model.getShootCount() >
                        mediaInfos.size()) {
                    selectedTaskUploadQueue.add(uploadQueue);
                    if (null == selectedModel) {
                        selectedModel = model;
                    }
                    Logger.log("taskFragmet", "拍摄影像文件总数,低于限定的数量" + model.getShootCount()
                            + "个" + uploadQueue.getMedia().size());
                }
            } else if (model != null) { //不分类别拍照
                //拍摄个数限制验证
                String where = "taskuploadqueue_id = ? ";
                // This branch counts every media row of the queue, with no split by rule and no
                // MD5 check.
                List<MediaInfo> mediaList = LitePal.where(where, String.valueOf
                        (uploadQueue.getId())).find(MediaInfo.class);

                if (model.getShootCount() != 0 && model.getShootCount() <
                        mediaList.size()) {
                    selectedTaskUploadQueue.add(uploadQueue);
                    if (null == selectedModel) {
                        selectedModel = model;
                    }
                    Logger.log("taskFragmet", "拍摄影像文件总数,超过限定的数量" + model.getShootCount()
                            + "个" + mediaList.size());
                } else if (model.getShootCount() != 0 && model.getShootCount() >
                        mediaList.size()) {
                    selectedTaskUploadQueue.add(uploadQueue);
                    if (null == selectedModel) {
                        selectedModel = model;
                    }
                    Logger.log("taskFragmet", "拍摄影像文件总数,低于限定的数量" + model.getShootCount()
                            + "个" + mediaList.size());
                }
            }
        }
        // If nothing is flagged, all queues upload at once; otherwise the flagged ones are taken
        // out and the user is asked about the rest.
        if (selectedTaskUploadQueue.size() == 0 && selectedModel == null) {
            uploadQueues(taskUploadQueues);
        } else {
            // Removal works because the flagged entries are the same instances taken from this
            // list.
            for (TaskUploadQueue taskUploadQueue : selectedTaskUploadQueue) {
                taskUploadQueues.remove(taskUploadQueue);
            }
            // The area text is the region name followed by the location that TaskHelper.locate
            // builds from the model's three locate fields.
            String area = String.format("%s%s",
                    selectedModel.getRegionName(),
                    TaskHelper.locate(selectedModel.getLocate1(),
                            selectedModel.getLocate2(),
                            selectedModel.getLocate3()));

            // Names the first flagged model and the number of flagged slots, then asks whether to
            // upload the compliant ones.
            StringBuilder message = new StringBuilder()
                    .append("任务ID为")
                    .append(selectedModel.getId())
                    .append(",在")
                    .append(area)
                    .append("(").append(selectedModel.getSlotNo()).append(")")
                    .append("等").append(selectedTaskUploadQueue.size()).append("个点位")
                    .append("的影像文件未达到限定数，你确定继续上传符合拍摄要求的点位吗？");

            // Confirm uploads only the compliant queues that remain; cancel uploads nothing.
            new AlertDialog.Builder(mContext)
                    .setMessage(message.toString())
                    .setNegativeButton("取消", (dialogInterface, i) -> cancelLimitDialog(dialogInterface, i))
                    .setPositiveButton("确定", (dialogInterface, i) -> confirmLimitUpload(taskUploadQueues, dialogInterface, i))
                    .show();
        }
    }

    private static void cancelLimitDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * If every queue was flagged the list is empty, and nothing is uploaded, so no progress dialog
     * opens with a total of 0.
     */
    private void confirmLimitUpload(List<TaskUploadQueue> taskUploadQueues, DialogInterface dialog, int which) {
        if (taskUploadQueues.size() != 0) {
            uploadQueues(taskUploadQueues);
        }
    }

    /**
     * Runs two passes: the first drops queues outside their allowed range, and the second builds
     * the check items and then either skips or uploads each remaining queue.
     */
    private void uploadQueues(List<TaskUploadQueue> taskUploadQueues) {
        Iterator<TaskUploadQueue> iter = taskUploadQueues.iterator();
        while (iter.hasNext()) {
            TaskUploadQueue uploadQueue = iter.next();
            Long queueId = uploadQueue.getId();
            // A limited_range of 0 turns the distance check off for that queue.
            if (uploadQueue.getLimited_range() != 0) {
                double currentTime_longitude = 0;
                double currentTime_latitude = 0;
                List<CheckItemValues> checkItemValuesCache = LitePal.where("taskuploadqueue_id = ?", String.valueOf(queueId)).find(CheckItemValues.class);
                for (CheckItemValues values : checkItemValuesCache) {
                    // Item 4 stores "lat,lng", so "31.2,121.5" gives latitude 31.2 and longitude
                    // 121.5; a value that doesn't split into two parts leaves both at 0.
                    if (values.getItem_id() == 4) {
                        String[] loc = values.getItem_value().split(",");
                        if (loc.length == 2) {
                            try {
                                currentTime_latitude = Double.valueOf(loc[0]);
                                currentTime_longitude = Double.valueOf(loc[1]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // If either saved coordinate is 0, both are replaced by the static Location
                // coordinates.
                if (currentTime_longitude == 0 || currentTime_latitude == 0) {
                    currentTime_longitude = Location.longitude;
                    currentTime_latitude = Location.latitude;
                }
                // If any of the four coordinates is 0 the queue is dropped; otherwise
                // GeoUtil.getDistance, given longitude before latitude, is compared directly with
                // limited_range.
                if (currentTime_longitude != 0 && currentTime_latitude != 0 && uploadQueue.getLongitude() != 0 && uploadQueue.getLatitude() != 0) {
                    double distance = GeoUtil.getDistance(currentTime_longitude, currentTime_latitude, uploadQueue.getLongitude(), uploadQueue.getLatitude());
                    if (distance > uploadQueue.getLimited_range()) {
                        iter.remove();
                    }
                } else {
                    iter.remove();
                }
            }
        }

        // The total is counted after range filtering, and the progress dialog and the end-of-batch
        // checks use it.
        int total = taskUploadQueues.size();

        UploadsTipDialogFragment dialogFragment = new UploadsTipDialogFragment(); // 上传弹窗提示
        dialogFragment.setTotal(total);
        dialogFragment.show(getChildFragmentManager(), "UploadsTipDialogFragment");

        // 每批上传重新计数
        uploadedCount = 0;

        // Requests are started one after another without waiting, so their responses can finish in
        // any order.
        for (int i = 0; i < taskUploadQueues.size(); i++) {
            //根据任务队列ID获取任务信息以及上传信息
            TaskUploadQueue taskUploadQueueCache = taskUploadQueues.get(i);
            Long id = taskUploadQueueCache.getId();

            List<CheckItemValues> checkItemValuesCache = LitePal.where("taskuploadqueue_id = ?", String.valueOf(id)).find(CheckItemValues.class);
            List<MediaInfo> mediaCache = LitePal.where("taskuploadqueue_id = ?",
                    String.valueOf(id)).find(MediaInfo.class);
            // The reloaded rows are attached to the queue object because uploadQueue reads its
            // media from there.
            taskUploadQueueCache.setCheckItemValues(checkItemValuesCache);
            taskUploadQueueCache.setMedia(mediaCache);
            List<CheckItemValues> checkItemValues = new ArrayList<>();
            // Every upload begins with check item 1, which carries the slot id.
            checkItemValues.add(new CheckItemValues(1, String.valueOf(taskUploadQueueCache.getSlotId())));
            // Saved items 3 (time) and 4 (location) are reused only when exactly two qualify: a
            // non-empty time and a location with both parts positive. For example, a saved "0,0"
            // location leaves one qualifying item, so the current time and the Location
            // coordinates replace both.
            if (checkItemValuesCache != null && checkItemValuesCache.size() > 0) {
                List<CheckItemValues> savedTimeAndLocation = new ArrayList<>();
                for (CheckItemValues item : checkItemValuesCache) {
                    if (item.getItem_id() == 3 && !TextUtils.isEmpty(item.getItem_value())) {
                        savedTimeAndLocation.add(item);
                    }
                    if (item.getItem_id() == 4 && !TextUtils.isEmpty(item.getItem_value())) {
                        String[] loc = item.getItem_value().split(",");
                        if (loc.length == 2 && Double.valueOf(loc[0]) > 0 && Double.valueOf(loc[1]) > 0) {
                            savedTimeAndLocation.add(item);
                        }
                    }
                    Logger.i("checkItemValuesCache1");
                }
                // Exactly two qualifying entries are required; one or three fall back to fresh
                // values.
                if (savedTimeAndLocation.size() == 2) {
                    checkItemValues.addAll(savedTimeAndLocation);
                    Logger.i("checkItemValuesCache2");
                } else {
                    checkItemValues.add(new CheckItemValues(3, DateUtils2.getNowDateTime()));
                    checkItemValues.add(new CheckItemValues(4, Location.latitude + "," + Location.longitude));
                    Logger.i("checkItemValuesCache3");
                }
            } else {
                Logger.i("checkItemValuesCache4");
                checkItemValues.add(new CheckItemValues(3, DateUtils2.getNowDateTime()));
                checkItemValues.add(new CheckItemValues(4, Location.latitude + "," + Location.longitude));
            }
            for (CheckItemValues item : checkItemValues) {
                Logger.i("taskuploadqueue_id--->" + id + " " + item.getItem_value());
            }
            //定位信息无效时不上传
            if (!isLocationValid(checkItemValues)) {
                //弹窗中去掉对应的暂存任务，并且当全部上传完成后刷新当前列表
                uploadedCount++;
                // A skipped queue still advances the progress, so the dialog can reach the batch
                // total and close.
                dialogFragment.showProgress(uploadedCount);

                // On the last queue the list reloads; the location-failure toast appears only when
                // the batch held a single queue.
                if (uploadedCount >= total) {
                    if (total == 1) {
                        showToast("抱歉定位失败，请稍后再试。");
                        Logger.i("抱歉定位失败，请稍后再试。");
                    }
                    refresh();
                    dialogFragment.dismiss();
                }
            } else {
                Logger.i("上传。");
                uploadQueue(checkItemValues, taskUploadQueueCache, total, dialogFragment);
            }
        }

    }

    /**
     * 定位信息有效性验证
     */
    private boolean isLocationValid(List<CheckItemValues> checkItemValues) {
        List<CheckItemValues> checkItemValuesCache = new ArrayList<>();
        for (CheckItemValues item : checkItemValues) {
            if (item.getItem_id() == 3 && !TextUtils.isEmpty(item.getItem_value())) {
                checkItemValuesCache.add(item);
            }
            if (item.getItem_id() == 4 && !TextUtils.isEmpty(item.getItem_value())) {
                String[] loc = item.getItem_value().split(",");
                if (loc.length == 2 && Double.valueOf(loc[0]) > 0 && Double.valueOf(loc[1]) > 0) {
                    checkItemValuesCache.add(item);
                }
            }
        }
        if (checkItemValuesCache.size() == 2) {
            return true;
        } else {
            return false;
        }
    }

    // 上传点位数据(使用文件队列)
    private void uploadQueue(final List<CheckItemValues> check_item_values, TaskUploadQueue uploadQueue, final int total, UploadsTipDialogFragment dialogFragment) {
        // If a TaskSaveAblum row for this slot and campaign has its flag set, the bundled
        // place.mp4 is copied to replace.mp4 in the cache and sent in place of every video; if the
        // copy throws, isLocalMedia stays false and the real files are sent.
        TaskSaveAblum taskSaveAblum = LitePal.where("taskId = ? and campaign = ?", "" + uploadQueue.getSlotId(), "" + uploadQueue.getCampaignId()).findFirst(TaskSaveAblum.class);
        boolean isLocalMedia = false;
        File replaceSaveFile = new File(getActivity().getCacheDir() + File.separator + ".video/replace.mp4");
        if (taskSaveAblum != null && taskSaveAblum.isSaveAblum()) {
            //将asset文件写入缓存
            try (InputStream in = getActivity().getAssets().open("place.mp4")) {
                ExecutionFixActivity.writeBytesToFile(in, replaceSaveFile);
                isLocalMedia = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File file;
        // Copies that the anonymous callbacks below can capture.
        boolean finalIsLocalMedia = isLocalMedia;
        int campaign_id = uploadQueue.getCampaignId();
        int fix_result = uploadQueue.getFix_result();
        Long finalId = uploadQueue.getId();
        int slotId = uploadQueue.getSlotId();
        List<File> files = new ArrayList<>();
        List<MediaInfo> media = uploadQueue.getMedia();

        // 文件大小校验
        int limited = UserCache.getUploadSizeLimited(getActivity());
        int num = 0;
        for (MediaInfo mediaInfo : media) {
            if (finalIsLocalMedia && mediaInfo.getMimeType() == PictureMimeType.ofVideo()) {
                files.add(replaceSaveFile);
            } else {
                file = new File(mediaInfo.getPath());
                // Missing or empty files are left out of the file list, while the scene loop below
                // still builds an item for every media row.
                if (file.exists() && file.isFile() && file.length() > 0) {
                    long file_size = file.length() / (1024 * 1024);
                    if (file_size > limited) {
                        num++;
                    }
                    files.add(file);
                }
            }
        }

        // Any oversized file stops this queue before a request is made, and the progress dialog is
        // dismissed.
        if (num > 0) {
            showToast("有" + num + "个影像文件超过" + limited + "M,请重新拍摄或更换设备拍摄");
            Logger.i("有" + num + "个影像文件超过" + limited + "M,请重新拍摄或更换设备拍摄");
            dialogFragment.dismiss();
            return;
        }

        // The same formatter stamps the upload time here and exc_time in the error reports.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String upload_time = sdf.format(new Date()); // 上传时间
        String netOp = NetworkInfoUtils.getNetworkOperator(mContext); // 网络运营商
        String netInfo = NetworkInfoUtils.getNetworkType(mContext); // 网络类型
        String ip = DeviceUtils.getIpAddress(mContext); // ip
        String brand = DeviceUtils.getManufacturer(); // 品牌
        String model = DeviceUtils.getModel(); // 型号

        // The JSON array built below holds one object per media row.
        JSONArray scene_items = new JSONArray(); // 场景物品

        for (int i = 0; i < media.size(); i++) {
            JSONObject scene_item = new JSONObject();
            MediaInfo info = media.get(i);
            try {
                String time = sdf.format(new Date(info.getTime()));  // 时间
                // The scene is added only when the shoot rule gave one.
                if (info.getShootRulesScene() != null && !TextUtils.isEmpty(info.getShootRulesScene())) {
                    scene_item.put("scene", info.getShootRulesScene()); // 场景
                    Logger.i("scene_items--->" + "scene:" + info.getShootRulesScene());
                }
                // The type comes from the shoot rule when set; otherwise it follows the picture
                // type prefix: image gives photo, video gives video and anything else gives sound.
                if (info.getShootRulesRealType() != null && !TextUtils.isEmpty(info.getShootRulesRealType())) {
                    scene_item.put("type", info.getShootRulesRealType());
                    Logger.i("scene_items--->" + "type:" + info.getShootRulesRealType());
                } else {
                    if (info.getPictureType().startsWith("image")) {
                        scene_item.put("type", "photo"); // 类型
                    } else if (info.getPictureType().startsWith("video")) {
                        scene_item.put("type", "video"); // 类型
                    } else {
                        scene_item.put("type", "sound"); // 类型
                    }
                }
                scene_item.put("direction", info.getShootRulesDirection()); // 方向
                Logger.i("scene_items--->" + "direction:" + info.getShootRulesDirection());

                Double longitude = info.getLongitude();
                Double latitude = info.getLatitude();

                // A video replaced by the placeholder gets the MD5 of time, longitude and latitude
                // joined together, because the file actually sent is the placeholder.
                if (finalIsLocalMedia && info.getMimeType() == PictureMimeType.ofVideo()) {
                    scene_item.put("md5", Md5Utils.md5(time + longitude + latitude)); // 文件MD5
                } else {
                    scene_item.put("md5", info.getFileMd5()); // 文件MD5
                }

                Logger.i("scene_items--->" + "latitude:" + latitude + "  longitude:" + longitude);

                // A zero longitude falls back to the static Location longitude; the same is done
                // for latitude below.
                if (longitude != 0) {
                    scene_item.put("lng", longitude); // 经度
                } else {
                    scene_item.put("lng", Location.longitude); // 经度
                }

                // A non-positive longitude stops the whole queue, and no request is sent.
                if ((double) scene_item.get("lng") <= 0) {
                    showToast("未能获取点位定位信息，上传失败。请确认定位服务已打开，且当前网络正常。");
                    dialogFragment.dismiss();
                    return;
                }

                if (latitude != 0) {
                    scene_item.put("lat", latitude); // 纬度
                } else {
                    scene_item.put("lat", Location.latitude); // 纬度
                }

                if ((double) scene_item.get("lat") <= 0) {
                    showToast("未能获取点位定位信息，上传失败。请确认定位服务已打开，且当前网络正常。");
                    dialogFragment.dismiss();
                    return;
                }

                scene_item.put("time", time); // 拍摄时间
                // In placeholder mode every item is marked "1", not just videos.
                scene_item.put("local", finalIsLocalMedia ? "1" : "0"); // 是否本地文件
                Logger.i("scene_items--->" + "lat:" + scene_item.get("lat") + " " + "lng:" + scene_item.get("lng") + " " + "time:" + scene_item.get("time"));
            } catch (JSONException e) {
                showToast("上传失败。");
                dialogFragment.dismiss();
                e.printStackTrace();
                Logger.i(e.getMessage());
            }
            scene_items.put(scene_item);
        }

        JSONObject deviceInfo = new JSONObject();
        // The MAC address and IMEI are sent only as MD5 hashes, and an empty MAC hash is sent as
        // "".
        String macMd5 = Md5Utils.md5(DeviceUtils.getMacAddress(mContext));
        try {
            if (!TextUtils.isEmpty(macMd5)) {
                deviceInfo.put("MAC", macMd5); // MAC地址
            } else {
                deviceInfo.put("MAC", ""); // MAC地址
            }
            String imeiMd5 = Md5Utils.md5(DeviceUtils.getImei(mContext));
            if (imeiMd5 != null) {
                deviceInfo.put("IMEI", imeiMd5); // IMEI
            } else {
                deviceInfo.put("IMEI", ""); // IMEI
            }

            deviceInfo.put("ANDROIDID", DeviceUtils.getAndroidId(mContext)); // ANDROIDID
            deviceInfo.put("IDFA", ""); // IDFA
        } catch (JSONException e) {
            showToast("上传失败。");
            dialogFragment.dismiss();
            e.printStackTrace();
        }
        Logger.i("任务的活动ID-->campaign_id:" + campaign_id);
        Logger.i("任务的点位ID-->slot_id:" + slotId);
        Logger.i("check_item_values:" + JsonUtils.toJson(check_item_values));
        Logger.i("shoot_scene:" + scene_items.toString());
        // Multipart post: the media files go under "file", and the check items, scene items and
        // device info go as JSON strings, together with the queue's shift fields and memo.
        com.lzy.okgo.OkGo.<AMBaseDto<List<String>>>post(Constants.uploadFixUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("campaign_id", campaign_id)
                .params("slot_id", slotId)
                .addFileParams("file", files)
                .params("check_item_values", JsonUtils.toJson(check_item_values))
                .params("fix_result", fix_result)
                .params("brand", brand) // 品牌
                .params("model", model) // 型号
                .params("mapid", "bd")
                .params("ver", "Android APP V4.3.9")
                .params("netop", netOp) // 网络运营商
                .params("netinfo", netInfo) // 网络状态
                .params("ip", ip) // ip
                .params("shoot_scene", scene_items.toString())
                .params("deviceinfo", deviceInfo.toString())
                .params("shift_flag", uploadQueue.getShift_flag())
                .params("shifted_slotno", uploadQueue.getShifted_slotno())
                .params("shifted_location1", uploadQueue.getShifted_location1())
                .params("shifted_location2", uploadQueue.getShifted_location2())
                .params("shifted_location3", uploadQueue.getShifted_location3())
                .params("shoot_memo", uploadQueue.getShoot_memo())
                .execute(new NewsCallback<AMBaseDto<List<String>>>() {
                    @Override
                    public void onStart(com.lzy.okgo.request.base.Request<AMBaseDto<List<String>>, ? extends com.lzy.okgo.request.base.Request> request) {
                        super.onStart(request);
                    }

                    @Override
                    public void onSuccess(Response<AMBaseDto<List<String>>> response) {
                        // Counted on every onSuccess callback, whatever the body code, so the
                        // batch can finish even when the server rejects an item.
                        uploadedCount++;
                        Logger.i("response:code" + response.code() + " msg" + response.body().msg + "    uploadedTaskCount:" + uploadedCount);
                        dialogFragment.showProgress(uploadedCount);
                        // The last response of the batch, in whatever order responses arrive,
                        // closes the dialog and reloads the list.
                        if (uploadedCount >= total) {
                            dialogFragment.dismiss();
                            refresh();
                        }
                        // When the body code is 1, the slot is updated to status 3; only after
                        // that update succeeds are the local files and rows removed.
                        if (response.body().code == 1) {
                            showToast(response.body().msg);
                            // 任务更新
                            UpdateTaskHelper.getInstance()
                                    .update(mContext, slotId, 3, "", new UpdateTaskHelper.CallBack() {
                                        @Override
                                        public void success(UpdateTask data) {
                                            if (finalIsLocalMedia) {
                                                // Removes the placeholder record once the upload has
                                                // gone through.
                                                taskSaveAblum.delete();
                                            }
                                            Logger.i("update:success  ");
                                            ContentValues values = new ContentValues();
                                            values.put("status", 1); // 上传成功
                                            // Setting status 1 first keeps uploadSavedTasks from
                                            // selecting this queue again, even if a deletion below
                                            // fails.
                                            LitePal.update(TaskUploadQueue.class, values, finalId);
                                            // 删除本地影像文件
                                            try {
                                                for (MediaInfo mediaInfo : media) {
                                                    String path = mediaInfo.getPath();
                                                    if (!TextUtils.isEmpty(path)) {
                                                        File f = new File(path);
                                                        if (f.exists() && f.isFile()) {
                                                            f.delete();
                                                        }
                                                    }

                                                    String cutPath = mediaInfo.getCutPath();
                                                    if (!TextUtils.isEmpty(cutPath)) {
                                                        File cutFile = new File(cutPath);
                                                        if (cutFile.exists() && cutFile.isFile()) {
                                                            cutFile.delete();
                                                        }
                                                    }

                                                    String compressPath = mediaInfo.getCompressPath();
                                                    if (!TextUtils.isEmpty(compressPath)) {
                                                        File compressFile = new File(compressPath);
                                                        if (compressFile.exists() && compressFile.isFile()) {
                                                            compressFile.delete();
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // 删除任务本地数据
                                            try {
                                                // Deletes the queue row and its check-item and media
                                                // rows by queue id; exceptions are ignored.
                                                LitePal.deleteAll(TaskUploadQueue.class, "id = ?", String.valueOf(finalId));
                                                LitePal.deleteAll(CheckItemValues.class, "taskuploadqueue_id = ?", String.valueOf(finalId));
                                                LitePal.deleteAll(MediaInfo.class, "taskuploadqueue_id = ?", String.valueOf(finalId));
                                            } catch (Exception e) {

                                            }
                                        }
                                    });
                        } else if (response.body().code == 0) {
                            // 上传失败，提示联系客服
                            if (!TextUtils.isEmpty(weChat) && !TextUtils.isEmpty(tel)) {
                                // With both contacts a popup shows the phone and WeChat; with only
                                // WeChat a short toast is shown; with only the phone a popup is
                                // shown; with neither, the server message alone is shown. Each
                                // case is then reported through uploadErr.
                                new ErrorPopup(getActivity(), response.body().msg + "您可以通过电话: " + tel + " 或 微信: " + weChat + " 联系客服获得及时支持。")
                                        .showPopupWindow();
                            } else if (!TextUtils.isEmpty(weChat)) {
                                ToastUtils.showShort(response.body().msg + "您可以通过微信: " + weChat + " 联系客服获得及时支持。");
                            } else if (!TextUtils.isEmpty(tel)) {
                                new ErrorPopup(getActivity(), response.body().msg + "您可以通过电话: " + tel + " 联系客服获得及时支持。")
                                        .showPopupWindow();
                            } else {
                                ToastUtils.showShort(response.body().msg);
                            }
                            // exc_time is the time of the response, and upload_time was stamped
                            // when the request was built.
                            uploadErr(getActivity(), "upload", "一键上传", sdf.format(new Date()), upload_time, response.body().msg);
                        } else {
                            // Any other code only shows the message and sends no error report.
                            ToastUtils.showShort(response.body().msg);
                        }
                    }

                    @Override
                    public void onError(Response<AMBaseDto<List<String>>> response) {
                        super.onError(response);
                        // Failed requests also advance the progress; at the end of the batch the
                        // dialog is dismissed without reloading the list.
                        uploadedCount++;
                        dialogFragment.showProgress(uploadedCount);
                        if (uploadedCount >= total) {
                            dialogFragment.dismiss();
                        }
                        Logger.i("上传失败，请选择稍后上传。" + "  uploadedTaskCount" + uploadedCount);
                        // When the network is up, contact details are shown and the HTTP message
                        // is reported; when it is down, only the advice toast is shown and nothing
                        // is reported.
                        if (NetworkUtil.isNetworkAvailable(getActivity())) {//有网
                            if (!TextUtils.isEmpty(weChat) && !TextUtils.isEmpty(tel)) {
                                new ErrorPopup(getActivity(), "上传失败。" + "您可以通过电话: " + tel + " 或 微信: " + weChat + " 联系客服获得及时支持。")
                                        .showPopupWindow();
                            } else if (!TextUtils.isEmpty(weChat)) {
                                ToastUtils.showShort("上传失败。" + "您可以通过微信: " + weChat + " 联系客服获得及时支持。");
                            } else if (!TextUtils.isEmpty(tel)) {
                                new ErrorPopup(getActivity(), "上传失败。" + "您可以通过电话: " + tel + " 联系客服获得及时支持。")
                                        .showPopupWindow();
                            } else {
                                ToastUtils.showShort("上传失败");
                            }
                            uploadErr(getActivity(), "upload", "一键上传", sdf.format(new Date()), upload_time, response.message());
                        } else {//无网
                            ToastUtils.showShort("当前无网络，请先点击“保存草稿”按钮保存已拍摄的影像，待网络正常后在\"待执行\"、“执行中”或“被驳回”任务列表中找到后重新上传。");
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    /**
     * Index 0 selects the calendar tab, 1 the flow tab, and any other value the upload tab; only
     * index 0 shows a chosen take date as the calendar label.
     */
    private void updateTabSelection(int index) {

        if (index == 0) {
            taskCalendarView.setSelected(true);
            taskFlowView.setSelected(false);
            uploadsView.setSelected(false);

            if (params != null) {
                taskCalendarView.setText(TextUtils.isEmpty(params.getTakeStartDate()) ? "任务日历" : params.getTakeStartDate());
            } else {
                taskCalendarView.setText("任务日历");
            }
        } else if (index == 1) {
            taskCalendarView.setSelected(false);
            uploadsView.setSelected(false);
            taskFlowView.setSelected(true);
            taskCalendarView.setText("任务日历");
        } else {
            taskCalendarView.setSelected(false);
            taskFlowView.setSelected(false);
            uploadsView.setSelected(true);
            taskCalendarView.setText("任务日历");
        }
    }

    public void refresh() {
        // The params object is chosen by list type: the hall, the my-task, fix and slot lists, or
        // the upload parameters for every other type.
        if (type == TaskType.TASK_HALL) {
            params = TaskHallParams.get();
        } else if (type == TaskType.MY_TASK || type == TaskType.MyFix.FIX || type == TaskType.MyFix.SLOT) {
            params = MyTaskParams.get();
        } else {
            params = TaskUploadParams.get();
        }
        // The task info bar appears only for the my-task, fix and slot lists in wait-execution
        // status outside settlement mode.
        if ((type == TaskType.MY_TASK || type == TaskType.MyFix.FIX || type == TaskType.MyFix.SLOT)
                && params.getStatus() == TaskStatus.WAIT_EXECUTION && settlementTaskId == 0) {
            taskInfoLayout.setVisibility(View.VISIBLE);
        } else {
            taskInfoLayout.setVisibility(View.GONE);
        }

        // The only-upload button needs the my-task or fix list (not slot), a role other than
        // review, rejected or executing status, and no settlement id.
        if ((type == TaskType.MY_TASK || type == TaskType.MyFix.FIX)
                && UserCache.role(mContext) != Role.REVIEW
                && (params.getStatus() == TaskStatus.DISMISSAL_OF_RETASK || params.getStatus() == TaskStatus.TASK_EXECUTION) && settlementTaskId == 0) {
            onlyUploadsView.setVisibility(View.VISIBLE);
        } else {
            onlyUploadsView.setVisibility(View.GONE);
        }

        // The page is reset to 1, and loadData is posted so it runs after pending UI work; its
        // setRefreshing(true) makes setData replace the list instead of appending.
        adapter.setStatus(params.getStatus());
        params.setPage(1);
        swipeRefresh.post(this::loadData);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isViewReady && getUserVisibleHint()) {
            isActive = true;
            refresh();
        } else {
            isActive = false;
        }
    }

    /**
     * A task update reloads the whole list, but only on the active page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaskUpdateEvent event) {
        if (event != null) {
            if (isActive) {
                refresh();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskEvent(TaskNotifyEvent event) {
        if (event != null) {
            if (isActive) {
                adapter.clearSavedFlag(event.getId());
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Collects device, network, storage and memory details and posts them to the error endpoint.
     * If the server answers with a code other than 1, or the request fails, the same fields are
     * saved locally as an ErrorRecord. The context argument supplies the tag and token, while
     * mContext and getActivity() supply the device data.
     */
    public void uploadErr(Context context, String op_type, String op_content, String exc_time, String upload_time, String response_err) {
        JSONObject deviceInfo = new JSONObject();
        String macMd5 = Md5Utils.md5(DeviceUtils.getMacAddress(mContext));
        try {
            if (!TextUtils.isEmpty(macMd5)) {
                deviceInfo.put("MAC", macMd5); // MAC地址
            } else {
                deviceInfo.put("MAC", ""); // MAC地址
            }
            String imeiMd5 = Md5Utils.md5(DeviceUtils.getImei(mContext));
            if (imeiMd5 != null) {
                deviceInfo.put("IMEI", imeiMd5); // IMEI
            } else {
                deviceInfo.put("IMEI", ""); // IMEI
            }

            deviceInfo.put("ANDROIDID", DeviceUtils.getAndroidId(mContext)); // ANDROIDID
        } catch (JSONException e) {
            Logger.i(e.getMessage());
            e.printStackTrace();
        }
        String netOp = NetworkInfoUtils.getNetworkOperator(mContext); // 网络运营商
        String netInfo = NetworkInfoUtils.getNetworkType(mContext); // 网络类型
        String brand = DeviceUtils.getManufacturer(); // 品牌
        String model = DeviceUtils.getModel(); // 型号

        // Free space on external storage in bytes is block size times free blocks; for example
        // 4096 bytes times 1000 free blocks gives 4096000.
        StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        long availCount = sf.getAvailableBlocks();

        // 获取SD卡可用内存大小，单位byte
        long free = blockSize * sf.getFreeBlocks();

        //获取系统总内存,返回值的单位是bytes
        ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // totalMem and availMem are in bytes, so a total of 4000000000 with 1500000000 available
        // reports 2500000000 as used.
        long mem = memoryInfo.totalMem;
        long mem_used = memoryInfo.totalMem - memoryInfo.availMem;

        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        //当前正在运行的进程数
        int process_num = am.getRunningAppProcesses().size();
        com.lzy.okgo.request.PostRequest<AMBaseDto<Empty>> postRequest = com.lzy.okgo.OkGo.<AMBaseDto<Empty>>post(Constants.err)
                .tag(context)
                .headers("auth-token", UserCache.token(context))
                .params("op_type", op_type)
                .params("op_content", op_content)
                .params("exc_time", exc_time)
                .params("upload_time", upload_time)
                .params("response", response_err)
                .params("device_info", deviceInfo.toString())
                .params("brand", brand) // 品牌
                .params("model", model) // 型号
                .params("netinfo", netInfo) // 网络状态
                .params("netop", netOp) // 网络运营商
                .params("os", "Android")
                .params("free", free)
                .params("mem", mem)
                .params("mem_used", mem_used)
                .params("process_num", process_num)
                .params("total_size", total_size)
                .params("ver", "Android APP V4.3.9");
        NewsCallback callback;
        postRequest.execute(callback = new NewsCallback<AMBaseDto<Empty>>() {
            @Override
            public void onStart(com.lzy.okgo.request.base.Request<AMBaseDto<Empty>, ? extends com.lzy.okgo.request.base.Request> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(Response<AMBaseDto<Empty>> response) {
                // A reply with a code other than 1 keeps the report in a local ErrorRecord.
                if (response.body().code != 1) {
                    ErrorRecord errorRecord = new ErrorRecord();
                    errorRecord.setOp_type(op_type);
                    errorRecord.setOp_content(op_content);
                    errorRecord.setExc_time(exc_time);
                    errorRecord.setUpload_time(upload_time);
                    errorRecord.setResponse(response_err);
                    errorRecord.setDevice_info(deviceInfo.toString());
                    errorRecord.setBrand(brand);
                    errorRecord.setModel(model);
                    errorRecord.setNetinfo(netInfo);
                    errorRecord.setNetop(netOp);
                    errorRecord.setOs("Android");
                    errorRecord.setFree(free);
                    errorRecord.setMem(mem);
                    errorRecord.setMem_used(mem_used);
                    errorRecord.setProcess_num(process_num);
                    errorRecord.setTotal_size(total_size);
                    errorRecord.setVer("Android APP V4.3.9");
                    errorRecord.save();
                }
            }

            @Override
            public void onError(Response<AMBaseDto<Empty>> response) {
                super.onError(response);
                // A failed request keeps the same fields in a local ErrorRecord.
                ErrorRecord errorRecord = new ErrorRecord();
                errorRecord.setOp_type(op_type);
                errorRecord.setOp_content(op_content);
                errorRecord.setExc_time(exc_time);
                errorRecord.setUpload_time(upload_time);
                errorRecord.setResponse(response_err);
                errorRecord.setDevice_info(deviceInfo.toString());
                errorRecord.setBrand(brand);
                errorRecord.setModel(model);
                errorRecord.setNetinfo(netInfo);
                errorRecord.setNetop(netOp);
                errorRecord.setOs("Android");
                errorRecord.setFree(free);
                errorRecord.setMem(mem);
                errorRecord.setMem_used(mem_used);
                errorRecord.setProcess_num(process_num);
                errorRecord.setTotal_size(total_size);
                errorRecord.setVer("Android APP V4.3.9");
                errorRecord.save();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }


    /**
     * Shared by loadTasks and loadSettlementTask. When the code is 1 the page goes to setData, and
     * the server's total then decides between an empty state, another page or the end of loading.
     */
    private NewsCallback<AMBaseDto<Task>> taskCallback = new NewsCallback<AMBaseDto<Task>>() {
        @Override
        public void onSuccess(Response<AMBaseDto<Task>> response) {
            if (response.body().code == 1) {
                Task data = response.body().data;
                setData(data.getList());
                if (data.getTotal() > 0) {
                    emptyLayout.hide();
                    // The page advances only while fewer items are shown than the total; for
                    // example 20 of 45 moves to page 2 and enables load more.
                    if (adapter.getData().size() < data.getTotal()) {
                        Logger.log(TAG, adapter.getData().size(), data.getTotal());
                        params.setPage(params.getPage() + 1);
                        adapter.loadMoreComplete();
                        adapter.setEnableLoadMore(true);
                    } else {
                        // Once all tasks are shown, lists with fewer than 4 in total pass true to
                        // loadMoreEnd and larger ones pass false.
                        if (data.getTotal() < 4) {
                            adapter.loadMoreEnd(true);
                        } else {
                            adapter.loadMoreEnd(false);
                        }
                    }
                } else {
                    // A total of 0 shows the no-data state.
                    emptyLayout.updateState(EmptyLayout.NODATA, adapter.getData());
                }
            } else {
                showToast(response.body().msg);
            }
        }

        @Override
        public void onError(Response<AMBaseDto<Task>> response) {
            super.onError(response);
            Logger.log("onError", response.message());
            // A network failure stops the spinner and shows the network-error state for the
            // current data.
            swipeRefresh.setRefreshing(false);
            emptyLayout.updateState(EmptyLayout.NETWORK_ERROR, adapter.getData());
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // The spinner is stopped on every outcome.
            swipeRefresh.setRefreshing(false);
        }
    };

    /**
     * Sets refreshing before the request so setData replaces the data; loadMore doesn't, so its
     * results are appended.
     */
    private void loadData() {
        swipeRefresh.setRefreshing(true);

        if (settlementTaskId > 0) {
            loadSettlementTask();
        } else {
            loadTasks();
        }
    }

    private void loadMore() {
        if (settlementTaskId > 0) {
            loadSettlementTask();
        } else {
            loadTasks();
        }
    }

    private void loadTasks() {
        // A status of -1, an order of 0 and a type of 0 are all mapped to null for the request.
        String status = params.getStatus() == -1 ? null : String.valueOf(params.getStatus());
        String orderBy = params.getOrderBy() == 0 ? null : String.valueOf(params.getOrderBy());
        String type = params.getType() == 0 ? null : String.valueOf(params.getType());

        // The getRange() result is discarded; takeRange is sent only when a take start date is
        // set.
        if (!params.getStartDate().equals("")) {
            params.getRange();
        }
        String takeRange = params.getTakeStartDate().equals("") ? null : params.getTakeRange();

        // area becomes null when the radius is empty or "0", and price when the minimum price is
        // empty or "0".
        String area = params.getRadius().equals("") || params.getRadius().equals("0") ? null : params.getArea();
        String price = params.getMinPrice().equals("") || params.getMinPrice().equals("0") ? null : params.getPrice();

        String task_search = TextUtils.isEmpty(params.getTask_search()) ? null : params.getTask_search();
        String locate_1 = TextUtils.isEmpty(params.getLocate_1()) ? null : params.getLocate_1();
        String locate_2 = TextUtils.isEmpty(params.getLocate_2()) ? null : params.getLocate_2();
        String locate_3 = TextUtils.isEmpty(params.getLocate_3()) ? null : params.getLocate_3();

        GetRequest postRequest = com.lzy.okgo.OkGo.<AMBaseDto<Task>>get(Constants.fixUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("type", type)
                .params("status", status)
                .params("area", area)
                .params("take_range", takeRange)
                .params("order_by", orderBy)
                .params("price", price)
                .params("page", params.getPage())
                .params("pageSize", params.getPageSize())
                .params("task_search", task_search)
                .params("locate_1", locate_1)
                .params("locate_2", locate_2)
                .params("locate_3", locate_3);
        postRequest.execute(taskCallback);
    }

    private void loadSettlementTask() {
        // The settlement id is appended to the path, and no page or filter parameters are sent.
        GetRequest postRequest = com.lzy.okgo.OkGo.<AMBaseDto<Task>>get(Constants.settlementUrl + "/" + settlementTaskId)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext));
        postRequest.execute(taskCallback);
    }

    /**
     * Computes each model's distance when sorting by distance (order 3), marks models as given up
     * when that status is listed, and picks item type 17 when sample images exist and 18
     * otherwise. It then sorts by distance if needed, and replaces or appends the data depending
     * on the refresh state.
     */
    private void setData(List<TaskModel> taskModelList) {
        for (TaskModel model : taskModelList) {
            if (params.getOrderBy() == 3) {
                // 距离
                double distance = GeoUtil.getDistance(Location.longitude, Location.latitude,
                        model.getLongitude(), model.getLatitude());
                model.setDistance(distance);
            }

            if (params.getStatus() == TaskStatus.GIVE_UP_TASK) {
                model.setStatus(TaskStatus.GIVE_UP_TASK);
            }
            model.setItemType(model.getPdtSampleImages().size() > 0 ? 17 : 18);
        }

        if (params.getOrderBy() == 3) {
            Collections.sort(taskModelList, comparator);
        }

        if (swipeRefresh.isRefreshing()) {
            adapter.setNewData(taskModelList);
        } else {
            adapter.addData(taskModelList);
        }
    }

    /**
     * Distances are cut to int before subtracting, so 3.2 and 3.9 compare equal (3 - 3 = 0), while
     * 2.9 sorts before 3.1 (2 - 3 = -1).
     */
    private static int compareDistance(TaskModel m1, TaskModel m2) {
        return (int) m1.getDistance() - (int) m2.getDistance();
    }

    /**
     * Orders models by distance from nearest to farthest; setData uses it only when sorting by
     * distance.
     */
    private Comparator<TaskModel> comparator = (m1, m2) -> compareDistance(m1, m2);
}
