/*
 * Lists tasks from the server in a pull-to-refresh list that loads page by page, and runs a bulk
 * upload of task drafts saved on the device. refresh picks the filter object for this page's type,
 * resets to page 1 and posts loadData, which fetches either a settlement list or the filtered task
 * list. The shared callback then replaces or appends adapter data and advances the page. A bulk
 * upload goes uploadByStatus, then checkShootLimits (drops drafts whose verified media count
 * differs from the task's shoot count), then uploadQueues (drops drafts out of range and builds
 * check values), then uploadQueue once per draft. Each finished request advances the shared
 * uploadedCount and one progress dialog; sent drafts are removed from LitePal and disk, and
 * failures go to uploadErr.
 */
package com.callelor.torrelia.fragment;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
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
import com.callelor.torrelia.activity.ExecutionTaskActivity;
import com.callelor.torrelia.adapter.TaskAdapter;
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
import com.callelor.torrelia.popup.ErrorPopup;
import com.callelor.torrelia.util.cache.CacheSizeHelper;
import com.callelor.torrelia.util.DeviceUtils;
import com.callelor.torrelia.util.FileUtils;
import com.callelor.torrelia.util.Logger;
import com.callelor.torrelia.util.Md5Utils;
import com.callelor.torrelia.util.NetworkInfoUtils;
import com.callelor.torrelia.util.NetworkUtil;
import com.callelor.torrelia.util.ConfigPrefs;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.CheckItemValues;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.ErrorRecord;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.ShootRules;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.entity.TaskItemValues;
import com.callelor.torrelia.entity.TaskSaveAblum;
import com.callelor.torrelia.entity.TaskUploadQueue;
import com.callelor.torrelia.entity.UpdateTask;
import com.callelor.torrelia.entity.User;
import com.callelor.torrelia.event.TaskNotifyEvent;
import com.callelor.torrelia.event.TaskUpdateEvent;
import com.callelor.torrelia.widget.CalendarDialog;
import com.lzy.okgo.OkGo;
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
 * Created through newInstance and must carry the arguments "type", "isFirstItem" and
 * "settlementTaskId", since initView reads them before building any view. EventBus events are
 * handled only while isActive is set, which tracks whether this page is the one shown.
 */
