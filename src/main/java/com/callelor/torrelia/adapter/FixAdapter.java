/*
 * Binds repair-task rows in a list, rendering each Task.TaskModel into one of two row layouts with
 * slot details, reporter, repair result, reported items, location and distance. It also decides
 * which action buttons appear from the user's role, the list type and the task status. bindItem
 * first sets the buttons by role, then updateButtonVisibility overrides them by status, and only
 * after that can the distance check swap the execute button's click handler for a warning toast.
 * The save-to-album button copies pending captured videos to external storage, registers them with
 * the system media store and keeps each copied file's MD5 in a LitePal record so no video is
 * copied twice. The host should call setRole and setUserId before rows bind, because both drive
 * what is shown.
 */
package com.callelor.torrelia.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.callelor.torrelia.R;
import com.callelor.torrelia.activity.ExecutionFixActivity;
import com.callelor.torrelia.activity.MyFixDetailsActivity;
import com.callelor.torrelia.activity.WebPageActivity;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.TaskHelper;
import com.callelor.torrelia.common.TaskStatus;
import com.callelor.torrelia.common.TaskType;
import com.callelor.torrelia.common.UpdateTaskHelper;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.util.ColorTextUtil;
import com.callelor.torrelia.util.FileUtils;
import com.callelor.torrelia.util.Logger;
import com.callelor.torrelia.util.NetworkUtil;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.entity.TaskSaveAblum;
import com.callelor.torrelia.entity.TaskUploadQueue;
import com.callelor.torrelia.entity.UpdateTask;
import com.callelor.torrelia.event.TaskUpdateEvent;
import com.callelor.torrelia.widget.TaskDistributionDialog;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.luck.picture.lib.config.PictureMimeType;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.GeoUtil;
import com.alvolio.android.open.tool.ImageLoader;
import com.alvolio.android.open.tool.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * Multi-type adapter: the row layout comes from each item's own item type, 17 or 18, while the
 * type passed to the constructor is the list type, compared against TaskType.MyFix.SLOT throughout
 * binding.
 */
public class FixAdapter extends BaseMultiItemQuickAdapter<Task.TaskModel, BaseViewHolder> {

    /**
     * Defaults to 0 until setRole is called; every role-dependent branch in bindItem,
     * showDetailDialog and updateButtonVisibility reads it.
     */
    private int role;
    /**
     * Compared with the task's servant id so the executor line is left blank for the current
     * user's own tasks.
     */
    private String userId;
    private String mobile;
    private int status;
    /**
     * List type, not the row layout type; it decides whether the repair result is shown and
     * changes button rules for DISMISSAL_OF_RETASK.
     */
    private int type;

    /**
     * Registers layout 17 (with a sample image area) and layout 18; an item whose type matches
     * neither has no registered layout.
     */
    public FixAdapter(List<Task.TaskModel> data, int type) {
        super(data);
        this.type = type;
        addItemType(17, R.layout.item_my_fix_type_1);
        addItemType(18, R.layout.item_my_fix_type_2);
    }

    @Override
    protected void convert(final BaseViewHolder helper,  Task.TaskModel item) {
      // All per-row work lives in bindItem, so convert stays a thin hook for the library.
      bindItem(helper, item);
    }

