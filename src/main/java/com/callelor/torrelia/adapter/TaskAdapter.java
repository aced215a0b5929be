/*
 * Binds task rows for a RecyclerView in one of two modes, chosen by the type passed to the
 * constructor. In "my task" mode, rows get execute, distribute and retake buttons. In task hall
 * mode, rows open a details screen. convert sends each row to bindMyTask or bindTaskHall.
 * bindMyTask reads the local LitePal upload queue to flag rows whose slot has pending media, and
 * its save button copies queued videos into the shared media store through saveToAlbum. It then
 * calls updateButtons to apply status over role, and a distance check may replace the execute
 * listener last. role and userId come from setters and are read at bind time, and savedFlags
 * caches a per-slot result until clearSavedFlag resets it.
 */
package com.callelor.torrelia.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.callelor.torrelia.R;
import com.callelor.torrelia.activity.ExecutionTaskActivity;
import com.callelor.torrelia.activity.MyTaskDetailsActivity;
import com.callelor.torrelia.activity.TaskHallDetailsActivity;
import com.callelor.torrelia.activity.WebPageActivity;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.TaskHelper;
import com.callelor.torrelia.common.TaskStatus;
import com.callelor.torrelia.common.TaskType;
import com.callelor.torrelia.common.UpdateTaskHelper;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.util.FileUtils;
import com.callelor.torrelia.util.Logger;
import com.callelor.torrelia.util.NetworkUtil;
import com.callelor.torrelia.widget.TaskDistributionDialog2;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.entity.TaskSaveAblum;
import com.callelor.torrelia.entity.TaskUploadQueue;
import com.callelor.torrelia.entity.UpdateTask;
import com.callelor.torrelia.event.TaskUpdateEvent;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.luck.picture.lib.config.PictureMimeType;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.NumberUtils;
import com.alvolio.android.open.tool.GeoUtil;
import com.alvolio.android.open.tool.ImageLoader;
import com.alvolio.android.open.tool.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * Rows use item view types 17 and 18, which BaseMultiItemQuickAdapter takes from each item's own
 * type. Type 17 rows show a sample image and a one-line date range. Type 18 rows show a logo and
 * split start and end dates.
 */
public class TaskAdapter extends BaseMultiItemQuickAdapter<Task.TaskModel, BaseViewHolder> {
    //点位编号 -> 上传队列中是否有媒体文件
    private SparseArray<Boolean> savedFlags = new SparseArray<>();

    /**
     * type picks between the "my task" and task hall layout pairs. It is stored after super(data),
     * which is fine because no row is bound while the constructor runs.
     */
    public TaskAdapter(List<Task.TaskModel> data, int type) {
        super(data);
        this.type = type;
        if (type == TaskType.MY_TASK) {
            addItemType(17, R.layout.item_my_task_type_1);
            addItemType(18, R.layout.item_my_task_type_2);
        } else {
            addItemType(17, R.layout.item_task_hall_type_1);
            addItemType(18, R.layout.item_task_hall_type_2);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, Task.TaskModel item) {
        // type is fixed after construction, so every row of one adapter is bound the same way.
        if (type == TaskType.MY_TASK) {
            bindMyTask(helper, item);
        } else {
            bindTaskHall(helper, item);
        }
    }

    /**
     * Registers an existing file in the media store by writing its absolute path into "_data";
     * nothing is copied here, so the file must already be in place. A saveTakenDate of 0 means
     * "now". datetaken is in milliseconds, but date_modified and date_added are divided by 1000
     * into seconds, so 5000 ms becomes 5.
     */
    public static void saveToAlbum(Context context, boolean video, File file, long saveTakenDate) {
        ContentResolver resolver = context.getContentResolver();
        //媒体库时间
        long taken;
        if (saveTakenDate == 0) {
            taken = System.currentTimeMillis();
        } else {
            taken = saveTakenDate;
        }
        ContentValues values = new ContentValues();
        values.put("title", file.getName());
        values.put("_display_name", file.getName());
        values.put("datetaken", Long.valueOf(taken));
        //修改时间
        values.put("date_modified", System.currentTimeMillis() / 1000);
        //添加时间
        values.put("date_added", System.currentTimeMillis() / 1000);
        // Orientation is written only for images; video rows leave it unset.
        if (!video) values.put("orientation", 0);
        values.put("_data", file.getAbsolutePath());
        values.put("_size", file.length());
        // Images are always labelled image/jpeg, whatever the file extension; only videos have
        // their type derived from the path.
        values.put("mime_type", video ? mimeTypeOf(file.getAbsolutePath()) : "image/jpeg");
        // The target table follows the video flag: Video.Media for videos, Images.Media otherwise.
        resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values);
    }

