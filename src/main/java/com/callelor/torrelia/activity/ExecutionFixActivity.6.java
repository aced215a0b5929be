package com.callelor.torrelia.activity;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.callelor.torrelia.adapter.FixResultAdapter;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.UpdateTaskHelper;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.util.Logger;
import com.callelor.torrelia.util.NetworkUtil;
import com.callelor.torrelia.entity.CheckItemValues;
import com.callelor.torrelia.entity.FixResultItems;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.ShootRules;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.entity.TaskItemValues;
import com.callelor.torrelia.entity.TaskSaveAblum;
import com.callelor.torrelia.entity.TaskUploadQueue;
import com.callelor.torrelia.entity.UpdateTask;
import com.callelor.torrelia.event.TaskNotifyEvent;
import com.callelor.torrelia.event.TaskUpdateEvent;
import com.luck.picture.lib.config.PictureMimeType;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.DateUtils2;
import com.alvolio.android.open.tool.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * Screen for submitting a repair result: it collects the shot media, either per shooting rule or
 * as one flat list, together with the check items, then saves a local draft or uploads.
 */
public class ExecutionFixActivity extends BaseActivity implements View.OnClickListener {

    private FixResultAdapter fixResultAdapter;

    private ArrayList<MediaInfo> mediaList = new ArrayList<>();
    private List<MediaInfo> allMediaList = new ArrayList<>();//所有拍摄的图片视频，包括未提交的,为了删除其中不使用改投放提交的文件，必须把其中全部删除
    private TaskUploadQueue uploadQueue;
    /**
     * Keys are shooting-rule indexes as strings ("0", "1", …). Every index from 0 to
     * shootRules.size()-1 is read and iterated, so each index needs a list entry.
     */
    private HashMap<String, List<MediaInfo>> mediaListByRule = new HashMap<>();
    private List<ShootRules> shootRules;

    private Task.TaskModel taskModel;

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String upload_time;


    private EditText memoEdit ;