    /**
     * 将图片或视频插入到系统媒体库
     */
    public static void saveToGallery(Context context, boolean isVideo, File file, long modified) {
        ContentResolver resolver = context.getContentResolver();
        // A modified value of 0 means unknown and is replaced by the current time in milliseconds,
        // which is the unit DATE_TAKEN expects.
        modified = modified == 0 ? System.currentTimeMillis() : modified;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.DATE_TAKEN, modified);
        // DATE_MODIFIED and DATE_ADDED are in seconds, hence the division by 1000, unlike
        // DATE_TAKEN above.
        values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        if (!isVideo) {
            // Orientation is only meaningful for images, so video rows omit it.
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        }
        values.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.VideoColumns.SIZE, file.length());
        // Images are always labelled image/jpeg whatever their extension; videos get a type from
        // the file name.
        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, isVideo ? getMimeType(file.getAbsolutePath()) : "image/jpeg");
        // The table is chosen by the same flag, so a video row never lands in the image table.
        resolver.insert(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Maps a path to a video MIME type by its ending, ignoring case; for example "CLIP.3GP"
     * lowercases to "clip.3gp" and returns "video/3gp", while an unrecognised ending such as
     * ".mov" falls through to "video/mp4".
     */
    private static String getMimeType(String file) {
        String filePath = file.toLowerCase();
        if (filePath.endsWith("mp4") || filePath.endsWith("mpeg4")) {
            return "video/mp4";
        } else if (filePath.endsWith("3gp")) {
            return "video/3gp";
        }
        return "video/mp4";
    }

    // 缓存各点位是否存在待上传的已拍摄素材
    private SparseArray<Boolean> savedFlags = new SparseArray<>();

    /**
     * Fills one row and wires its click handlers; because rows are recycled, every branch resets
     * the state it touches (visibility, text, listeners, drawables) so nothing from a previous
     * item stays behind.
     */
    private void bindItem(final BaseViewHolder helper,  final Task.TaskModel model) {
        helper.setText(R.id.tv_slot_no, "点位编号：" + model.getSlotNo());
        if (TextUtils.isEmpty(model.getAdType())) {
            helper.setGone(R.id.tv_task_type,false);
        } else {
            helper.setGone(R.id.tv_task_type,true);
            helper.setText(R.id.tv_task_type, "广告形式：" + model.getAdType());
        }
        String creator = model.getCreator();
        if (TextUtils.isEmpty(creator)) {
            helper.setGone(R.id.tv_fix_creator,false);
            // Clearing the listener matters on recycled rows, where the previous item's dial
            // handler would still be attached.
            helper.setOnClickListener(R.id.tv_fix_creator, (View.OnClickListener) null);
        } else {
            helper.setGone(R.id.tv_fix_creator,true);
            String fix = "报修人：" + creator;
            // The part in parentheses, usually a phone number, is coloured; for "报修人：abc(123)"
            // start points at "(" and end + 1 is one past ")", so "(123)" is highlighted. A
            // missing or reversed pair shows plain text.
            int start = fix.indexOf("(");
            int end = fix.indexOf(")");
            helper.setText(R.id.tv_fix_creator, start < 0 || end < start ? fix : ColorTextUtil.highlightText(mContext, fix, start, end + 1, "#0000ff"));
            helper.setOnClickListener(R.id.tv_fix_creator, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the brackets again in the raw creator string, not in the prefixed
                    // text, so for "abc(123)" substring(4, 7) gives "123", which opens the dialer
                    // through ACTION_DIAL; the call is not placed automatically.
                    int start = creator.indexOf("(");
                    int end = creator.indexOf(")");
                    if (start < 0 || end < start) {
                        return;
                    }
                    String mobile = creator.substring(start + 1, end);
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile));
                    mContext.startActivity(intent);
                }
            });
        }
        // The repair result is only shown in the SLOT list; codes 0, 1 and 2 map to repaired, not
        // repaired and no repair needed, and any other code hides the line.
        if (type == TaskType.MyFix.SLOT) {
            helper.setGone(R.id.tv_fix_result,true);
            if (model.getFixResult() == 0) {
                helper.setText(R.id.tv_fix_result, "维修结果：已修复");
            } else if (model.getFixResult() == 1) {
                helper.setText(R.id.tv_fix_result, "维修结果：未修复");
            } else if (model.getFixResult() == 2) {
                helper.setText(R.id.tv_fix_result, "维修结果：无需修复");
            }else {
                helper.setGone(R.id.tv_fix_result,false);
            }
        } else {
            helper.setGone(R.id.tv_fix_result,false);
        }
        
        List<Task.TaskModel.FixCheckItems> fixCheckItems = model.getFixCheckItems();
        if (fixCheckItems != null && fixCheckItems.size() > 0) {
            helper.setGone(R.id.tv_fix_check_items,true);
            String checkItems = "";
            // Joins the item names with "/" and no trailing slash, so names A, B and C become
            // "A/B/C".
            for (int i = 0; i < fixCheckItems.size(); i++) {
                if(i== fixCheckItems.size() -1){
                    checkItems += fixCheckItems.get(i).getName();
                }else {
                    checkItems += fixCheckItems.get(i).getName() + "/";
                }
            }
            helper.setText(R.id.tv_fix_check_items, "报修项：" + checkItems);
        }else {
            helper.setGone(R.id.tv_fix_check_items,false);
        }
        // The save-to-album button appears only while the task can still be executed (executing,
        // waiting, or dismissed for retake) and only when local_storage is 1.
        if (model.getStatus() == TaskStatus.TASK_EXECUTION
                || model.getStatus() == TaskStatus.WAIT_EXECUTION
                ||model.getStatus() == TaskStatus.DISMISSAL_OF_RETASK) {
            if (model.getLocal_storage() == 1) {
                helper.setGone(R.id.btn_save_album,true);
            } else {
                helper.setGone(R.id.btn_save_album,false);
            }
        } else {
            helper.setGone(R.id.btn_save_album,false);
        }
        if(TextUtils.isEmpty(model.getTakeEnd())){
            helper.setGone(R.id.tv_take_date,false);
            helper.setGone(R.id.tv_take_date_tip,false);
        }else {
            helper.setGone(R.id.tv_take_date,true);
            helper.setGone(R.id.tv_take_date_tip,true);
            // Keeps only the text before the first space, so a "date time" value shows just its
            // date.
            helper.setText(R.id.tv_take_date,model.getTakeEnd().split(" ")[0]);
        }

        helper.setOnClickListener(R.id.btn_save_album, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One TaskSaveAblum record per task id and campaign holds the MD5s of videos
                // already copied; a new record is built in memory and is stored only if media are
                // found below.
                TaskSaveAblum ablum = LitePal.where("taskId = ? and campaign = ?", model.getId()+"",
                        model.getCampaign()+"").findFirst(TaskSaveAblum.class);
                List<String> fileMd5List = null;
                if (ablum == null) {
                    ablum = new TaskSaveAblum();
                    ablum.setCampaign(model.getCampaign());
                    ablum.setSaveAblum(true);
                    ablum.setTaskId(model.getId());
                    fileMd5List = new ArrayList<>();
                } else {
                    fileMd5List = ablum.getSaveFileMd5List();
                }

                // The stored list can come back null, so an empty list is used instead to keep the
                // contains check and add below working.
                if (fileMd5List == null) {
                    fileMd5List = new ArrayList<>();
                }
                // Same lookup as the saved-flag query further down: pending (status 0) upload
                // queues for this slot, task status and the logged-in account; only the first
                // queue's media are read.
                List<TaskUploadQueue> queues = LitePal.where("taskStatus = ? and slotId = ? and status = 0 and account = ?",
                        String.valueOf(model.getStatus()), String.valueOf(model.getId()), UserCache.user(mContext).getAccount()).find(TaskUploadQueue.class);
                if (queues == null || queues.size() == 0) {
                    ToastUtils.showShort("点位编号" + model.getId() + "拍摄的视频素材(共0张)已保存至本地相册");
                    return;
                }
                List<MediaInfo> mediaInfos = LitePal.where("taskuploadqueue_id = ?", String.valueOf(queues.get(0).getId())).find(MediaInfo.class);
                if (mediaInfos.size() > 0) {
                    int saveVideoCount = 0;
                    for (MediaInfo info : mediaInfos) {
                        // Only videos are copied; images in the same queue are skipped and not
                        // counted.
                        if (info.getMimeType() == PictureMimeType.ofVideo()) {
                            //检查该视频是否已保存到本地相册
                            boolean isSaved = false;
                            // MD5 strings are compared ignoring case, so upper- and lower-case hex
                            // spellings of the same hash both count as already saved.
                            for (String saveMd5s : fileMd5List) {
                                if (saveMd5s.equalsIgnoreCase(info.getFileMd5())) {
                                    isSaved = true;
                                }
                            }
                            //说明本视频从未保存到本地相册
                            if (!isSaved) {
                                // The substring keeps the leading "/", so a source path ending in
                                // "/abc.mp4" becomes "<external storage>/video/abc.mp4".
                                File newFile = new File(Environment.getExternalStorageDirectory() + "/video" + info.getPath().substring(info.getPath().lastIndexOf("/")));
                                FileUtils.copyFile(new File(info.getPath()), newFile);
                                saveVideoCount ++;
                                // The MD5 is recorded right after the copy, so pressing the button
                                // again skips this video; the gallery insert runs after the copy
                                // because it reads the new file's length.
                                fileMd5List.add(info.getFileMd5());
                                saveToGallery(mContext, true, newFile, System.currentTimeMillis());
                            }
                        }
                    }
                    ablum.setSaveFileMd5List(fileMd5List);
                    // Persists either the new record or the updated MD5 list; this only runs when
                    // the queue has media, so pressing with no media creates no record.
                    ablum.save();

                    // saveVideoCount counts only videos copied this time, so a second press with
                    // nothing new reports 0.
                    ToastUtils.showShort("点位编号" + model.getId() + "拍摄的视频素材(共"+saveVideoCount+"张)已保存至本地相册");
                } else {
                    ToastUtils.showShort("点位编号" + model.getId() + "拍摄的视频素材(共0张)已保存至本地相册");
                }
            }
        });

        //媒介作业类型、区域、点位
        if (TextUtils.isEmpty(model.getMediaCategory())) {
            helper.setGone(R.id.tv_media_type,false);
        } else {
            helper.setGone(R.id.tv_media_type,true);
            helper.setText(R.id.tv_media_type, "媒体类型：" + model.getMediaCategory());
        }
        if (TextUtils.isEmpty(model.getRegionName())) {
            helper.setGone(R.id.tv_region,false);
        } else {
            helper.setGone(R.id.tv_region,true);
            helper.setText(R.id.tv_region, "区域：" + model.getRegionName());
        }

        TextView tv_locate = helper.getView(R.id.tv_locate);
        helper.setText(R.id.tv_locate, TaskHelper.locate(model.getLocate1(), model.getLocate2(), model.getLocate3()));
        if (!TextUtils.isEmpty(model.getBroadcasting())) {
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_broadcasting_url);
            // setCompoundDrawables uses the drawable's own bounds, which are empty until set here;
            // without setBounds the icon would not be drawn.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            tv_locate.setCompoundDrawables(drawable, null, null, null);
            helper.setOnClickListener(R.id.tv_locate, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The live-stream icon and click only exist when a broadcasting URL is
                    // present; the page opens with that URL.
                    WebPageActivity.newInstance(mContext,"直播",model.getBroadcasting());
                }
            });
        } else {
            tv_locate.setCompoundDrawables(null, null, null, null);
            // Removes both the icon and the handler so a recycled row never opens a stale URL.
            helper.setOnClickListener(R.id.tv_locate, (View.OnClickListener) null);
        }

        // Only layout 17 contains the sample image views, so layout 18 rows skip this block.
        if(helper.getItemViewType()==17){
            List<Task.TaskModel.PdtSplImages> pdtSplImages = model.getPdtSampleImages();
            // Uses the first time entry of the first sample image; every level is checked for null
            // or empty before get(0) is called.
            if (pdtSplImages != null&&pdtSplImages.size()>0&&pdtSplImages.get(0).getTimeInfo()!=null
                    &&pdtSplImages.get(0).getTimeInfo().size()>0) {
                helper.setVisible(R.id.iv_task_pic, true);
                //优先显示缩略图和原始图，其次视频
                if (!TextUtils.isEmpty(pdtSplImages.get(0).getTimeInfo().get(0).getThumbnailUrl())) {
                    ImageLoader.load(mContext, pdtSplImages.get(0).getTimeInfo().get(0).getThumbnailUrl(),(ImageView) helper.getView(R.id.iv_task_pic),R.drawable.ic_task_empty);
                    helper.setVisible(R.id.iv_task_video_tag,false);
                } else if (!TextUtils.isEmpty(pdtSplImages.get(0).getTimeInfo().get(0).getOriginalUrl())) {
                    ImageLoader.load(mContext, pdtSplImages.get(0).getTimeInfo().get(0).getOriginalUrl(),(ImageView) helper.getView(R.id.iv_task_pic),R.drawable.ic_task_empty);
                    helper.setVisible(R.id.iv_task_video_tag,false);
                } else{
                    // With no thumbnail or original URL the video URL is loaded and the video tag
                    // is shown so the user can tell it is a clip.
                    helper.setVisible(R.id.iv_task_video_tag,true);
                    ImageLoader.load(mContext, pdtSplImages.get(0).getTimeInfo().get(0).getVideoUrl(),(ImageView) helper.getView(R.id.iv_task_pic),R.drawable.ic_task_empty);
                }
            } else {
                helper.setVisible(R.id.iv_task_video_tag,false);
                helper.setVisible(R.id.iv_task_pic, false);
                helper.setImageResource(R.id.iv_task_pic, R.drawable.ic_task_empty);
            }
        }

        //读取缓存的素材保存状态，没有缓存时查询数据库
        Boolean accountSaved = savedFlags.get(model.getId());
        // The cache is keyed only by slot id, so a change of status or account does not refresh it
        // until clearSavedFlag is called; the flag is true only when the first pending queue holds
        // at least one media row.
        if (accountSaved == null) {
            List<TaskUploadQueue> queues = LitePal.where("taskStatus = ? and slotId = ? and status = 0 and account = ?",
                    String.valueOf(model.getStatus()), String.valueOf(model.getId()), UserCache.user(mContext).getAccount()).find(TaskUploadQueue.class);
            if (queues != null && queues.size() != 0) {
                List<MediaInfo> mediaInfos = LitePal.where("taskuploadqueue_id = ?", String.valueOf(queues.get(0).getId())).find(MediaInfo.class);
                if (mediaInfos != null && mediaInfos.size() > 0) {
                    accountSaved = true;
                } else {
                    accountSaved = false;
                }
            } else {
                accountSaved = false;
            }
            savedFlags.put(model.getId(), accountSaved);
        }

        if (role == Role.MAINTENANCESUPERVISOR) {
            // setGone with true shows the saved tag and with false removes it, so the tag appears
            // only when pending media exist.
            helper.setGone(R.id.tv_saved, accountSaved);
            helper.setText(R.id.btn_operate, "执行");
            helper.setText(R.id.btn_operate2,"分发");
            helper.getView(R.id.btn_operate2).setVisibility(View.VISIBLE);
        } else if (role == Role.REPAIRMAN) {
            helper.setGone(R.id.tv_saved, accountSaved);
            helper.setText(R.id.btn_operate, "执行");
            helper.getView(R.id.btn_operate2).setVisibility(View.GONE);
        } else {
            helper.setGone(R.id.tv_saved,false);
            helper.getView(R.id.btn_operate).setVisibility(View.GONE);
            helper.getView(R.id.btn_operate2).setVisibility(View.GONE);
        }

        // The distribute handler is attached for every role, but showDetailDialog checks the role
        // again, so a click by anyone but a supervisor does nothing.
        helper.getView(R.id.btn_operate2).setOnClickListener(v -> showDetailDialog(model, v));

        helper.itemView.setOnClickListener(v -> openDetails(model, v));
        //执行人
        if (!TextUtils.isEmpty(model.getServantName())&&!TextUtils.equals(model.getServantId(),userId)) {
            helper.setText(R.id.tv_servant_name, "执行人：" + model.getServantName());
        } else {
            helper.setText(R.id.tv_servant_name,"");
        }
        // Runs after the role block so status has the last word on visibility, except for the SLOT
        // supervisor case right after it, which always hides the revoke button.
        updateButtonVisibility(helper, model);
        if (role == Role.MAINTENANCESUPERVISOR && type == TaskType.MyFix.SLOT) {
            helper.getView(R.id.btn_operate3).setVisibility(View.GONE);
        }

        TextView tvOperateButton = helper.getView(R.id.btn_operate);
        // Set before the distance check below, which may replace them, as may the disabled look.
        tvOperateButton.setOnClickListener(v -> openExecution(model, v));
        tvOperateButton.setBackgroundResource(R.drawable.bg_btn_white_stroke_appcolor_radius4dp);
        tvOperateButton.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));

         //计算距离
        if (Location.longitude != 0 && Location.latitude != 0 && model.getLongitude() != 0 && model.getLatitude()  != 0 ) {
            final double distance = GeoUtil.getDistance(Location.longitude, Location.latitude, model.getLongitude(), model.getLatitude());
            helper.setText(R.id.tv_distance, GeoUtil.formatDistance(distance));
            helper.setGone(R.id.iv_distance, true);
            // A limited range of 0 means no range limit, so the execute button keeps its normal
            // handler whatever the distance.
            if (model.getLimitedRange() != 0) {
                if (distance > model.getLimitedRange()) {
                    //在不满足条件下修改部分操作按钮
                    if(tvOperateButton.getVisibility()==View.VISIBLE&&tvOperateButton.isEnabled()&&TextUtils.equals("执行",tvOperateButton.getText())) {
                        tvOperateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ToastUtils.showShort("距离点位位置大于" + model.getLimitedRange() + "米,不能执行任务");
                            }
                        });
                        tvOperateButton.setBackgroundResource(R.drawable.bg_btn_white_stroke_appcolor_radius4dp_disable);
                        tvOperateButton.setTextColor(mContext.getResources().getColor(R.color.color999999));
                    }
                }
            }
        } else {
            // With a range limit set but no usable location the execute button is blocked the same
            // way, with a toast asking the user to enable location or move.
            if (model.getLimitedRange() != 0) {
                if(tvOperateButton.getVisibility()== View.VISIBLE&&tvOperateButton.isEnabled()&&TextUtils.equals("执行",tvOperateButton.getText())) {
                    tvOperateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtils.showShort("当前不能获取定位，请确认已打开定位或调整位置重试。");
                        }
                    });
                    tvOperateButton.setBackgroundResource(R.drawable.bg_btn_white_stroke_appcolor_radius4dp_disable);
                    tvOperateButton.setTextColor(mContext.getResources().getColor(R.color.color999999));
                }
            }
            helper.setText(R.id.tv_distance, "");
            helper.setGone(R.id.iv_distance, false);
        }
        helper.getView(R.id.btn_operate3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The network check runs before the confirmation dialog, so offline users get a
                // toast and a log entry and nothing is sent.
                if(NetworkUtil.isNetworkAvailable(mContext)){
                    new AlertDialog.Builder(mContext)
                            .setMessage("撤回重修将会删除该任务点位下已上传的全部影像文件，您确定要撤回重修吗？")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确定", (di, which) -> revokeRepair(model,di,which))
                            .show();
                }else{
                    ToastUtils.showShort("无网络连接，请到有网络连接的环境下“撤回重修”。");
                    Logger.i("无网络连接，请到有网络连接的环境下“撤回重修”。");
                }
            }

            private void revokeRepair(Task.TaskModel model,DialogInterface dialog, int which) {
                // Sends the status update for this slot through UpdateTaskHelper; only success is
                // handled here, where a TaskUpdateEvent is posted so subscribed screens can reload
                // their lists.
                UpdateTaskHelper.getInstance().update(mContext, model.getId(), 7, "", new UpdateTaskHelper.CallBack() {
                    @Override
                    public void success(UpdateTask ut) {
                        Toast.makeText(mContext, "撤回成功！已放入“待执行”中，请继续执行拍摄。", Toast.LENGTH_SHORT).show();
                        EventBus.getDefault().post(new TaskUpdateEvent());
                    }
                });

            }
        });
    }

    /**
     * Passes the whole model under "taskDetails" and its id under "slotId"; the model goes through
     * Bundle.putSerializable, so Task.TaskModel must be Serializable.
     */
    private void openExecution(Task.TaskModel taskModel, View v) {
        Bundle bundle =new Bundle();
        bundle.putSerializable("taskDetails",taskModel);
        bundle.putInt("slotId",taskModel.getId());
        ActivityNavigator.startActivity(mContext, ExecutionFixActivity.class,bundle);
    }

    /**
     * Opens the distribution dialog with the slot id as a string and the take-end date; any role
     * other than supervisor is ignored.
     */
    private void showDetailDialog(Task.TaskModel taskModel, View v) {
        if(role == Role.MAINTENANCESUPERVISOR){
            TaskDistributionDialog dialog = new TaskDistributionDialog(mContext, taskModel.getId()+"",taskModel.getTakeEnd());
            dialog.show();
        }
    }

    /**
     * Passes the model and this adapter's list type, so the details screen can tell which list it
     * came from.
     */
    private void openDetails(Task.TaskModel taskModel, View v) {
        Bundle bundle =new Bundle();
        bundle.putSerializable("taskDetails",taskModel);
        bundle.putInt("type",type);
        ActivityNavigator.startActivity(mContext, MyFixDetailsActivity.class,bundle);
    }

    // 清除缓存，下次绑定时重新查询
    public void clearSavedFlag(int id) {
        savedFlags.put(id, null);
    }

    /**
     * Sets buttons by task status after the role block: statuses that set a button to GONE or
     * VISIBLE override the role choice, and buttons a case leaves alone keep what the role block
     * set.
     */
    private void updateButtonVisibility(BaseViewHolder holder, Task.TaskModel item) {
        switch (item.getStatus()) {
            case TaskStatus.TASK_COMPLETED:
                holder.getView(R.id.btn_operate).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate2).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            // The distribute button is left alone here, so a supervisor keeps it while a repairman
            // keeps it hidden.
            case TaskStatus.WAITING_FOR_DISTRIBUTION:
                holder.getView(R.id.btn_operate).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            case TaskStatus.ALREADY_DISTRIBUTION:
                holder.getView(R.id.btn_operate).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate2).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            // Execute is shown for every role here, and distribute keeps whatever the role block
            // set.
            case TaskStatus.TASK_EXECUTION:
                holder.getView(R.id.btn_operate).setVisibility(View.VISIBLE);
                holder.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            case TaskStatus.WAITING_APPROVAL:
                holder.getView(R.id.btn_operate).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate2).setVisibility(View.GONE);
                // Waiting for approval is the only status that shows the revoke-and-repair button,
                // though the SLOT supervisor case in bindItem hides it again.
                holder.getView(R.id.btn_operate3).setVisibility(View.VISIBLE);
                break;
            case TaskStatus.APPROVED:
                holder.getView(R.id.btn_operate).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate2).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            case TaskStatus.DISMISSAL_OF_RETASK:
                // In the SLOT list a supervisor loses execute and distribute; in other lists
                // repairmen and supervisors get execute back, and any other role keeps the role
                // block's choice.
                if (type == TaskType.MyFix.SLOT) {
                    if(role == Role.MAINTENANCESUPERVISOR){
                        holder.getView(R.id.btn_operate).setVisibility(View.GONE);
                        holder.getView(R.id.btn_operate2).setVisibility(View.GONE);
                    }
                }else{
                    if(role==Role.REPAIRMAN||role==Role.MAINTENANCESUPERVISOR){
                        holder.getView(R.id.btn_operate).setVisibility(View.VISIBLE);
                    }
                }
                holder.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            // Same as TASK_EXECUTION: execute is shown and distribute keeps the role block's
            // setting.
            case TaskStatus.WAIT_EXECUTION:
                holder.getView(R.id.btn_operate).setVisibility(View.VISIBLE);
                holder.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            case TaskStatus.GIVE_UP_CORRECT:
                holder.getView(R.id.btn_operate).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate2).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            case TaskStatus.UNFINISHED:
                holder.getView(R.id.btn_operate).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate2).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            case TaskStatus.GIVE_UP_TASK:
                holder.getView(R.id.btn_operate).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate2).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
            // Any status not listed, including a default of 0, hides every action button.
            default: //其他未知的状态，按钮都隐藏
                holder.getView(R.id.btn_operate).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate2).setVisibility(View.GONE);
                holder.getView(R.id.btn_operate3).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Call before the list binds; rows already bound keep their old buttons until they are bound
     * again.
     */
    public void setRole(int role) {
        this.role = role;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Used only for the executor name check in bindItem; when it is null no servant id can match
     * it, so any named servant is shown.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