    /**
     * Matches on the end of the lower-cased full path, with no dot required. For example,
     * "/sd/CLIP.3GP" gives "video/3gp", while ".mp4", ".mpeg4" and any unknown ending all give
     * "video/mp4".
     */
    private static String mimeTypeOf(String name) {
        name = name.toLowerCase();
        if (name.endsWith("mp4") || name.endsWith("mpeg4")) {
            return "video/mp4";
        } else if (name.endsWith("3gp")) {
            return "video/3gp";
        } else {
            return "video/mp4";
        }
    }

    /**
     * Fills a "my task" row. The steps run in order: the save button, dates, price, region,
     * location link, image, saved flag, then role buttons. After those come status buttons via
     * updateButtons, and finally the distance check, which relies on the button state left by the
     * earlier steps.
     */
    private void bindMyTask(BaseViewHolder helper, Task.TaskModel item) {
        // The ad-type label is hidden when the value is empty or null, so reused rows do not keep
        // an old label.
        if (TextUtils.isEmpty(item.getAdType())) {
            helper.setGone(R.id.tv_task_type, false);
        } else {
            helper.setGone(R.id.tv_task_type, true);
            helper.setText(R.id.tv_task_type, "广告形式：" + item.getAdType());
        }

        //保存相册
        if (item.getStatus() == TaskStatus.TASK_EXECUTION
                || item.getStatus() == TaskStatus.WAIT_EXECUTION
                || item.getStatus() == TaskStatus.DISMISSAL_OF_RETASK) {
            // The save-to-album button appears only for the three execution-related statuses, and
            // only when local_storage is 1.
            if (item.getLocal_storage() == 1) {
                helper.setGone(R.id.btn_save_album, true);
            } else {
                helper.setGone(R.id.btn_save_album, false);
            }
        } else {
            helper.setGone(R.id.btn_save_album, false);
        }
        // On click, this loads or creates a TaskSaveAblum record for this task and campaign. It
        // then finds this slot's pending upload queue and copies each queued video whose md5 the
        // record does not already hold. Each copy is registered in the media store, and the record
        // is saved with the new md5 list.
        helper.setOnClickListener(R.id.btn_save_album, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存文件md5集合 可保存多个文件
                List<String> saveFileMd5List;
                // The record is keyed by task id plus campaign, so the same slot under another
                // campaign keeps a separate md5 list.
                TaskSaveAblum taskSaveAblum = LitePal.where("taskId = ? and campaign = ?", item.getId() + "", item.getCampaign() + "").findFirst(TaskSaveAblum.class);

                if (taskSaveAblum == null) {
                    taskSaveAblum = new TaskSaveAblum();
                    taskSaveAblum.setCampaign(item.getCampaign());
                    taskSaveAblum.setSaveAblum(true);
                    taskSaveAblum.setTaskId(item.getId());
                    saveFileMd5List = new ArrayList<>();
                } else {
                    saveFileMd5List = taskSaveAblum.getSaveFileMd5List();
                }
                // A stored record may come back with a null list; starting from an empty one lets
                // the duplicate loop and add() below run.
                if (saveFileMd5List == null) {
                    saveFileMd5List = new ArrayList<>();
                }
                // Only queue rows with status 0 for this slot, this row's current status and the
                // logged-in account count; an empty result still shows the "0 saved" toast.
                List<TaskUploadQueue> taskUploadQueues = LitePal.where("taskStatus = ? and slotId = ? and status = 0 and account = ?", String.valueOf(item.getStatus()), String.valueOf(item.getId()), UserCache.user(mContext).getAccount()).find(TaskUploadQueue.class);
                if (taskUploadQueues == null || taskUploadQueues.size() == 0) {//上传队列为空
                    ToastUtils.showShort("点位编号" + item.getId() + "拍摄的视频素材(共0张)已保存至本地相册");
                } else {
                    // Only the first matching queue row's media are examined, even if the query
                    // returned several.
                    List<MediaInfo> mediaInfos = LitePal.where("taskuploadqueue_id = ?", String.valueOf(taskUploadQueues.get(0).getId())).find(MediaInfo.class);
                    if (mediaInfos.size() > 0) {
                        //保存
                        int number = 0; //计算文件保存个数
                        for (MediaInfo mediaInfo : mediaInfos) {
                            // Only entries whose int mime type equals the video type are saved, so
                            // images in the queue are skipped and not counted.
                            if (mediaInfo.getMimeType() == PictureMimeType.ofVideo()) {
                                //对比，能保存才保存
                                boolean isRepeat = false;
                                // Comparison ignores case, and the loop runs through the whole
                                // list without stopping at the first match.
                                for (String enterFileMd5 : saveFileMd5List) {
                                    if (enterFileMd5.equalsIgnoreCase(mediaInfo.getFileMd5())) {
                                        //文件被保存过了
                                        isRepeat = true;
                                    }
                                }

                                if (!isRepeat) {
                                    //保存
                                    File tempFile = new File(Environment.getExternalStorageDirectory() + "/video" + mediaInfo.getPath().substring(mediaInfo.getPath().lastIndexOf("/")));
                                    FileUtils.copyFile(new File(mediaInfo.getPath()), tempFile);
                                    number = number + 1;

                                    // The md5 is recorded as soon as the file is copied, so a
                                    // second entry with the same md5 later in this same list is
                                    // also skipped.
                                    saveFileMd5List.add(mediaInfo.getFileMd5());
                                    saveToAlbum(mContext, true, tempFile, System.currentTimeMillis());
                                }
                            }
                        }
                        // The record is saved even when number is 0, so the first click always
                        // creates it in the database.
                        taskSaveAblum.setSaveFileMd5List(saveFileMd5List);
                        taskSaveAblum.save();
                        // number counts only files copied on this click, not those saved on
                        // earlier clicks.
                        ToastUtils.showShort("点位编号" + item.getId() + "拍摄的视频素材(共" + number + "张)已保存至本地相册");
                    } else {
                        ToastUtils.showShort("点位编号" + item.getId() + "拍摄的视频素材(共0张)已保存至本地相册");
                    }
                }
            }
        });


        // Type 17 shows "start~end" in one field; type 18 splits the dates across two fields.
        if (helper.getItemViewType() == 17) {
            helper.setText(R.id.tv_take_date_content, String.format("%s~%s", item.getTakeStart(), item.getTakeEnd()));
        } else {
            helper.setText(R.id.tv_take_start_date, item.getTakeStart());
            // The full-width spaces pad the end date so its "~" lines up under the start date.
            helper.setText(R.id.tv_take_end_date, String.format("　　　　  ~%s", item.getTakeEnd()));
        }
        helper.setText(R.id.tv_media_type, "媒体类型：" + item.getMediaCategory());

        // For "Assign" the media type is shown, and for other types it is hidden. The price is
        // made visible in both cases here, but the price check just below sets its final
        // visibility.
        if (item.getTaskType().equals("Assign")) {
            helper.setGone(R.id.tv_media_type, true);
            helper.setGone(R.id.tv_price, true);
        } else {
            helper.setGone(R.id.tv_media_type, false);
            helper.setGone(R.id.tv_price, true);
        }
        // Price is hidden only for an empty string, "0" or "0.0". Any other value is shown,
        // formatted with NumberUtils to 2 places.
        if (TextUtils.isEmpty(item.getPrice())
                || "0".equalsIgnoreCase(item.getPrice())
                || "0.0".equalsIgnoreCase(item.getPrice())) {
            helper.setGone(R.id.tv_price, false);
        } else {
            helper.setGone(R.id.tv_price, true);
            helper.setText(R.id.tv_price, "¥ " + NumberUtils.format(item.getPrice(), 2));
        }
        // The region is shown only for "Assign" and "Rush" tasks, though its text is set for every
        // row.
        if (item.getTaskType().equals("Assign")
                || item.getTaskType().equals("Rush")) {
            helper.setGone(R.id.tv_region, true);
        } else {
            helper.setGone(R.id.tv_region, false);
        }
        helper.setText(R.id.tv_region, "区域：" + item.getRegionName());
        final TextView tvLocate = helper.getView(R.id.tv_locate);
        helper.setText(R.id.tv_locate, TaskHelper.locate(item.getLocate1(), item.getLocate2(), item.getLocate3()));
        // With a broadcasting URL, the location text gets an icon and opens the web page.
        // Otherwise both the icon and the listener are cleared, so a recycled row does not keep
        // the previous task's link.
        if (!TextUtils.isEmpty(item.getBroadcasting())) {
            Drawable img_off = mContext.getResources().getDrawable(R.drawable.ic_broadcasting_url);
            img_off.setBounds(0, 0, img_off.getIntrinsicWidth(),
                    img_off.getIntrinsicHeight());
            tvLocate.setCompoundDrawables(img_off, null, null, null);
            helper.setOnClickListener(R.id.tv_locate, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebPageActivity.newInstance(mContext, "直播", item.getBroadcasting());
                }
            });
        } else {
            tvLocate.setCompoundDrawables(null, null, null, null);
            helper.setOnClickListener(R.id.tv_locate, (View.OnClickListener) null);
        }
        helper.setText(R.id.tv_campaign_name, "排期名称：" + item.getCampaignName());
        helper.setText(R.id.tv_end_date, item.getEndDate());
        //LogoUrl
        if (helper.getItemViewType() == 17) {
            List<Task.TaskModel.PdtSplImages> pdtSampleImages = item.getPdtSampleImages();
            if (pdtSampleImages != null
                    && pdtSampleImages.size() > 0
                    && pdtSampleImages.get(0).getTimeInfo() != null
                    && pdtSampleImages.get(0).getTimeInfo().size() > 0) {
                if (!TextUtils.isEmpty(pdtSampleImages.get(0).getTimeInfo().get(0).getThumbnailUrl())) {
                    ImageLoader.load(mContext, pdtSampleImages.get(0).getTimeInfo().get(0).getThumbnailUrl(), helper.getView(R.id.iv_task_pic), R.drawable.ic_task_empty);
                    helper.setVisible(R.id.iv_task_video_tag, false);
                } else if (!TextUtils.isEmpty(pdtSampleImages.get(0).getTimeInfo().get(0).getOriginalUrl())) {
                    ImageLoader.load(mContext, pdtSampleImages.get(0).getTimeInfo().get(0).getOriginalUrl(), helper.getView(R.id.iv_task_pic), R.drawable.ic_task_empty);
                    helper.setVisible(R.id.iv_task_video_tag, false);
                } else {
                    helper.setVisible(R.id.iv_task_video_tag, true);

                    ImageLoader.load(mContext, pdtSampleImages.get(0).getTimeInfo().get(0).getVideoUrl(), helper.getView(R.id.iv_task_pic), R.drawable.ic_task_empty);
                }
            } else {
                helper.setVisible(R.id.iv_task_video_tag, false);

                helper.setImageResource(R.id.iv_task_pic, R.drawable.ic_task_empty);
            }
        } else {
            ImageLoader.load(mContext, item.getLogoUrl(), helper.getView(R.id.iv_logo));
        }

        //缓存各点位在上传队列中是否有媒体文件
        Boolean saved = savedFlags.get(item.getId());
        if (saved == null) {
            List<TaskUploadQueue> taskUploadQueues = LitePal.where("taskStatus = ? and slotId = ? and status = 0 and account = ?", String.valueOf(item.getStatus()), String.valueOf(item.getId()), UserCache.user(mContext).getAccount()).find(TaskUploadQueue.class);
            if (taskUploadQueues == null || taskUploadQueues.size() == 0) {//上传队列为空
                saved = false;
            } else {
                List<MediaInfo> mediaInfoList = LitePal.where("taskuploadqueue_id = ?", String.valueOf(taskUploadQueues.get(0).getId())).find(MediaInfo.class);
                // A slot counts as saved only when the first pending queue row has at least one
                // media entry, of any type.
                if (mediaInfoList != null && mediaInfoList.size() > 0) {
                    saved = true;
                } else {
                    saved = false;
                }
            }
            savedFlags.put(item.getId(), saved);
        }

        // Distribution rows show the saved mark, "执行" and the "分发" button. Monitoring rows show
        // the mark and "执行" only. Any other role hides the mark and both buttons, but
        // updateButtons may show the buttons again below.
        if (role == Role.DISTRIBUTION) {
            helper.setGone(R.id.tv_saved, saved);
            helper.setText(R.id.btn_operate, "执行");
            helper.setText(R.id.btn_operate2, "分发");
            helper.getView(R.id.btn_operate2).setVisibility(View.VISIBLE);
        } else if (role == Role.MONITORING) {
            helper.setGone(R.id.tv_saved, saved);
            helper.setText(R.id.btn_operate, "执行");
            helper.getView(R.id.btn_operate2).setVisibility(View.GONE);

        } else {
            helper.setGone(R.id.tv_saved, false);
            helper.getView(R.id.btn_operate).setVisibility(View.GONE);
            helper.getView(R.id.btn_operate2).setVisibility(View.GONE);
        }

        // Listeners are set again on every bind because rows are recycled; the distance check
        // below may still replace btn_operate's listener.
        helper.getView(R.id.btn_operate).setOnClickListener(v -> openExecution(item, v));
        helper.getView(R.id.btn_operate2).setOnClickListener(v -> showRetakeDialog(item, v));
        helper.itemView.setOnClickListener(v -> openMyTaskDetails(item, v));
        // Every branch ends in updateButtons, so for the statuses it handles, status-based
        // visibility overrides what the role set above. The executor name is shown only when one
        // exists and belongs to someone other than userId.
        if (item.getTaskType().equals("Assign")) {
            if (role == Role.DISTRIBUTION) {
                if (item.getStatus() == TaskStatus.TASK_EXECUTION) {
                    helper.getView(R.id.btn_operate).setVisibility(View.VISIBLE);
                    // The two distribution branches differ only in that the non-executing one also
                    // forces btn_operate2 visible before updateButtons runs.
                    if (!TextUtils.isEmpty(item.getServantName()) && !TextUtils.equals(item.getServantId(), userId)) {
                        helper.setText(R.id.tv_servant_name, "执行人：" + item.getServantName());
                    } else {
                        helper.setText(R.id.tv_servant_name, "");
                    }
                } else {
                    helper.getView(R.id.btn_operate).setVisibility(View.VISIBLE);
                    helper.getView(R.id.btn_operate2).setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(item.getServantName()) && !TextUtils.equals(item.getServantId(), userId)) {
                        helper.setText(R.id.tv_servant_name, "执行人：" + item.getServantName());
                    } else {
                        helper.setText(R.id.tv_servant_name, "");
                    }
                }
                updateButtons(helper, item);
            } else {
                helper.getView(R.id.btn_operate2).setVisibility(View.GONE);
                if (!TextUtils.isEmpty(item.getServantName()) && !TextUtils.equals(item.getServantId(), userId)) {
                    helper.setText(R.id.tv_servant_name, "执行人：" + item.getServantName());
                } else {
                    helper.setText(R.id.tv_servant_name, "");
                }
                updateButtons(helper, item);
            }
        } else {
            helper.getView(R.id.btn_operate2).setVisibility(View.GONE);
            if (!TextUtils.isEmpty(item.getServantName()) && !TextUtils.equals(item.getServantId(), userId)) {
                helper.setText(R.id.tv_servant_name, "执行人：" + item.getServantName());
            } else {
                helper.setText(R.id.tv_servant_name, "");
            }
            updateButtons(helper, item);
        }
        // Runs after updateButtons, so review rows never show the retake button, even in the
        // waiting-for-approval state where updateButtons shows it.
        if (role == Role.REVIEW) {
            helper.getView(R.id.btn_operate3).setVisibility(View.GONE);
        }
        // The check below may give a reused row the disabled look, so the normal style is restored
        // first.
        TextView btnOperate = helper.getView(R.id.btn_operate);
        // A reused row loses the disabled look that the check below may have given it.
        btnOperate.setBackgroundResource(R.drawable.bg_btn_white_stroke_appcolor_radius4dp);
        btnOperate.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        //距离
        if (Location.longitude == 0 ||
                Location.latitude == 0 ||
                item.getLongitude() == 0 ||
                item.getLatitude() == 0) {
            //无法获取定位时，有距离限制则不能执行任务
            if (item.getLimitedRange() != 0
                    && btnOperate.getVisibility() == View.VISIBLE
                    && btnOperate.isEnabled()) {
                // The label check keeps this from touching the button when it carries other text,
                // as in rows whose role left the layout's own text.
                if (TextUtils.equals("执行", btnOperate.getText())) {
                    btnOperate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtils.showShort("当前不能获取定位，请确认已打开定位或调整位置重试。");
                        }
                    });
                    btnOperate.setBackgroundResource(R.drawable.bg_btn_white_stroke_appcolor_radius4dp_disable);
                    btnOperate.setTextColor(mContext.getResources().getColor(R.color.color999999));
                }
            }
            helper.setText(R.id.tv_distance, "");
            helper.setGone(R.id.iv_distance, false);
        } else {
            // The limit is compared in meters, as the toast says. Example: with a limit of 500, a
            // distance of 620 blocks execution and greys the button, while 480 leaves it working.
            double distance = GeoUtil.getDistance(Location.longitude, Location.latitude, item.getLongitude(), item.getLatitude());
            helper.setText(R.id.tv_distance, GeoUtil.formatDistance(distance));
            helper.setGone(R.id.iv_distance, true);

            //计算距离判断
            if (item.getLimitedRange() != 0 //距离限制判断
                    && distance > item.getLimitedRange() //当前距离大于设置的距离
                    && btnOperate.getVisibility() == View.VISIBLE //如果显示执行按钮
                    && btnOperate.isEnabled()) {
                if (TextUtils.equals("执行", btnOperate.getText())) {
                    btnOperate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtils.showShort("距离点位位置大于" + item.getLimitedRange() + "米,不能执行任务");
                        }
                    });
                    btnOperate.setBackgroundResource(R.drawable.bg_btn_white_stroke_appcolor_radius4dp_disable);
                    btnOperate.setTextColor(mContext.getResources().getColor(R.color.color999999));
                }
            }
        }
        // Retaking needs a network connection and a confirmation. Without a network, the user gets
        // a toast and the message is logged, and nothing is sent.
        helper.getView(R.id.btn_operate3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isNetworkAvailable(mContext)) {
                    new AlertDialog.Builder(mContext).setMessage("撤回重拍将会删除该任务点位下已上传的全部影像文件，您确定要撤回重拍吗？")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确定", (dialog, which) -> retakeTask(item, dialog, which)).show();
                } else {
                    ToastUtils.showShort("无网络连接，请到有网络连接的环境下“撤回重拍”。");
                    Logger.log("无网络连接，请到有网络连接的环境下“撤回重拍”。");
                }
            }

            // Sends an update for this slot id with code 7 and an empty string. On success it
            // shows a toast and posts a TaskUpdateEvent so that subscribers can reload. No failure
            // callback is given here.
            private void retakeTask(Task.TaskModel item, DialogInterface dialog, int which) {
                UpdateTaskHelper.getInstance().update(mContext, item.getId(), 7, "", new UpdateTaskHelper.CallBack() {
                    @Override
                    public void success(UpdateTask updateTask) {
                        Toast.makeText(mContext, "撤回成功！已放入“待执行”中，请继续执行拍摄。", Toast.LENGTH_SHORT).show();
                        EventBus.getDefault().post(new TaskUpdateEvent());
                    }
                });
            }
        });
    }

    /**
     * Passes both the whole model and its id as "slotId" to the execution screen.
     */
    private void openExecution(Task.TaskModel taskModel, View v) {
        Bundle b = new Bundle();
        b.putSerializable("taskDetails", taskModel);
        b.putInt("slotId", taskModel.getId());
        ActivityNavigator.startActivity(mContext, ExecutionTaskActivity.class, b);
    }


    /**
     * Opens the distribution dialog for the slot id, but only for the distribution role; for other
     * roles the click does nothing.
     */
    private void showRetakeDialog(Task.TaskModel item, View v) {
        if (role == Role.DISTRIBUTION) {

            TaskDistributionDialog2 taskDistributionDialog2 = new TaskDistributionDialog2(mContext, item.getId() + "");
            taskDistributionDialog2.show();
        }
    }


    /**
     * The row click always opens the details screen, with only the model in the bundle.
     */
    private void openMyTaskDetails(Task.TaskModel taskModel, View v) {
        Bundle b = new Bundle();
        b.putSerializable("taskDetails", taskModel);
        ActivityNavigator.startActivity(mContext, MyTaskDetailsActivity.class, b);
    }

    /**
     * Putting null makes the next savedFlags.get return null, so the next bind of that slot
     * queries the upload queue again. The change shows only when the row is bound again.
     */
    public void clearSavedFlag(int slotId) {
        savedFlags.put(slotId, null);
    }

    /**
     * The AI audit result row appears only while waiting for approval with a non-empty result. The
     * switch then sets button visibility by status. Cases that do not mention btn_operate2 leave
     * it as the role logic set it.
     */
    private void updateButtons(BaseViewHolder helper, final Task.TaskModel item) {
        //AiAuditRes  AI审核结果
        if (item.getStatus() == TaskStatus.WAITING_APPROVAL) {
            if (!TextUtils.isEmpty(item.getAiAuditRes())) {
                helper.getView(R.id.ll_result).setVisibility(View.VISIBLE);
                ((TextView) helper.getView(R.id.tv_result)).setText(item.getAiAuditRes());
            } else {
                helper.getView(R.id.ll_result).setVisibility(View.GONE);
            }
        } else {
            helper.getView(R.id.ll_result).setVisibility(View.GONE);
        }
        switch (item.getStatus()) {
            case TaskStatus.TASK_COMPLETED:
                helper.getView(R.id.btn_operate).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate2).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            // Here and in the execution and wait-execution cases, btn_operate2 keeps the
            // visibility chosen by role in bindMyTask.
            case TaskStatus.WAITING_FOR_DISTRIBUTION:
                helper.getView(R.id.btn_operate).setVisibility(View.VISIBLE);
                helper.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            case TaskStatus.ALREADY_DISTRIBUTION:
                helper.getView(R.id.btn_operate).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate2).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            case TaskStatus.TASK_EXECUTION:
                helper.getView(R.id.btn_operate).setVisibility(View.VISIBLE);
                helper.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            // This is the only status that shows the retake button, and review rows hide it again
            // afterwards.
            case TaskStatus.WAITING_APPROVAL:
                helper.getView(R.id.btn_operate).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate2).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate3).setVisibility(View.VISIBLE);
                break;
            case TaskStatus.APPROVED:
                helper.getView(R.id.btn_operate).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate2).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            // For this status, monitoring and other non-review roles keep the execute button,
            // while review hides both execute and distribute.
            case TaskStatus.DISMISSAL_OF_RETASK:
                if (role == Role.MONITORING) {
                    helper.getView(R.id.btn_operate).setVisibility(View.VISIBLE);
                } else if (role == Role.REVIEW) {
                    helper.getView(R.id.btn_operate).setVisibility(View.GONE);
                    helper.getView(R.id.btn_operate2).setVisibility(View.GONE);
                } else {
                    helper.getView(R.id.btn_operate).setVisibility(View.VISIBLE);
                }
                helper.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            case TaskStatus.WAIT_EXECUTION:
                helper.getView(R.id.btn_operate).setVisibility(View.VISIBLE);
                helper.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            case TaskStatus.GIVE_UP_CORRECT:
                helper.getView(R.id.btn_operate).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate2).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            case TaskStatus.UNFINISHED:
                helper.getView(R.id.btn_operate).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate2).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            case TaskStatus.GIVE_UP_TASK:
                helper.getView(R.id.btn_operate).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate2).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            // Statuses not listed hide all three buttons, the same as the terminal statuses above.
            default:
                helper.getView(R.id.btn_operate).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate2).setVisibility(View.GONE);
                helper.getView(R.id.btn_operate3).setVisibility(View.GONE);
        }
    }


    /**
     * Fills a task hall row. There is no role handling, no upload queue lookup and no distance
     * limit: distance is only displayed, and both the button and the row open the hall details
     * screen.
     */
    private void bindTaskHall(BaseViewHolder helper, Task.TaskModel item) {
        if (TextUtils.isEmpty(item.getAdType())) {
            helper.setGone(R.id.tv_task_type, false);
        } else {
            helper.setGone(R.id.tv_task_type, true);
            helper.setText(R.id.tv_task_type, "广告形式：" + item.getAdType());
        }
        //距离
        if (Location.longitude == 0 ||
                Location.latitude == 0 ||
                item.getLongitude() == 0 ||
                item.getLatitude() == 0) {
            helper.setText(R.id.tv_distance, "");
            helper.setGone(R.id.iv_distance, false);
        } else {
            helper.setText(R.id.tv_distance, GeoUtil.formatDistance(Location.longitude, Location.latitude, item.getLongitude(), item.getLatitude()));
            helper.setGone(R.id.iv_distance, true);
        }
        //LogoUrl
        if (helper.getItemViewType() == 17) {
            List<Task.TaskModel.PdtSplImages> pdtSampleImages = item.getPdtSampleImages();
            if (pdtSampleImages != null
                    && pdtSampleImages.size() > 0
                    && pdtSampleImages.get(0).getTimeInfo() != null
                    && pdtSampleImages.get(0).getTimeInfo().size() > 0) {
                if (!TextUtils.isEmpty(pdtSampleImages.get(0).getTimeInfo().get(0).getOriginalUrl())) {
                    ImageLoader.load(mContext, pdtSampleImages.get(0).getTimeInfo().get(0).getOriginalUrl(), helper.getView(R.id.iv_task_pic), R.drawable.ic_task_empty);
                    helper.setVisible(R.id.iv_task_video_tag, false);
                } else {
                    helper.setVisible(R.id.iv_task_video_tag, true);

                    ImageLoader.load(mContext, pdtSampleImages.get(0).getTimeInfo().get(0).getVideoUrl(), helper.getView(R.id.iv_task_pic), R.drawable.ic_task_empty);
                }
            } else {
                helper.setVisible(R.id.iv_task_video_tag, false);

                helper.setImageResource(R.id.iv_task_pic, R.drawable.ic_task_empty);
            }
        } else {
            ImageLoader.load(mContext, item.getLogoUrl(), helper.getView(R.id.iv_logo));
        }
        if (item.getTaskType().equals("Rush")) {
            helper.setText(R.id.tv_campaign_name, TaskHelper.locate(item.getLocate1(), item.getLocate2(), item.getLocate3()));
        } else {
            helper.setText(R.id.tv_campaign_name, item.getCampaignName());
        }
        //日期 Random 为空
        if (helper.getItemViewType() == 17) {
            if (item.getTaskType().equals("Random")) {
                helper.setGone(R.id.ll_start_date, false);
            } else {
                helper.setText(R.id.tv_take_date_content, String.format("%s~%s", item.getTakeStart(), item.getTakeEnd()));
                helper.setGone(R.id.ll_start_date, true);
            }
        } else {
            //ll_start_date 为空且tv_take_end_date为空
            if (item.getTaskType().equals("Random")) {
                helper.setGone(R.id.ll_start_date, false);
                helper.setGone(R.id.tv_take_end_date, false);
            } else {
                helper.setText(R.id.tv_take_start_date, item.getTakeStart());
                helper.setText(R.id.tv_take_end_date, String.format("　　　　  ~%s", item.getTakeEnd()));
                helper.setGone(R.id.ll_start_date, true);
                helper.setGone(R.id.tv_take_end_date, true);
            }
        }
        if (TextUtils.isEmpty(item.getPrice())
                || "0".equalsIgnoreCase(item.getPrice())
                || "0.0".equalsIgnoreCase(item.getPrice())) {
            helper.setGone(R.id.tv_price, false);
        } else {
            helper.setGone(R.id.tv_price, true);
            helper.setText(R.id.tv_price, "¥ " + NumberUtils.format(item.getPrice(), 2));
        }
        //定位
        if (item.getTaskType().equals("Rush")) {
            helper.setText(R.id.tv_locate, "排期名称：" + item.getCampaignName());
            helper.setGone(R.id.tv_locate, true);
        } else {
            // An empty location string hides the field instead of showing a blank line.
            String s = TaskHelper.locate(item.getLocate1(), item.getLocate2(), item.getLocate3());
            if (TextUtils.isEmpty(s)) {
                helper.setGone(R.id.tv_locate, false);
            } else {
                helper.setGone(R.id.tv_locate, true);
                helper.setText(R.id.tv_locate, s);
            }
        }
        // Shows total task count and the per-person limit, as returned by the model.
        helper.setText(R.id.tv_number_of_executions, String.format("任务总数%s次，每人限制%s次", item.getMaxTaskNum(), item.getTimesPerTask()));
        helper.setText(R.id.tv_end_date, item.getEndDate());
        // The button and the row click both open TaskHallDetailsActivity with the same bundle.
        helper.getView(R.id.btn_let_me_take).setOnClickListener(v -> letMeTake(item, v));
        helper.itemView.setOnClickListener(v -> openTaskHallDetails(item, v));
    }

    private void letMeTake(Task.TaskModel taskModel, View v) {
        Bundle b = new Bundle();
        b.putSerializable("taskDetails", taskModel);
        ActivityNavigator.startActivity(mContext, TaskHallDetailsActivity.class, b);
    }

    private void openTaskHallDetails(Task.TaskModel taskModel, View v) {
        Bundle b = new Bundle();
        b.putSerializable("taskDetails", taskModel);
        ActivityNavigator.startActivity(mContext, TaskHallDetailsActivity.class, b);
    }


    /**
     * role is read during binding, so it affects only rows bound after this call; rows bound
     * earlier keep the default 0.
     */
    public void setRole(int role) {
        this.role = role;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * role, userId and type are read while binding; status and mobile are only stored by their
     * setters.
     */
    private int role;
    private int status;
    private String mobile;
    private String userId;
    private int type;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * userId is compared with each task's servant id to hide the executor name on the current
     * user's own tasks.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