    /**
     * submitType 17 saves a draft to the local upload queue, and any other value uploads directly.
     * The result check, the file size check and the check-item assembly run before both branches,
     * so an oversized file blocks a draft as well as an upload.
     */
    private void submitFixResult(int submitType) {

        List<File> files = new ArrayList<>();
        if (shootRules != null && shootRules.size() > 0) {
            ArrayList<MediaInfo> allList = new ArrayList<>();
            for (int i = 0; i < shootRules.size(); i++) {
                List ruleMediaList = mediaListByRule.get("" + i);
                allList.addAll(ruleMediaList);
            }
        }

        // -1 means nothing is selected. The first selected item's id is taken.
        int fix_result = -1;
        for (FixResultItems item : fixResultAdapter.getData()) {
            if (item.isSelect()) {
                fix_result = item.getId();
                break;
            }
        }
        if (fix_result == -1) {
            showToast("请选择维修结果");
            Logger.i("请选择维修结果");
            return;
        }
        // Result id 1 requires a non-empty memo as the reason the fault was not repaired.
        if (1 == fix_result && TextUtils.isEmpty(memoEdit.getText().toString())) {
            showToast("请填写未修复原因");
            Logger.i("请填写未修复原因");
            return;
        }

        // The album flag is looked up by task id and campaign. When it is set, every video in the
        // submission is replaced by a copy of the asset place.mp4 at cache/.video/replace.mp4.
        TaskSaveAblum saveAblum = LitePal.where("taskId = ? and campaign = ?", "" + taskModel.getId(), "" + taskModel.getCampaign()).findFirst(TaskSaveAblum.class);
        File file = new File(getCacheDir()+ File.separator+".video/"+"replace.mp4");
        // Acts as a flag: 1 means the replacement copy was written. It stays 0 when opening the
        // asset throws IOException, so the shot videos are sent as they are.
        int fileLength=0;
        if (saveAblum!=null&&saveAblum.isSaveAblum()){
            try {
                writeBytesToFile(getAssets().open("place.mp4"),file);
                fileLength=1;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            fileLength=0;
        }


        int throughLongLimit = 0;
        int thoughLimit = UserCache.getUploadSizeLimited(this);
        Log.d(TAG, "handleData: " + thoughLimit);

        if (shootRules != null && shootRules.size() > 0) {
            for (int i = 0; i < shootRules.size(); i++) {
               List<MediaInfo> medias= mediaListByRule.get("" + i);
                for (MediaInfo info : medias) {
                    // Videos are sent as the replacement file and skip the existence and size
                    // checks below.
                    if (fileLength == 1 && info.getMimeType() == PictureMimeType.ofVideo()) {
                        files.add(file);
                        continue;
                    }
                    File fuck_file = new File(info.getPath());

                    // A missing or empty file only shows a toast and is left out of files.
                    // Processing of the rest continues.
                    if (fuck_file.exists() && fuck_file.isFile() && fuck_file.length() > 0) {
                        Log.d(TAG, "handleData: " + fuck_file.length());
                        // Integer division floors to whole MiB. 5,767,168 bytes (5.5 MiB) gives 5,
                        // so with a limit of 5 it counts as too large, while 5,242,879 bytes gives
                        // 4. A limit of 0 counts every file.
                        long size = fuck_file.length() / 1024 / 1024;
                        if(size >= thoughLimit){
                            throughLongLimit++;
                        }
                        files.add(fuck_file);
                        continue;
                    } else {
                        showToast("文件不存在!");
                    }

                }
            }
        } else {
            for (MediaInfo mediaInfo : mediaList) {
                if (fileLength == 1 && mediaInfo.getMimeType() == PictureMimeType.ofVideo()) {
                    files.add(file);
                    continue;
                }
                File fuck_file = new File(mediaInfo.getPath());

                if (fuck_file.exists() && fuck_file.isFile() && fuck_file.length() > 0) {
                    Log.d(TAG, "handleData: " + fuck_file.length());
                    long size = fuck_file.length() / 1024 / 1024;
                    if(size >= thoughLimit){
                        throughLongLimit++;
                    }
                    files.add(fuck_file);
                    continue;
                } else {
                    showToast("文件不存在!");
                }

            }
        }

        // A single oversized file stops both the draft save and the upload.
        if (throughLongLimit > 0) {
            Logger.i("有" + throughLongLimit + "个影像文件超过" + thoughLimit + "M,请重新拍摄或更换设备拍摄");
            showToast("有" + throughLongLimit + "个影像文件超过" + thoughLimit + "M,请重新拍摄或更换设备拍摄");
            return;
        }
        // Item ids used here: 1 is the task id, 3 is the capture time, 4 is the coordinates as
        // "lat,lng".
        List<CheckItemValues> checkItemValues = new ArrayList<>();
        // 工单编号
        checkItemValues.add(new CheckItemValues(1, String.valueOf(taskModel.getId())));

        // 采集坐标
        if (uploadQueue != null
                && uploadQueue.getCheckItemValues() != null
                && uploadQueue.getCheckItemValues().size() > 0) {
            List<CheckItemValues> checkItemValuesCache = new ArrayList<>();
            for (CheckItemValues checkItemValue : uploadQueue.getCheckItemValues()) {
                // Earlier cached values are reused only when a non-empty time (3) and coordinates
                // (4) made of two strictly positive parts are found. Otherwise fresh values are
                // used.
                if (checkItemValue.getItem_id() == 3 && !TextUtils.isEmpty(checkItemValue.getItem_value())) {
                    checkItemValuesCache.add(checkItemValue);
                }
                if (checkItemValue.getItem_id() == 4 && !TextUtils.isEmpty(checkItemValue.getItem_value())) {
                    String item_value = checkItemValue.getItem_value();
                    String[] items = item_value.split(",");
                    if (items.length == 2) {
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
                // Fresh values come from the current time and the static Location fields.
                checkItemValues.add(new CheckItemValues(3, DateUtils2.getNowDateTime()));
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


        // This loop has no break, so the last selected item wins. The earlier check guarantees at
        // least one is selected.
        int fixResult = 0;
        for (FixResultItems item : fixResultAdapter.getData()) {
            if (item.isSelect()) {
                fixResult = item.getId();
            }
        }

        if (submitType == 17) { // 保存到本地上传队列
            // Files that were shot but are not in the current selection are deleted before the
            // draft is stored.
            deleteUnusedMediaFiles();

            // This local shadows the field. this.uploadQueue still refers to the previously stored
            // queue, and saveUploadQueue removes that one.
            final TaskUploadQueue uploadQueue = new TaskUploadQueue();
            uploadQueue.setCampaignId(taskModel.getCampaign());
            uploadQueue.setSlotId(taskModel.getId());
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
            uploadQueue.setStatus(0);
            uploadQueue.setAccount(UserCache.user(this).getAccount());
            uploadQueue.setFix_result(fixResult);
            uploadQueue.setTaskStatus(taskModel.getStatus());
            uploadQueue.setLatitude(taskModel.getLatitude());
            uploadQueue.setLongitude(taskModel.getLongitude());
            uploadQueue.setVdo_quality_res(taskModel.getVdoQualityRes());
            uploadQueue.setImg_quality_res(taskModel.getImgQualityRes());

            uploadQueue.setShoot_memo(memoEdit.getText().toString().trim());

            // Statuses 3 and 6 are saved directly. For status 7, when online, the server task is
            // first updated to 6 and the draft is saved in the callback. Any other status saves
            // nothing and leaves the screen open.
            switch (taskModel.getStatus()) {
                case 3:
                    if (saveUploadQueue(uploadQueue, checkItemValues, fixResult)) {
                        ToastUtils.showLong("影像已保存至\"执行中\"列表，稍后请继续执行并上传。");
                        EventBus.getDefault().post(new TaskNotifyEvent(taskModel.getId()));
                        Logger.i("影像已保存至\"执行中\"列表，稍后请继续执行并上传。");

                        ActivityNavigator.finishWithResult(mContext, Activity.RESULT_OK);
                    }
                    break;
                case 6:
                    if (saveUploadQueue(uploadQueue, checkItemValues, fixResult)) {
                        ToastUtils.showLong("影像已保存至\"被驳回\"列表，稍后请继续执行并上传。");
                        Logger.i("影像已保存至\"被驳回\"列表，稍后请继续执行并上传。");
                        EventBus.getDefault().post(new TaskNotifyEvent(taskModel.getId()));

                        ActivityNavigator.finishWithResult(mContext, Activity.RESULT_OK);
                    }
                    break;
                case 7:
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        // Effectively final copy, so the lambda can capture it.
                        final int selectedFixResult = fixResult;
                        UpdateTaskHelper.getInstance().update(mContext, taskModel.getId(), 6,"", updateTask ->
                                saveQueueAfterUpdate(uploadQueue, checkItemValues, selectedFixResult, updateTask));
                    } else {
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
                // An upload goes ahead only when hasCompleteItems accepts the time and coordinate
                // items. Otherwise the user is told to save a draft.
                if (hasCompleteItems(checkItemValues)) {
                    uploadFix(files, checkItemValues, fixResult);
                    // The upload time is recorded once uploadFix has been called.
                    upload_time = dateFormat.format(new Date());
                    Logger.i("上传。");
                } else {
                    showAlert("抱歉定位失败，请点击’保存草稿’按钮保存拍摄的影像文件。");
                    Logger.i("抱歉定位失败，请点击’保存草稿’按钮保存拍摄的影像文件。");
                }
            } else {
                Logger.i("无网络连接，请点击’保存草稿’按钮保存拍摄的影像文件。");
                showAlert("无网络连接，请点击’保存草稿’按钮保存拍摄的影像文件。");
            }
        }

    }

    private void saveQueueAfterUpdate(TaskUploadQueue uploadQueue, List<CheckItemValues> checkItemValues, int fixResult, UpdateTask updateTask) {
        // The task status is set to 3 so the draft is listed under "执行中", matching the toast
        // below.
        uploadQueue.setTaskStatus(3);
        if (saveUploadQueue(uploadQueue, checkItemValues, fixResult)) {
            ToastUtils.showLong("影像已保存至\"执行中\"列表，稍后请继续执行并上传。");
            Logger.i("影像已保存至\"执行中\"列表，稍后请继续执行并上传。");
            EventBus.getDefault().post(new TaskUpdateEvent());
            EventBus.getDefault().post(new TaskNotifyEvent(taskModel.getId()));
            ActivityNavigator.finishWithResult(mContext, Activity.RESULT_OK);
        }
    }


    /**
     * Deletes the original, cut and compressed files of every media item in allMediaList that is
     * not in the current selection. Matching uses MediaInfo.equals through contains. The first
     * exception stops all remaining deletions and is only printed.
     */
    private void deleteUnusedMediaFiles() {
        // 把没有使用到的照片录像删除
        try {
            for (MediaInfo mediaInfo : allMediaList) {
                if (shootRules != null && shootRules.size() > 0) {
                    ArrayList<MediaInfo> allList = new ArrayList<>();
                    for (int i = 0; i < shootRules.size(); i++) {
                        List ruleMediaList = mediaListByRule.get("" + i);
                        allList.addAll(ruleMediaList);
                    }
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
    private boolean saveUploadQueue(TaskUploadQueue uploadQueue
            , List<CheckItemValues> checkItemValues
            , int fixResult) {
        boolean saveSuccess = false;
        // The previously stored queue row is replaced. The row is removed together with its check
        // items, task items and media, all matched by taskuploadqueue_id, before the new one is
        // saved.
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
        // Each save overwrites saveSuccess, so the returned value is the result of the last save
        // performed.
        uploadQueue.setFix_result(fixResult);
        saveSuccess = uploadQueue.save();
        for (CheckItemValues checkItemValue : checkItemValues) {
            checkItemValue.setTaskUploadQueue(uploadQueue);
            saveSuccess = checkItemValue.save();
        }

        if (shootRules != null && shootRules.size() > 0) {
            for (int i = 0; i < shootRules.size(); i++) {
                List<MediaInfo> medias = mediaListByRule.get("" + i);
                for (MediaInfo mediaInfo : medias) {
                    // Each media item is stored as a new copy linked to this queue, which leaves
                    // the in-memory lists untouched.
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
     * closed and the method returns normally. Other Throwables are rethrown after closing. The
     * input stream is never closed here.
     */
    public static void writeBytesToFile(final InputStream stream, final File file) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            final byte[] buf = new byte[2048];
            int len;
            fileOutputStream = new FileOutputStream(file);
            // read returns -1 only at end of stream. A 0-byte read just loops again.
            while ((len = stream.read(buf)) > -1) {
                fileOutputStream.write(buf, 0, len);
            }
        } catch (final Exception e) {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            return;
        } catch (final Throwable e) {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            throw e;
        }
        fileOutputStream.close();
    }


}