public class TaskFragment extends BaseFragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private TaskAdapter taskAdapter;
    private EmptyLayout emptyLayout;
    private LinearLayout taskInfoLayout;
    private TextView calendarText;
    private TextView infoFlowText;
    /**
     * Tab that starts the bulk upload of status 7 drafts; selectTab(2) highlights it.
     */
    private TextView uploadsText;
    /**
     * Bulk upload button for the list's current status; refresh decides whether it is shown.
     */
    private TextView onlyUploadsText;

    /**
     * Number of drafts in the current batch that have finished, whether sent, refused, failed or
     * skipped for lack of location. uploadQueues resets it to 0, and it is compared with the batch
     * total to close the progress dialog.
     */
    private int uploadedCount = 0;

    /**
     * Filter and paging state, one of the shared objects from MyTaskParams, TaskHallParams or
     * TaskUploadParams. Only refresh assigns it, so it is null until the first refresh.
     */
    private TaskParams params;
    /**
     * List kind from the arguments, compared with TaskType constants; a TASK_UPLOAD page renders
     * rows in MY_TASK mode.
     */
    private int type;
    /**
     * Above zero, the page shows the settlement list for this id instead of the filtered list, and
     * refresh keeps the info bar and bulk button hidden.
     */
    private int settlementTaskId;
    /**
     * Set for the tab shown first, so initData refreshes it without waiting for a visibility
     * change.
     */
    private boolean firstItem;

    /**
     * Rules of the task last matched in checkShootLimits; it is rewritten for each draft and read
     * right after being set.
     */
    private List<ShootRules> shootRules;

    /**
     * Support contacts read in initEvent; upload errors name whichever of wechat and tel is
     * non-empty.
     */
    private String wechat;
    private String tel;
    /**
     * Sum of the three sizes reported by CacheSizeHelper. It stays 0 until that callback fires,
     * and uploadErr sends whatever value is current.
     */
    private long total_size;

    public static TaskFragment newInstance() {
        return new TaskFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_task;
    }

    @Override
    public void initView(Bundle savedInstanceState, View rootView) {

        Bundle bundle = getArguments();
        type = bundle.getInt("type");
        firstItem = bundle.getBoolean("isFirstItem");
        settlementTaskId = bundle.getInt("settlementTaskId");

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // Upload pages reuse the MY_TASK row layout and behaviour of the adapter.
        taskAdapter = new TaskAdapter(null, type == TaskType.TASK_UPLOAD ? TaskType.MY_TASK : type);

        recyclerView.setAdapter(taskAdapter);

        emptyLayout = rootView.findViewById(R.id.empty_layout);
        taskInfoLayout = rootView.findViewById(R.id.ll_task_info);
        calendarText = rootView.findViewById(R.id.tv_task_calendar);
        infoFlowText = rootView.findViewById(R.id.tv_task_info_flow);
        uploadsText = rootView.findViewById(R.id.tv_task_uploads);
        onlyUploadsText = rootView.findViewById(R.id.tv_only_task_uploads);

        // The adapter gets the cached user's role, mobile and id before any data arrives.
        User user = UserCache.user(mContext);
        taskAdapter.setRole(user.getRole());
        taskAdapter.setMobile(user.getMobile());
        taskAdapter.setUserId(user.getUser_id());

        selectTab(0);
        // Registered here and unregistered in onDestroy; the two @Subscribe methods receive events
        // on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initEvent() {
        // Load-more calls reload, which leaves the swipe indicator off, so setData appends the
        // next page instead of replacing the list.
        swipeRefreshLayout.setOnRefreshListener(this::refresh);
        emptyLayout.setOnEmptyLayoutClickListener(this::onEmptyLayoutClick);
        taskAdapter.setOnLoadMoreListener(this::reload, recyclerView);
        calendarText.setOnClickListener(this::onCalendarClick);
        infoFlowText.setOnClickListener(this::onInfoFlowClick);
        uploadsText.setOnClickListener(this::onUploadsClick);

        onlyUploadsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploads drafts of the list's current status only when it is one of the two
                // statuses for which refresh shows this button. The catch swallows any failure of
                // the query or the dialog.
                if (NetworkUtil.isNetworkAvailable(getActivity())) {
                    try {
                        if (params.getStatus() == TaskStatus.DISMISSAL_OF_RETASK ||
                                params.getStatus() == TaskStatus.TASK_EXECUTION)
                            uploadByStatus(params.getStatus());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else {
                    showToast("当前无网络连接");
                }
            }
        });
        // The callback overwrites total_size each time sizes arrive; init starts the measurement.
        CacheSizeHelper.getInstance().setCallback(new CacheSizeHelper.SizeCallback() {
            @Override
            public void onSizeResult(long totalSize, long externalCacheDir, long externalFilesDir) {
                total_size = totalSize + externalCacheDir + externalFilesDir;
            }
        }).init(getActivity());

        wechat = ConfigPrefs.getString(getActivity(), Configs.DeviceInfo.wx);
        tel = ConfigPrefs.getString(getActivity(), Configs.DeviceInfo.tel);
    }

    /**
     * Shared by requestTaskList and requestSettlement. On code 1 the page goes to setData, and the
     * page counter moves on only while the server holds more items. For example, with a total of
     * 25 and 10 rows loaded, page becomes 2 and load-more stays on; with 25 of 25 loaded, loading
     * ends. Any other code only shows the server message.
     */
    private NewsCallback callback = new NewsCallback<AMBaseDto<Task>>() {
        @Override
        public void onSuccess(Response<AMBaseDto<Task>> response) {
            if (response.body().code == 1) {
                Task t = response.body().data;
                setData(t.getList());
                if (t.getTotal() > 0) {
                    emptyLayout.hide();
                    if (taskAdapter.getData().size() < t.getTotal()) {
                        //还可以向下加载更多
                        Logger.log(TAG , taskAdapter.getData().size(),t.getTotal());
                        // The page number is advanced after a page arrives, so the next reload
                        // asks for the following page; refresh sets it back to 1.
                        params.setPage(params.getPage() + 1);
                        taskAdapter.loadMoreComplete();
                        taskAdapter.setEnableLoadMore(true);
                    } else {
                        // Totals of 1 to 3 end loading with loadMoreEnd(true), larger totals with
                        // loadMoreEnd(false).
                        if (t.getTotal()<4){
                            taskAdapter.loadMoreEnd(true);
                        }else {
                            taskAdapter.loadMoreEnd(false);
                        }

                    }
                } else {
                    // Reached when the server total is 0; the current adapter data is passed with
                    // the no-data state.
                    emptyLayout.updateState(EmptyLayout.NODATA,taskAdapter.getData());
                }
            } else {
                showToast(response.body().msg);

            }
        }

        @Override
        public void onError(Response<AMBaseDto<Task>> response) {
            super.onError(response);
            Logger.log("onError", response.message());
            // A failed request shows the network error state, passing the rows already loaded.
            emptyLayout.updateState(EmptyLayout.NETWORK_ERROR,taskAdapter.getData());

        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Turning the indicator off here is what makes later load-more responses append in
            // setData rather than replace.
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * Any click on the empty or error view reloads from page 1; the status value is ignored.
     */
    private void onEmptyLayoutClick(int status) {
        refresh();
    }

    private void onCalendarClick(View v) {
        // The dialog is given the task type from params, so a refresh must have set params before
        // the calendar is opened.
        CalendarDialog dialog = new CalendarDialog(mContext);
        dialog.setTaskType(params.getType());
        dialog.setOnDateSelectListener(this::applyTakeDate);
        dialog.show();
    }

    /**
     * Limits the list to tasks taken on one day: it clears the creation range and sets both ends
     * of the take range to date. Only MyTaskParams is changed, whatever this page's type, and
     * nothing happens when it is null. requestTaskList sends the take range only for MY_TASK lists
     * in WAIT_EXECUTION.
     */
    private void applyTakeDate(String date) {
        TaskParams mParams = MyTaskParams.get();
        if (mParams != null) {
            mParams.setStartDate("");
            mParams.setEndDate("");

            mParams.setTakeStartDate(date);
            mParams.setTakeEndDate(date);
            selectTab(0);
            refresh();
        }
    }

    /**
     * Clears both date ranges of MyTaskParams, so the list returns to no date filter, and
     * highlights tab 1.
     */
    private void onInfoFlowClick(View v) {
        TaskParams mParams = MyTaskParams.get();
        if (mParams != null) {
            mParams.setStartDate("");
            mParams.setEndDate("");
            mParams.setTakeStartDate("");
            mParams.setTakeEndDate("");
            selectTab(1);
            refresh();
        }
    }

    /**
     * Highlights tab 2 and starts the bulk upload for status 7 drafts. Without network only a
     * toast is shown, and the tab stays highlighted.
     */
    private void onUploadsClick(View v) {
        selectTab(2);

        if (NetworkUtil.isNetworkAvailable(getActivity())){
            try {
                uploadByStatus(7);

            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            showToast("当前无网络连接");

        }
    }

    /**
     * Loads drafts with status code i that are still unsent (status 0) and belong to the current
     * account, asks for confirmation, then hands them to checkShootLimits. The prompt names the
     * list by code: 6, 3 and 7 each have their own label, and any other code gets a generic one. A
     * successful upload sets a draft's status to 1 and then deletes it, so sent drafts are not
     * found here again.
     */
    private void uploadByStatus(int i) {

        List<TaskUploadQueue> queues = LitePal
                .where("taskStatus = ? and status = 0 and account = ?", String.valueOf(i), UserCache.user(getActivity()).getAccount())
                .find(TaskUploadQueue.class);

        // An empty result shows a toast and opens no dialog.
        if (queues.size() > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("将对“");
            if (i == 6) {
                sb.append("被驳回");
            } else if (i == 3) {
                sb.append("执行中");
            }else if (i == 7) {
                sb.append("待执行");
            }else {
                sb.append("设备中");
            }
            sb.append("”中的“已保存”的全部任务进行上传操作，请仔细确认。");
            new AlertDialog.Builder(mContext)
                    .setMessage(sb)
                    .setNegativeButton("取消", (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setPositiveButton("确定", (dialog, which) -> {

                        checkShootLimits(queues);

                    })
                    .show();
        } else {
            showToast("暂无已保存任务");
        }
    }

    /**
     * Verified media for each shoot rule index, keyed by the index as a string. Entries are
     * overwritten for each draft, and only keys 0 to rules size minus 1 are read.
     */
    private HashMap<String, List<MediaInfo>> mediaCache = new HashMap<>();

    /**
     * Splits drafts into those whose media count equals the shoot count of their task in the
     * adapter and those that do not. A draft matches a loaded row by slot id and campaign id, so a
     * draft whose task is not in the current list is never checked and goes on to upload. With
     * shoot rules, only files whose current MD5 still equals the stored one count; with no rules,
     * every stored media row counts. A shoot count of 0 turns the check off.
     */
    private void checkShootLimits(List<TaskUploadQueue> queues) {
        Iterator<TaskUploadQueue> iter = queues.iterator();
        List<TaskUploadQueue> queueList = new ArrayList<>();
        Task.TaskModel selectedModel = null;
        while (iter.hasNext()) {
            TaskUploadQueue queue = iter.next();
            Task.TaskModel model = null;
            if (taskAdapter.getData() != null && taskAdapter.getData().size() > 0) {
                // The loop has no break, so when several rows match, the last one sets both model
                // and shootRules.
                for (Task.TaskModel taskModel : taskAdapter.getData()) {
                    if (taskModel.getId() == queue.getSlotId()
                            && taskModel.getCampaign() == queue.getCampaignId()){
                        model = taskModel;
                        shootRules = taskModel.getShootRules();
                    }
                }
            }
            if (model != null && shootRules != null && shootRules.size() > 0) {

                for (int i = 0; i < shootRules.size(); i++) {
                    //每个类型中拍摄的文件数量
                    List<MediaInfo> media = LitePal.where("taskuploadqueue_id = ? and shootrulestypes = ?", String.valueOf(queue.getId()), i + "")
                            .find(MediaInfo.class);
                    List<MediaInfo> info = new ArrayList<>();
                    if (media != null && media.size() > 0) {
                        for (Iterator<MediaInfo> iterator = media.iterator();
                             iterator.hasNext();){
                            MediaInfo m = iterator.next();
                            // A file whose current MD5 differs from the recorded one is not
                            // counted. Its main, cut and compressed copies are deleted from disk,
                            // and it is removed only from the in-memory list; the media row stays
                            // in the database.
                            String md5 = FileUtils.getFileMd5(m.getPath());
                            if (m.getFileMd5().equals(md5)){
                                info.add(m);
                            }else {
                                try{
                                    File file = new File(m.getPath());
                                    if (file.exists() || file.isFile()) {
                                        file.delete();
                                    }
                                    File cutFile = new File(m.getCutPath());
                                    if (cutFile.exists() || cutFile.isFile()) {
                                        cutFile.delete();
                                    }
                                    File compressFile = new File(m.getCompressPath());
                                    if (compressFile.exists() || compressFile.isFile()) {
                                        compressFile.delete();
                                    }
                                }catch (Exception e){e.printStackTrace();}
                                iterator.remove();
                            }
                        }
                    }

                    // Stores the verified list even when empty, so the flattening below always
                    // finds a list for each index.
                    mediaCache.put(i + "",info);
                }

                // Flattens the verified media of all rules into one list, which is compared with
                // the task's shoot count.
                List<MediaInfo> infoList = new ArrayList<>();
                for (int i = 0; i < shootRules.size(); i++) {
                    infoList.addAll(mediaCache.get(i + ""));
                }

                // Both too many and too few count as a mismatch. Only an exact count passes, e.g.
                // shootCount 4 with exactly 4 verified files. selectedModel keeps the first
                // mismatching task for the confirmation message.
                if (model.getShootCount() != 0 && model.getShootCount() < infoList.size()) {
                    queueList.add(queue);
                    if (selectedModel == null)
                        selectedModel = model;
                    Logger.log("taskFragmet","拍摄影像文件总数,超过限定的数量" +model.getShootCount()
                            +"个"+ (queue.getMedia().size()));
                } else if (model.getShootCount() != 0 && model.getShootCount() > infoList.size()) {
                    queueList.add(queue);
                    if (selectedModel == null)
                        selectedModel = model;
                    Logger.log("taskFragmet","拍摄影像文件总数,低于限定的数量" +model.getShootCount()
                            +"个"+ (queue.getMedia().size()));


                }
            } else {
                // Without rules, all media rows of the draft are counted, with no MD5 check, under
                // the same exact-count rule.
                if (model != null){
                    List<MediaInfo> list = LitePal.where("taskuploadqueue_id = ? ", String.valueOf(queue.getId()))
                            .find(MediaInfo.class);
                    if (model.getShootCount() != 0 && model.getShootCount() < list.size()) {
                        queueList.add(queue);
                        if (selectedModel == null)
                            selectedModel = model;
                        Logger.log("taskFragmet","拍摄影像文件总数,超过限定的数量" +model.getShootCount()
                                +"个"+ (list.size()));
                    } else if (model.getShootCount() != 0 && model.getShootCount() > list.size()) {
                        queueList.add(queue);
                        if (selectedModel == null)
                            selectedModel = model;
                        Logger.log("taskFragmet","拍摄影像文件总数,低于限定的数量" +model.getShootCount()
                                +"个"+ (list.size()));

                    }
                }

            }
        }

        // queueList and selectedModel are set together, so this means every checked draft matched
        // its count.
        if (queueList.size() == 0 && selectedModel == null){
            uploadQueues(queues);
        }else {
            // Mismatching drafts are removed from the list built by uploadByStatus; confirming the
            // dialog uploads only the rest.
            for (TaskUploadQueue queue : queueList) {
                queues.remove(queue);
            }
            // The prompt's address is the first mismatching task's region name followed by
            // TaskHelper.locate of its three location parts.
            String addr = String.format("%s%s",selectedModel.getRegionName(),
                    TaskHelper.locate(selectedModel.getLocate1(),
                            selectedModel.getLocate2(),
                            selectedModel.getLocate3()));
            String message = "任务ID为" + selectedModel.getId() + ",在" + addr + "(" +selectedModel.getSlotNo()+ ")等"+queueList.size()+"个点位的影像文件未达到限定数，" +
                    "你确定继续上传符合拍摄要求的点位吗？";

            new AlertDialog.Builder(mContext)
                    .setMessage(message)
                    .setNegativeButton("取消", (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setPositiveButton("确定", (dialog, which) -> {
                        // If every draft mismatched, confirming does nothing.
                        if (queues.size() != 0) {
                            uploadQueues(queues);
                        }
                    })
                    .show();
        }

    }

    /**
     * Drops drafts outside their allowed range, then sends the rest one by one, sharing one
     * progress dialog and uploadedCount. For each draft it loads item values, check values and
     * media from LitePal and sets them on the draft, where uploadQueue reads them.
     */
    private void uploadQueues(List<TaskUploadQueue> result) {

        // 验证上传点位位置是否处于有效区域
        Iterator<TaskUploadQueue> iter = result.iterator();
        while (iter.hasNext()) {
            TaskUploadQueue queue = iter.next();
            Long queueId = queue.getId();
            // A limited range of 0 means the draft skips the distance check.
            if (queue.getLimited_range() != 0){
                double latitude = 0;
                double longitude = 0;

                List<CheckItemValues> checkItemValues = LitePal.where("taskuploadqueue_id = ?",
                        String.valueOf(queueId)).find(CheckItemValues.class);

                for (CheckItemValues itemValues : checkItemValues) {
                    // Check item 4 holds "latitude,longitude"; a value that is not two numbers
                    // leaves both coordinates at 0.
                    if (itemValues.getItem_id() == 4) {
                        String[] values = itemValues.getItem_value().split(",");
                        if (values.length == 2) {
                            try {
                                latitude = Double.valueOf(values[0]);
                                longitude = Double.valueOf(values[1]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // If either saved coordinate is 0, both are taken from the current Location.
                if(longitude==0||latitude==0){
                    //没有保存经纬度时使用当前定位
                    longitude = Location.longitude;
                    latitude=  Location.latitude;
                }
                // A draft with no usable location on either side is dropped rather than sent.
                if (longitude == 0 ||
                        latitude == 0 ||
                        queue.getLongitude() == 0 ||
                        queue.getLatitude() == 0) {
                    iter.remove();
                } else {
                    // GeoUtil.getDistance takes longitude before latitude. With a limited range of
                    // 500, a distance of 620 drops the draft and 480 keeps it.
                    double distance = GeoUtil.getDistance(longitude,
                            latitude,
                            queue.getLongitude(),
                            queue.getLatitude());
                    if (distance > queue.getLimited_range()) {
                        iter.remove();
                    }
                }
            }
        }

        // When no draft is left, the list is refreshed and no progress dialog is shown.
        int total = result.size();
        if (total == 0) {
            refresh();
            return;
        }
        UploadsTipDialogFragment dialog = new UploadsTipDialogFragment();
        dialog.setTotal(total);
        dialog.show(getChildFragmentManager(), "UploadsTipDialogFragment");

        // Reset before the first request so the dialog counts this batch from 0.
        uploadedCount = 0;
        List<CheckItemValues> checkItemValuesCache;
        for (int i = 0; i < result.size(); i++) {
            TaskUploadQueue queue = result.get(i);

            Long queueId = queue.getId();

            List<TaskItemValues> taskItemValues = LitePal.where("taskuploadqueue_id = ?",
                    String.valueOf(queueId)).find(TaskItemValues.class);
            List<CheckItemValues> checkItemValues = LitePal.where("taskuploadqueue_id = ?",
                    String.valueOf(queueId)).find(CheckItemValues.class);
            List<MediaInfo> media = LitePal.where("taskuploadqueue_id = ?",
                    String.valueOf(queueId)).find(MediaInfo.class);

            queue.setCheckItemValues(checkItemValues);
            queue.setTaskItemValues(taskItemValues);
            queue.setMedia(media);

            checkItemValuesCache = new ArrayList<>();
            // Check item 1 always carries the slot id, ahead of the time and location items.
            checkItemValuesCache.add(new CheckItemValues(1,String.valueOf(queue.getSlotId())));


            List<CheckItemValues> list = queue.getCheckItemValues();
            if (list != null && list.size() > 0){

                List<CheckItemValues> checkItemValuesList = new ArrayList<>();
                // Keeps the saved time (item 3) if it is non-empty, and the saved location (item
                // 4) only when both parts are above 0; "0,116.4" is rejected.
                for (CheckItemValues values : list) {
                    if (values.getItem_id() == 3 && !TextUtils.isEmpty(values.getItem_value())){
                        checkItemValuesList.add(values);
                    }
                    if (values.getItem_id()== 4 && !TextUtils.isEmpty(values.getItem_value())){
                        String[] strs = values.getItem_value().split(",");
                        if (strs.length == 2 &&
                                Double.valueOf(strs[0])>0 &&
                                Double.valueOf(strs[1])>0 ){
                            checkItemValuesList.add(values);
                        }
                    }
                    Logger.i("checkItemValuesCache1");
                }

                // When both saved values pass, they are sent as stored. Otherwise the current time
                // and current Location replace them, so a draft shot earlier is stamped with the
                // time of upload.
                if (checkItemValuesList.size() == 2){
                    checkItemValuesCache.addAll(checkItemValuesList);
                    Logger.i("checkItemValuesCache2");

                }else {
                    checkItemValuesCache.add(new CheckItemValues(3, DateUtils2.getNowDateTime()));
                    checkItemValuesCache.add(new CheckItemValues(4, Location.latitude + "," + Location.longitude));
                    Logger.i("checkItemValuesCache3");
                }
            }else {
                Logger.i("checkItemValuesCache4");
                checkItemValuesCache.add(new CheckItemValues(3, DateUtils2.getNowDateTime()));
                checkItemValuesCache.add(new CheckItemValues(4, Location.latitude + "," + Location.longitude));
            }

            for (CheckItemValues itemValues : checkItemValuesCache){
                Logger.i("taskuploadqueue_id--->"+ queueId + " "+itemValues.getItem_value());
            }

            // If the location still fails, for example because Location is 0,0 with no fix yet,
            // the draft counts as finished and sends no request. The failure toast appears only
            // for a batch of one.
            if (hasValidLocation(checkItemValuesCache)) {
                Logger.i("上传。");
                uploadQueue(checkItemValuesCache, queue,total,dialog);
            } else {
                uploadedCount++;
                dialog.showProgress(uploadedCount);
                if (uploadedCount >= total){
                    if (total == 1){
                        showToast("抱歉定位失败，请稍后再试。");
                        Logger.i("抱歉定位失败，请稍后再试。");
                    }
                    refresh();
                    dialog.dismiss();
                }
            }

        }


    }

    /**
     * True when the list has a non-empty item 3 and an item 4 whose two comma-separated parts are
     * both above 0. It repeats the test used while building the list, so fallback values are
     * checked too. A value such as "39.9" with one part fails, and the result rests on exactly two
     * entries passing.
     */
    private boolean hasValidLocation(List<CheckItemValues> list) {
        List<CheckItemValues> checkItemValuesList = new ArrayList<>();
        for (CheckItemValues values : list) {
            if (values.getItem_id() == 3 && !TextUtils.isEmpty(values.getItem_value())){
                checkItemValuesList.add(values);
            }
            if (values.getItem_id() == 4 && !TextUtils.isEmpty(values.getItem_value())){
                String[] strs = values.getItem_value().split(",");
                if (strs.length == 2 &&
                        Double.valueOf(strs[0])>0 &&
                        Double.valueOf(strs[1])>0 ){
                    checkItemValuesList.add(values);
                }
            }
        }
        if (checkItemValuesList.size() == 2)
            return true;
        else
            return false;
    }


    /**
     * Sends one draft as a multipart POST with its media files, check and item values, one scene
     * entry per media and device details. On success it updates the task through UpdateTaskHelper,
     * then deletes the draft's files and LitePal rows; a refusal or failure is reported through
     * uploadErr. Each response or error advances uploadedCount, and the last one closes the shared
     * dialog.
     */
    private void uploadQueue(List<CheckItemValues> checkItemValuesCache,
                             final TaskUploadQueue queue, final int total , final UploadsTipDialogFragment dialog){

        final List<MediaInfo> mediaList;
        final Long taskId;

        // TaskSaveAblum is looked up by slot id and campaign id; its flag decides whether the
        // placeholder below is used.
        final TaskSaveAblum saveAblum = LitePal.where("taskId = ? and campaign = ?",
                queue.getSlotId()+"",queue.getCampaignId()+"")
                .findFirst(TaskSaveAblum.class);

        // The cache path is fixed, so each placeholder copy overwrites the previous one.
        File replaceSaveFile = new File(getActivity().getCacheDir() + File.separator + ".video/replace.mp4");
        boolean placeholderCopied = false;
        // When the entry's TaskSaveAblum flag is set, the bundled place.mp4 is copied into the
        // cache and sent in place of every video. If that copy fails, sendPlaceholder stays false
        // and the real files are used.
        if (saveAblum != null && saveAblum.isSaveAblum()){
            try (InputStream in = getActivity().getAssets().open("place.mp4")) {
                ExecutionTaskActivity.writeBytesToFile(in, replaceSaveFile);
                placeholderCopied = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Final copy of the flag so the callbacks below can read it.
        final boolean sendPlaceholder = placeholderCopied;
        //活动ID
        int campaignId = queue.getCampaignId();
        //上传队列ID
        taskId = queue.getId();
        //点位ID
        int slotId = queue.getSlotId();
        //任务相关限定数据
        final List<TaskItemValues> itemValues = queue.getTaskItemValues();
        //拍摄的媒体
         mediaList = queue.getMedia();
        //文件
        List<File> files = new ArrayList<>();

        //上传文件大小限制(M)
        int size = UserCache.getUploadSizeLimited(getActivity());
        // k counts files over the limit, where size is in MB. The division is integer, so with a
        // limit of 10 a 10.9 MB file gives 10 and passes, while an 11 MB file gives 11 and is
        // counted.
        int k = 0;
        for (MediaInfo m : mediaList) {
            // Videos are swapped for the placeholder only when the copy worked; the MIME values
            // are int codes compared with ==.
            if (sendPlaceholder && m.getMimeType() ==PictureMimeType.ofVideo()){
                files.add(replaceSaveFile);
            }else {
                File file = new File(m.getPath());
                // Missing or empty files are left out of the upload, though their scene entries
                // are still built below.
                if (file.exists() && file.isFile() && file.length()>0) {
                    long fileSize = file.length();
                    if (fileSize / (1024 * 1024) > size){
                        k++;
                    }
                    files.add(file);
                }
            }
        }

        // Any oversized file stops this draft before a request is made; the shared dialog is
        // dismissed, and uploadedCount is not advanced.
        if (k>0){
            showToast("有"+k+"个影像文件超过"+size+"M,请重新拍摄或更换设备拍摄");
            Logger.i("有"+k+"个影像文件超过"+size+"M,请重新拍摄或更换设备拍摄");
            dialog.dismiss();
            return;
        }

        // Reused for media times, the upload start time and error reports, all as yyyy-MM-dd
        // HH:mm:ss.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String uploadTime = format.format(new Date());

        String netop = NetworkInfoUtils.getNetworkOperator(mContext);
        String netinfo = NetworkInfoUtils.getNetworkType(mContext);
        String ip = DeviceUtils.getIpAddress(mContext);

        String brand = DeviceUtils.getManufacturer();
        String model = DeviceUtils.getModel();

        JSONArray shootSceneArray = new JSONArray();

        // Builds one scene object per media row, in the same order as mediaList.
        for (int i = 0; i<mediaList.size();i++) {
            JSONObject jsonObject = new JSONObject();
            MediaInfo media = mediaList.get(i);
            String t = format.format( new Date(media.getTime()));
            try {
                if (media.getShootRulesScene() != null &&
                        !TextUtils.isEmpty(media.getShootRulesScene())){
                    jsonObject.put("scene", media.getShootRulesScene());
                    Logger.i("scene_items--->"+"scene:" +media.getShootRulesScene());
                }
                if (media.getShootRulesRealType() != null &&
                        !TextUtils.isEmpty(media.getShootRulesRealType())){
                    jsonObject.put("type", media.getShootRulesRealType());
                    Logger.i("scene_items--->"+"type:" +media.getShootRulesRealType());
                }else {
                    // Without a real type, the type follows the picture MIME prefix: image gives
                    // photo, video gives video, and anything else gives sound.
                    if (media.getPictureType().startsWith("image")){
                        jsonObject.put("type", "photo");
                    }else if (media.getPictureType().startsWith("video")){
                        jsonObject.put("type", "video");
                    }else {
                        jsonObject.put("type", "sound");
                    }
                }

                jsonObject.put("direction", media.getShootRulesDirection());
                Logger.i("scene_items--->"+"direction:" +media.getShootRulesDirection());

                Double longitude = media.getLongitude();
                Double latitude = media.getLatitude();

                // A placeholder video's real file is not sent, so its MD5 is taken from the shot
                // time joined with the longitude and latitude as text.
                if (sendPlaceholder && media.getMimeType() ==PictureMimeType.ofVideo()){

                    jsonObject.put("md5", Md5Utils.md5(t+longitude+latitude));
                }else
                    jsonObject.put("md5", media.getFileMd5());

                Logger.i("scene_items--->"+"latitude:" +latitude+"  longitude:"+longitude);

                // A media longitude of 0 falls back to the current Location. Any result at or
                // below 0 stops the whole draft, because the return leaves uploadQueue, not just
                // the loop.
                if(longitude != 0)
                    jsonObject.put("lng", longitude);
                else
                    jsonObject.put("lng", Location.longitude);

                if((Double)jsonObject.get("lng")<=0){
                    showToast("未能获取点位定位信息，上传失败。请确认定位服务已打开，且当前网络正常。");
                    dialog.dismiss();
                    return;
                }

                // Latitude follows the same fallback and the same stop rule as longitude.
                if(latitude!=0)
                    jsonObject.put("lat", latitude);
                else
                    jsonObject.put("lat", Location.latitude);

                if((Double)jsonObject.get("lat")<=0){
                    showToast("未能获取点位定位信息，上传失败。请确认定位服务已打开，且当前网络正常。");
                    dialog.dismiss();
                    return;
                }

                jsonObject.put("time", t);
                // "1" tells the server this draft's videos were replaced by the placeholder, "0"
                // that real files were sent.
                jsonObject.put("local", sendPlaceholder?"1":"0");

                Logger.i("scene_items--->"+"lat:" +jsonObject.get("lat") +" lng:"+jsonObject.get("lng")+" time:"+jsonObject.get("time"));

            }catch (JSONException e){
                showToast("上传失败。");
                dialog.dismiss();
                e.printStackTrace();
                Logger.i(e.getMessage());
            }
            shootSceneArray.put(jsonObject);


        }

        JSONObject deviceInfo = new JSONObject();
        // MAC and IMEI are sent as MD5 hashes; an empty MAC hash or a null IMEI hash is sent as an
        // empty string.
        String macMd5 = Md5Utils.md5(DeviceUtils.getMacAddress(mContext));//MAC
        try {
            if (!TextUtils.isEmpty(macMd5)) {
                deviceInfo.put("MAC", macMd5);
            } else {
                deviceInfo.put("MAC", "");
            }
            String imeiMd5 = Md5Utils.md5(DeviceUtils.getImei(mContext));//IMEI
            if (imeiMd5 != null) {
                deviceInfo.put("IMEI", imeiMd5);
            } else {
                deviceInfo.put("IMEI", "");
            }
            deviceInfo.put("ANDROIDID", DeviceUtils.getAndroidId(mContext));
            deviceInfo.put("IDFA", "");
        } catch (JSONException e) {
            showToast("上传失败。");
            dialog.dismiss();
            e.printStackTrace();
        }
        Logger.i("任务的活动ID-->campaign_id:" + campaignId);
        Logger.i("任务的点位ID-->slot_id:" + slotId);
        Logger.i("check_item_values:" + JsonUtils.toJson(checkItemValuesCache));
        Logger.i("task_item_values:" + JsonUtils.toJson(itemValues));
        Logger.i("shoot_scene:" + shootSceneArray.toString());

        //上传任务
        OkGo.<AMBaseDto<List<String>>>post(Constants.uploadTaskUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("campaign_id", campaignId)
                .params("slot_id", slotId)
                .addFileParams("file", files)
                .params("check_item_values", JsonUtils.toJson(checkItemValuesCache))
                .params("task_item_values", JsonUtils.toJson(itemValues))
                .params("brand", brand)
                .params("model", model)
                .params("mapid", "bd")
                .params("ver", "Android APP V4.3.9")
                .params("netop", netop)
                .params("netinfo", netinfo)
                .params("ip", ip)
                .params("shoot_scene",shootSceneArray.toString())
                .params("deviceinfo", deviceInfo.toString())
                .params("shift_flag",queue.getShift_flag())
                .params("shifted_slotno", queue.getShifted_slotno())
                .params("shifted_location1", queue.getShifted_location1())
                .params("shifted_location2", queue.getShifted_location2())
                .params("shifted_location3", queue.getShifted_location3())
                .params("shoot_memo",queue.getShoot_memo())
                .execute(new NewsCallback<AMBaseDto<List<String>>>() {
                    @Override
                    public void onStart(com.lzy.okgo.request.base.Request<AMBaseDto<List<String>>, ? extends com.lzy.okgo.request.base.Request> request) {
                        super.onStart(request);
                    }

                    // Every response is counted before its code is checked, so a refused upload
                    // also advances progress. The refresh on the last one can run before the
                    // status update below has finished.
                    @Override
                    public void onSuccess(Response<AMBaseDto<List<String>>> response) {
                        uploadedCount++;
                        Logger.i( "response:code" + response.code() +
                                " msg" + response.body().msg +
                                "    uploadedTaskCount:" + uploadedCount);
                        dialog.showProgress(uploadedCount);
                        if (uploadedCount >= total){
                            dialog.dismiss();
                            refresh();
                        }
                        if (response.body().code == 1) {

                            showToast(response.body().msg);
                            // Asks UpdateTaskHelper to update this slot with state 3. All cleanup
                            // of the draft happens only in its success callback.
                            UpdateTaskHelper.getInstance().update(mContext, slotId, 3, "", new UpdateTaskHelper.CallBack() {
                                @Override
                                public void success(UpdateTask result) {
                                    // The TaskSaveAblum row is deleted only when its placeholder
                                    // was actually sent.
                                    if (sendPlaceholder)
                                        saveAblum.delete();
                                    Logger.i("update:success  ");
                                    //将上传队列中的任务更新为已提交，防止重复上传
                                    ContentValues values = new ContentValues();
                                    // status 1 keeps the draft out of uploadByStatus's status 0
                                    // query, even if the deletes below fail.
                                    values.put("status", 1);
                                    LitePal.update(TaskUploadQueue.class, values, taskId);
                                    //删除本地影像文件
                                    try {
                                        for (MediaInfo media : mediaList) {
                                            String path = media.getPath();
                                            if (!TextUtils.isEmpty(path)) {
                                                File file = new File(path);
                                                if (file.exists() && file.isFile()) {
                                                    file.delete();
                                                }
                                            }
                                            String cutPath = media.getCutPath();
                                            if (!TextUtils.isEmpty(cutPath)) {
                                                File cutFile = new File(cutPath);
                                                if (cutFile.exists() && cutFile.isFile()) {
                                                    cutFile.delete();
                                                }
                                            }
                                            String compressPath = media.getCompressPath();
                                            if (!TextUtils.isEmpty(compressPath)) {
                                                File compressFile = new File(compressPath);
                                                if (compressFile.exists() && compressFile.isFile()) {
                                                    compressFile.delete();
                                                }
                                            }
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    // Deletes the draft and its child rows by taskuploadqueue_id;
                                    // any failure is ignored.
                                    try {
                                        //删除上传队列
                                        LitePal.deleteAll(TaskUploadQueue.class,
                                                "id = ?", String.valueOf(taskId));
                                        LitePal.deleteAll(CheckItemValues.class,
                                                "taskuploadqueue_id = ?", String.valueOf(taskId));
                                        LitePal.deleteAll(TaskItemValues.class,
                                                "taskuploadqueue_id = ?", String.valueOf(taskId));
                                        LitePal.deleteAll(MediaInfo.class,
                                                "taskuploadqueue_id = ?", String.valueOf(taskId));
                                    }catch (Exception e){}

                                }
                            });

                        } else if (response.body().code == 0){

                            // Code 0 is a server refusal. The message is shown with whichever
                            // contacts are set, as a popup when a phone number exists and as a
                            // toast otherwise, then reported through uploadErr with this upload's
                            // start time.
                            if (!TextUtils.isEmpty(wechat) && !TextUtils.isEmpty(tel)){
                                new ErrorPopup(getActivity(), response.body().msg + "您可以通过电话: "+tel+" 或 微信: "+wechat+" 联系客服获得及时支持。").showPopupWindow();
                            }else if (!TextUtils.isEmpty(wechat)){
                                ToastUtils.showShort(response.body().msg + "您可以通过微信: "+wechat+" 联系客服获得及时支持。");
                            }else if (!TextUtils.isEmpty(tel)){
                                ErrorPopup errorPopup = new ErrorPopup(getActivity(), response.body().msg + "您可以通过电话: "+tel+" 联系客服获得及时支持。");
                                errorPopup.showPopupWindow();
                            }else {
                                ToastUtils.showShort(response.body().msg);
                            }

                            uploadErr(getActivity(),"upload","一键上传",format.format(new Date()),uploadTime,response.body().msg);

                        }else
                            ToastUtils.showShort(response.body().msg);

                    }

                    @Override
                    public void onError(Response<AMBaseDto<List<String>>> response) {
                        super.onError(response);
                        // A network or parse failure also counts toward progress. Unlike
                        // onSuccess, the last one closes the dialog without refreshing the list.
                        uploadedCount++;
                        dialog.showProgress(uploadedCount);
                        if (uploadedCount >= total){
                            dialog.dismiss();
                        }
                        Logger.i("上传失败，请选择稍后上传。  uploadedTaskCount" + uploadedCount);
                        // With network, the failure is shown with the contacts and reported.
                        // Without network, a toast tells the user to save a draft and retry later,
                        // and nothing is reported.
                        if (NetworkUtil.isNetworkAvailable(getActivity())){

                            if (!TextUtils.isEmpty(wechat) && !TextUtils.isEmpty(tel)){
                                new ErrorPopup(getActivity(), "上传失败。您可以通过电话: "+tel+" 或 微信: "+wechat+" 联系客服获得及时支持。").showPopupWindow();
                            }else if (!TextUtils.isEmpty(wechat)){
                                ToastUtils.showShort("上传失败。您可以通过微信: "+wechat+" 联系客服获得及时支持。");
                            }else if (!TextUtils.isEmpty(tel)){
                                ErrorPopup errorPopup = new ErrorPopup(getActivity(), "上传失败。您可以通过电话: "+tel+" 联系客服获得及时支持。");
                                errorPopup.showPopupWindow();
                            }else{
                                ToastUtils.showShort("上传失败");
                            }
                            uploadErr(getActivity(),"upload","一键上传",format.format(new Date()),uploadTime,response.message());

                        }else {
                            ToastUtils.showShort("当前无网络，请先点击“保存草稿”按钮保存已拍摄的影像，待网络正常后在\"待执行\"、“执行中”或“被驳回”任务列表中找到后重新上传。");
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    @Override
    public void initData() {
        // Only the first tab refreshes here; other tabs refresh when setUserVisibleHint reports
        // them visible. isActive is set so that events reach this page.
        if (firstItem) {
            isActive = true;
            refresh();
        }

    }

    /**
     * 0 is the calendar tab, 1 the info-flow tab, and any other value the upload tab. Only tab 0
     * shows the chosen take date as the calendar caption, falling back to the default caption when
     * none is set.
     */
    private void selectTab(int i) {
        if (i == 0) {
            calendarText.setSelected(true);
            infoFlowText.setSelected(false);
            uploadsText.setSelected(false);
            if (params != null) {
                calendarText.setText(TextUtils.isEmpty(params.getTakeStartDate())
                        ? "任务日历"
                        : params.getTakeStartDate());
            } else {
                calendarText.setText("任务日历");
            }
        } else if (i == 1) {
            calendarText.setSelected(false);
            uploadsText.setSelected(false);
            infoFlowText.setSelected(true);
            calendarText.setText("任务日历");
        } else {
            calendarText.setSelected(false);
            infoFlowText.setSelected(false);
            uploadsText.setSelected(true);
            calendarText.setText("任务日历");
        }
    }

    /**
     * Re-reads the filter object for this type, since the shared objects can be changed elsewhere,
     * then updates which bars are visible and resets to page 1. It posts loadData so the request
     * starts after the current event on the view's queue.
     */
    public void refresh() {
        if (type == TaskType.MY_TASK) {
            params = MyTaskParams.get();
        } else if (type == TaskType.TASK_HALL) {
            params = TaskHallParams.get();
        } else {
            params = TaskUploadParams.get();
        }

        // The info bar shows only for MY_TASK lists in WAIT_EXECUTION outside settlement mode.
        if (type == TaskType.MY_TASK && params.getStatus() == TaskStatus.WAIT_EXECUTION && settlementTaskId == 0) {
            //待执行列表
            taskInfoLayout.setVisibility(View.VISIBLE);
        } else {
            taskInfoLayout.setVisibility(View.GONE);
        }

        // The bulk upload button appears only for type 17 (and the task-upload page, 19) with status
        // 6 or 3, for roles other than 4, outside settlement mode.
        if ((type == TaskType.MY_TASK || type == TaskType.TASK_UPLOAD) && UserCache.role(mContext) != Role.REVIEW &&
                (params.getStatus() == TaskStatus.DISMISSAL_OF_RETASK || params.getStatus() == TaskStatus.TASK_EXECUTION) && settlementTaskId == 0) {
            onlyUploadsText.setVisibility(View.VISIBLE);
        } else {
            onlyUploadsText.setVisibility(View.GONE);
        }

        // The adapter gets the list's status before data arrives, so rows render for that status.
        taskAdapter.setStatus(params.getStatus());

        params.setPage(1);

        swipeRefreshLayout.post(this::loadData);
    }

    /**
     * Turns the swipe indicator on first. setData reads it to replace rather than append, and the
     * callback's onFinish turns it off.
     */
    private void loadData() {
        swipeRefreshLayout.setRefreshing(true);
        if (settlementTaskId > 0) {
            requestSettlement();
        } else {
            requestTaskList();
        }
    }


    /**
     * Load-more path: the same requests as loadData, but the indicator stays off, so the response
     * is appended.
     */
    private void reload() {
        if (settlementTaskId > 0) {
            requestSettlement();
        } else {
            requestTaskList();
        }
    }

    /**
     * Builds the list query from params, turning each filter left at its default into null: status
     * -1, order or type 0, an empty start date, a radius or minimum price that is empty or "0",
     * and empty search or locate fields. The local String type hides the field, so this.type is
     * the page's list kind while the sent type is the task type from params.
     */
    private void requestTaskList() {

        String status = params.getStatus() == -1 ? null : String.valueOf(params.getStatus());
        String order_by = params.getOrderBy() == 0 ? null : String.valueOf(params.getOrderBy());
        String type = params.getType() == 0 ? null : String.valueOf(params.getType());
        String area = null;
        String range = null;
        String take_range = null;
        String price = null;
        String task_search = null;

        if (!params.getStartDate().equals("")) {
            range = params.getRange();
        }

        // take_range is sent only for MY_TASK lists in WAIT_EXECUTION, the same lists that show
        // the info bar with the calendar.
        if (this.type == TaskType.MY_TASK && params.getStatus() == TaskStatus.WAIT_EXECUTION) {
            if (!params.getTakeStartDate().equals("")) {
                take_range = params.getTakeRange();
            }
        }

        // The area filter is sent only when a radius other than "0" is set.
        if (!params.getRadius().equals("") && !params.getRadius().equals("0")) {
            area = params.getArea();
        }

        if (!params.getMinPrice().equals("") && !params.getMinPrice().equals("0")){
            price = params.getPrice();
        }

        if (!TextUtils.isEmpty(params.getTask_search())){
            task_search = params.getTask_search();
        }
        String locate1 = null;
        String locate2 = null;
        String locate3 = null;

        if (!TextUtils.isEmpty(params.getLocate_1())){
            locate1 = params.getLocate_1();
        }
        if (!TextUtils.isEmpty(params.getLocate_2())){
            locate2 = params.getLocate_2();
        }
        if (!TextUtils.isEmpty(params.getLocate_3())){
            locate3 = params.getLocate_3();
        }


        GetRequest<AMBaseDto<Task>> request = OkGo.
                <AMBaseDto<Task>>get(Constants.taskUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("type", type)
                .params("status", status)
                .params("area", area)
                .params("range", range)
                .params("take_range", take_range)
                .params("order_by", order_by)
                .params("price", price)
                .params("page", params.getPage())
                .params("pageSize", params.getPageSize())
                .params("task_search", task_search)
                .params("locate_1", locate1)
                .params("locate_2", locate2)
                .params("locate_3", locate3);

        // Paging and empty-state handling happen in the shared callback.
        request.execute(callback);
    }

    /**
     * Settlement mode fetches the tasks of settlementTaskId from one path with no filters or page
     * parameter; the shared callback still compares loaded rows with the total.
     */
    private void requestSettlement() {
        OkGo.<AMBaseDto<Task>>get(Constants.settlementUrl + "/" + settlementTaskId)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .execute(callback);
    }

    /**
     * Orders rows by ascending distance through compareDistance.
     */
    private Comparator<Task.TaskModel> comparator = (Task.TaskModel o1, Task.TaskModel o2) -> compareDistance(o1, o2);

    /**
     * Prepares each row before it reaches the adapter. With order 3, it computes a distance from
     * the current Location and sorts the page by it. Rows get the list's status when that status
     * is GIVE_UP_TASK, and item type 17 when the row has sample images, 18 otherwise. Sorting
     * covers only this page, so an appended page is not merged into the earlier order.
     */
    private void setData(List<Task.TaskModel> list) {
        for (Task.TaskModel task : list) {
            if (params.getOrderBy() == 3) {
                double distance = GeoUtil.getDistance(Location.longitude, Location.latitude,
                        task.getLongitude(), task.getLatitude());
                task.setDistance(distance);
            }
            if (params.getStatus() == TaskStatus.GIVE_UP_TASK){
                task.setStatus(TaskStatus.GIVE_UP_TASK);
            }
            task.setItemType(task.getPdtSampleImages().size() > 0 ?
                    17 :
                    18);
        }
        if (params.getOrderBy() == 3) {
            Collections.sort(list, comparator);
        }
        // The indicator is on only during a loadData request, so a refresh replaces the data and a
        // load-more appends to it.
        if (swipeRefreshLayout.isRefreshing()) {
            taskAdapter.setNewData(list);
        } else {
            taskAdapter.addData(list);
        }
    }

    /**
     * Each distance is cut to an int before subtracting, so 3.9 and 3.1 compare equal, while 5.2
     * against 3.9 gives 5 minus 3, which is 2.
     */
    private static int compareDistance(Task.TaskModel t1, Task.TaskModel t2) {
        return (int) t1.getDistance() - (int) t2.getDistance();
    }

    /**
     * Reloads only once the view is prepared and the page is shown. isActive gates the event
     * handlers below.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isViewReady comes from BaseFragment; a hint that arrives before the view is ready only
        // clears isActive.
        if (isViewReady && getUserVisibleHint()) {
            isActive = true;
            refresh();
        } else {
            isActive = false;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaskUpdateEvent message) {
        // Any TaskUpdateEvent reloads the list, but only on the active page; hidden tabs reload
        // when they are shown.
        if (message != null) {
            if (isActive) {
                refresh();
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskEvent(TaskNotifyEvent message) {
        // Clears the saved flag of the task with the event's id and redraws every row.
        if (message != null) {
            if (isActive) {
                taskAdapter.clearSavedFlag(message.getId());
                taskAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering here balances the register call in initView.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Reports a failed operation with device, network, storage and memory details. If the server
     * answers with a code other than 1, or the request fails, the same details are saved locally
     * as an ErrorRecord. context supplies the request tag and token, while mContext supplies the
     * device values.
     */
    public  void uploadErr(Context context, String op_type, String up_content , String exc_time, String upload_time , String response ){
        JSONObject deviceInfo = new JSONObject();
        String mac = Md5Utils.md5(DeviceUtils.getMacAddress(mContext));//MAC
        try {
            if (!TextUtils.isEmpty(mac)) {
                deviceInfo.put("MAC", mac);
            } else {
                deviceInfo.put("MAC", "");
            }
            String imei = Md5Utils.md5(DeviceUtils.getImei(mContext));//IMEI
            if (imei != null) {
                deviceInfo.put("IMEI", imei);
            } else {
                deviceInfo.put("IMEI", "");
            }
            deviceInfo.put("ANDROIDID", DeviceUtils.getAndroidId(mContext));
        } catch (JSONException e) {
            Logger.i(e.getMessage());
            e.printStackTrace();
        }

        String netop = NetworkInfoUtils.getNetworkOperator(mContext);
        String netinfo = NetworkInfoUtils.getNetworkType(mContext);

        String brand = DeviceUtils.getManufacturer();
        String model = DeviceUtils.getModel();
        // free is free blocks times block size on external storage, in bytes; 1,000,000 free
        // blocks of 4096 bytes gives 4,096,000,000.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long totalBlocks = statFs.getBlockCount();
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        long freeBlocks = statFs.getFreeBlocks();

        long free = freeBlocks * blockSize;



            // mem is total RAM and mem_used is total minus available, both in bytes as MemoryInfo
            // gives them.
            ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            // 获取总运行内存
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            long mem = info.totalMem; //总运行内存
            // 获取已经使用的运行内存
            long mem_used = info.totalMem - info.availMem;

            ActivityManager mActivityManager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            // process_num is the number of entries getRunningAppProcesses returns.
            int process_num = mActivityManager.getRunningAppProcesses().size();
        OkGo.
            <AMBaseDto<Empty>>post(Constants.err)
                .tag(context)
                .headers("auth-token", UserCache.token(context))
                .params("op_type", op_type)
                .params("op_content", up_content)
                .params("exc_time", exc_time)
                .params("upload_time", upload_time)
                .params("response", response)
                .params("device_info", deviceInfo.toString())
                .params("brand", brand)
                .params("model", model)
                .params("netinfo", netinfo)
                .params("netop", netop)
                .params("os", "Android")
                .params("free", free)
                .params("mem", mem)
                .params("mem_used", mem_used)
                .params("process_num", process_num)
                .params("total_size", total_size)
                .params("ver", "Android APP V4.3.9")
                .execute(new NewsCallback<AMBaseDto<Empty>>() {
                    @Override
                    public void onStart(com.lzy.okgo.request.base.Request<AMBaseDto<Empty>, ? extends com.lzy.okgo.request.base.Request> request) {
                        super.onStart(request);
                    }

                    @Override
                    public void onSuccess(Response<AMBaseDto<Empty>> result) {
                        // The record is saved locally when the server refuses the report; a code
                        // of 1 saves nothing.
                        if (result.body().code != 1){

                            ErrorRecord errorRecord = new ErrorRecord();
                            errorRecord.setOp_type(op_type);
                            errorRecord.setOp_content(up_content);
                            errorRecord.setExc_time(exc_time);
                            errorRecord.setUpload_time(upload_time);
                            errorRecord.setResponse(response);
                            errorRecord.setDevice_info(deviceInfo.toString());
                            errorRecord.setBrand(brand);
                            errorRecord.setModel(model);
                            errorRecord.setNetinfo(netinfo);
                            errorRecord.setNetop(netop);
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
                    public void onError(Response<AMBaseDto<Empty>> result) {
                        super.onError(result);
                        // A failed request saves the same record, so the report stays on the
                        // device.
                        ErrorRecord errorRecord = new ErrorRecord();
                        errorRecord.setOp_type(op_type);
                        errorRecord.setOp_content(up_content);
                        errorRecord.setExc_time(exc_time);
                        errorRecord.setUpload_time(upload_time);
                        errorRecord.setResponse(response);
                        errorRecord.setDevice_info(deviceInfo.toString());
                        errorRecord.setBrand(brand);
                        errorRecord.setModel(model);
                        errorRecord.setNetinfo(netinfo);
                        errorRecord.setNetop(netop);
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
}
