package com.callelor.torrelia.activity;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.UpdateTaskHelper;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.util.DeviceUtils;
import com.callelor.torrelia.util.Logger;
import com.callelor.torrelia.util.Md5Utils;
import com.callelor.torrelia.util.NetworkInfoUtils;
import com.callelor.torrelia.util.NetworkUtil;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.CheckItemValues;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.ShootRules;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.entity.TaskItemValues;
import com.callelor.torrelia.entity.TaskSaveAblum;
import com.callelor.torrelia.entity.TaskUploadQueue;
import com.callelor.torrelia.entity.UpdateTask;
import com.callelor.torrelia.event.TaskUpdateEvent;
import com.callelor.torrelia.popup.ErrorPopup;
import com.luck.picture.lib.config.PictureMimeType;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.GeoUtil;
import com.alvolio.android.open.tool.JsonUtils;

import d.x;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class ExecutionFixActivity extends BaseActivity implements View.OnClickListener {
    private EditText memoEdit;
    
    private String wx;
    private String tel;
    
    private Task.TaskModel taskModel;
    private TaskUploadQueue uploadQueue;
    private List<ShootRules> shootRules;
    private boolean isRandomTask;
    
    private ArrayList<MediaInfo> mediaList = new ArrayList<>();
    /**
     * Filled per shoot rule. It is read only when shootRules is non-empty; otherwise mediaList is
     * used.
     */
    private HashMap<String, List<MediaInfo>> mediaListByRule = new HashMap<>();

    private String upload_time;
    /**
     * One pattern serves both the media timestamps sent as "time" and the timestamps in error
     * reports.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    
    /**
     * Validates the shot media and the distance to the slot, builds the scene and device JSON,
     * then posts everything to Constants.uploadFixUrl. Every failed check shows a toast and
     * returns before any request is sent. fix_code is sent unchanged as fix_result.
     */
    private void uploadFix(List<File> files, List<CheckItemValues> checkItemValueList, int fix_code) {

        if (shootRules != null && shootRules.size() > 0) {
            ArrayList<MediaInfo> allMediaList = new ArrayList<>();
            for (int i = 0; i < shootRules.size(); i++) {
                ShootRules shootRule = shootRules.get(i);
                // mediaListByRule is keyed by the rule's position as a string: "0" for the first
                // rule, "1" for the second, and so on.
                List<MediaInfo> mediaInfos = mediaListByRule.get("" + i);
                // Each rule must have exactly getCount() files. The files of all rules are then
                // summed for the total check below.
                if (mediaInfos.size() != shootRule.getCount()) {
                    showToast(shootRule.getScene() + ",拍摄的影像文件数不足");
                    return;
                }
                allMediaList.addAll(mediaInfos);
            }
            // A shootCount of 0 means there is no total limit. Otherwise the total must match
            // exactly. For example, rules with counts 2 and 3 give 5 files, and a shootCount of 4
            // rejects the upload as over the limit.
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


        // A limitedRange of 0 turns off both the position check and the distance check.
        if (limitedRange != 0) {
            //判断定位是否正确，检查图层坐标
            double currentlongitude = 0;
            double currentlatitude = 0;
            for (CheckItemValues tv :
                    checkItemValueList) {
                // Item 4 carries the position as "latitude,longitude", latitude first. A value
                // that does not split into two parts or does not parse leaves both at 0.
                if (tv.getItem_id() == 4) {
                    final String[] split = tv.getItem_value().split(",");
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
            // A zero in either coordinate counts as missing, and both are replaced from Location
            // together.
            if (currentlongitude == 0 || currentlatitude == 0) {
                currentlongitude = Location.longitude;
                currentlatitude = Location.latitude;
            }
            Logger.i("upload-->lat:" + currentlatitude + " log:" + currentlongitude);
            // The slot's own coordinates must also be non-zero. A task without a position cannot
            // be uploaded while limitedRange is set.
            if (currentlongitude == 0 || currentlatitude == 0 || taskModel.getLongitude() == 0 || taskModel.getLatitude() == 0) {
                Logger.i("未能获取点位定位信息，上传失败。请确认定位服务已打开，且当前网络正常。");
                showToast("未能获取点位定位信息，上传失败。请确认定位服务已打开，且当前网络正常。");
                return;
            }
            //距离超过限制则提示执行失败
            if (GeoUtil.getDistance(Location.longitude, Location.latitude, taskModel.getLongitude(), taskModel.getLatitude()) > limitedRange) {
                // limitedRange is reported to the user in meters.
                showToast("距离点位位置大于" + limitedRange + "米,不能执行任务");
                Logger.i("距离点位位置大于" + limitedRange + "米,不能执行任务");
                return;
            }
        }

        // The mapid field is always "bd".
        String mapId = "bd";
        String netOp = NetworkInfoUtils.getNetOperator(mContext);
        String netInfo = NetworkInfoUtils.getNetInfo(mContext);
        String ip = DeviceUtils.getIpAddress(mContext);
        String END_USER_NO = DeviceUtils.getManufacturer();
        String ModName = DeviceUtils.getModel();
        boolean isSaveAblum = false;
        TaskSaveAblum taskSaveAblum = LitePal.where("taskId = ? and campaign = ?", "" + taskModel.getId(), "" + taskModel.getCampaign()).findFirst(TaskSaveAblum.class);
        // No saved-album row for this task and campaign means the media were not saved locally.
        if (null == taskSaveAblum) {
            isSaveAblum = false;
        } else {
            isSaveAblum = taskSaveAblum.isSaveAblum();
        }
        // Kept final so the upload callbacks can read it. It is sent to the server as the string
        // "1" or "0".
        final int isLocal = isSaveAblum ? 1 : 0;

        //拍摄场景
        JSONArray scene_items = new JSONArray();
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

                        // With shoot rules, scene, type and direction come from the rule at the
                        // same index, not from the media file.
                        jsonObject.put("scene", shootRule.getScene());
                        jsonObject.put("type", shootRule.getType());

                        Double longitude = mediaInfo.getLongitude();
                        Double latitude = mediaInfo.getLatitude();
                        String time = sdf.format(new Date(mediaInfo.getTime()));

                        //开启存本地相册的情况，视频类MD5设置
                        if (isSaveAblum == true && mediaInfo.getMimeType() == PictureMimeType.ofVideo()) {
                            final String md5Name = time + longitude + latitude;
                            final String s = Md5Utils.md5(md5Name);
                            jsonObject.put("md5", s);
                        } else {
                            jsonObject.put("md5", mediaInfo.getFileMd5());
                        }
                        Logger.i("scene_items--->latitude:" + latitude + "  longitude:" + longitude);
                        // A media coordinate of 0 falls back to the current Location value, which
                        // then goes through the positive check.
                        if (longitude != 0) {
                            jsonObject.put("lng", longitude);
                        } else {
                            jsonObject.put("lng", Location.longitude);
                        }
                        // A longitude or latitude of zero or below aborts the whole upload, not
                        // just this item, because the return leaves uploadFix. No request is sent.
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


                        jsonObject.put("direction", shootRule.getDirection());

                        Logger.log("scene_items_Direction", "" + shootRule.getDirection());

                        //将本地相册属性放入
                        jsonObject.put("local", isLocal + "");

                    } catch (JSONException e) {
                        Logger.i(e.getMessage());
                        e.printStackTrace();
                    }

                    scene_items.put(jsonObject);
                }
            }
        } else {
            for (int i = 0; i < mediaList.size(); i++) {
                MediaInfo mediaInfo = mediaList.get(i);
                JSONObject jsonObject = new JSONObject();
                try {
                    Double longitude = mediaInfo.getLongitude();
                    Double latitude = mediaInfo.getLatitude();
                    String time = sdf.format(new Date(mediaInfo.getTime()));

                    //开启存本地相册的情况，视频类MD5设置
                    if (isSaveAblum == true && mediaInfo.getMimeType() == PictureMimeType.ofVideo()) {
                        final String md5Name = time + longitude + latitude;
                        final String s = Md5Utils.md5(md5Name);
                        jsonObject.put("md5", s);
                    } else {
                        jsonObject.put("md5", mediaInfo.getFileMd5());
                    }
                    Logger.i("scene_items--->latitude:" + latitude + "  longitude:" + longitude);
                    // Without shoot rules, the type comes from the picture type prefix. Anything
                    // that is neither image nor video is sent as "sound".
                    if (mediaInfo.getPictureType().startsWith("image")) {
                        jsonObject.put("type", "photo");
                    } else if (mediaInfo.getPictureType().startsWith("video")) {
                        jsonObject.put("type", "video");
                    } else {
                        jsonObject.put("type", "sound");
                    }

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
        // MAC and IMEI are sent as MD5 hashes, while the Android ID is sent as read. IDFA is
        // always an empty string on this platform.
        String deviceMAC = Md5Utils.md5(DeviceUtils.getMacAddress(mContext));
        try {
            if (!TextUtils.isEmpty(deviceMAC)) {
                jsonObjectdevice.put("MAC", deviceMAC);
            } else {
                jsonObjectdevice.put("MAC", "");
            }
            String deviceIMEI = Md5Utils.md5(DeviceUtils.getImei(mContext));
            // An empty hash still gets a key, so the server always receives MAC and IMEI fields.
            if (deviceIMEI != null) { //IMEI可能为null
                jsonObjectdevice.put("IMEI", deviceIMEI);
            } else {
                jsonObjectdevice.put("IMEI", "");
            }
            String devicViewAndroidId = DeviceUtils.getAndroidId(mContext);
            jsonObjectdevice.put("ANDROIDID", devicViewAndroidId);
            String IDFA = "";
            jsonObjectdevice.put("IDFA", IDFA);
        } catch (JSONException e) {
            Logger.i(e.getMessage());
            e.printStackTrace();
        }

        // A new builder is made for every upload, so the settings below apply only to this
        // request.
        x.a_2 builder = new x.a_2();
        //log相关
        final com.c.a.h.a_2 loggingInterceptor = new com.c.a.h.a_2("OkGo");
        loggingInterceptor.a(com.c.a.h.a_2.a_3.BODY);

        loggingInterceptor.a(Level.INFO);
        builder.a(loggingInterceptor);                                                        //添加OkGo默认debug日志

        // 36000 seconds is 10 hours, and the same value is passed to all three calls.
        builder.b(36000L, TimeUnit.SECONDS);
        builder.c(36000L, TimeUnit.SECONDS);
        builder.a(36000L, TimeUnit.SECONDS);

        Logger.i("任务的活动ID-->campaign_id:" + taskModel.getCampaign());
        Logger.i("任务的点位ID-->slot_id:" + taskModel.getId());
        Logger.i("check_item_values:" + JsonUtils.toJson(checkItemValueList));
        Logger.i("fix_result:" + fix_code);
        Logger.i("shoot_scene:" + scene_items.toString());

        // Both branches send the same form fields. They differ only in onError: the other branch
        // also treats a connection-shutdown message or the tested exception type as having no
        // network.
        if (isRandomTask) {
            ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2)
                    com.c.a.a_2.bc(Constants.uploadFixUrl)
                    .F(mContext))
                    .a(builder.xb()))
                    .A("auth-token", UserCache.token(mContext)))
                    .b("slot_id", taskModel.getId()))
                    .d("file", files))
                    .b("check_item_values", JsonUtils.toJson(checkItemValueList)))
                    .b("fix_result", fix_code))
                    .b("brand", END_USER_NO))
                    .b("model", ModName))
                    .b("mapid", mapId))
                    .b("ver", "Android APP V4.3.9"))
                    .b("netop", netOp))
                    .b("netinfo", netInfo))
                    .b("ip", ip))
                    .b("shoot_scene", scene_items.toString()))
                    .b("shoot_memo", memoEdit.getText().toString().trim()))
                    .b("deviceinfo", jsonObjectdevice.toString()))
                    .a(new NewsCallback<AMBaseDto<List<String>>>() {

                        @Override
                        public void onStart(com.c.a.j.a.d_2<AMBaseDto<List<String>>, ? extends com.c.a.j.a.d_2> request) {
                            super.onStart(request);
                            showLoading();
                        }

                        @Override
                        public void onSuccess(com.c.a.i.d_2<AMBaseDto<List<String>>> response) {
                            dismissLoading();
                            Logger.i("response:code" + response.code() + " msg" + response.qv().msg);
                            // A body code of 1 means accepted and code 0 means rejected with a
                            // reason. Any other code only shows the message and records nothing.
                            if (response.qv().code == 1) {

                                showToast(response.qv().msg);
                                // Local cleanup runs only inside the success callback after the
                                // task is set to status 3. If that callback does not fire, the
                                // queue rows and media stay on the device.
                                UpdateTaskHelper.getInstance().update(mContext, taskModel.getId(), 3, "", new UpdateTaskHelper.CallBack() {
                                    @Override
                                    public void success(UpdateTask updateTask) {

                                        // The media files are removed before their database rows,
                                        // while the queue's records still exist.
                                        deleteUnusedMediaFiles();
                                        // 删除任务相关的所有数据
                                        try {
                                            // Rows are matched by this upload queue's id. Any
                                            // exception is swallowed so the activity still
                                            // finishes and the event is still posted.
                                            LitePal.deleteAll(TaskUploadQueue.class, "id = ?", String.valueOf(uploadQueue.getId()));
                                            LitePal.deleteAll(CheckItemValues.class, "taskuploadqueue_id = ?", String.valueOf(uploadQueue.getId()));
                                            LitePal.deleteAll(TaskItemValues.class, "taskuploadqueue_id = ?", String.valueOf(uploadQueue.getId()));
                                            LitePal.deleteAll(MediaInfo.class, "taskuploadqueue_id = ?", String.valueOf(uploadQueue.getId()));
                                        } catch (Exception ignore) {
                                        }

                                        //如果开启了保存本地文件，上传任务后清除历史保存信息
                                        if (isLocal == 1) {
                                            // isLocal is 1 only when a TaskSaveAblum row was
                                            // found, so taskSaveAblum is non-null here.
                                            taskSaveAblum.delete();
                                        }

                                        // The activity is finished with RESULT_OK before
                                        // TaskUpdateEvent is posted to subscribers.
                                        ActivityNavigator.finishWithResult(mContext, Activity.RESULT_OK);
                                        Logger.i("EventBus.getDefault().post(new TaskUpdateEvent());");
                                        EventBus.getDefault().post(new TaskUpdateEvent());
                                    }
                                });
                            } else if (response.qv().code == 0) {
                                // The contact choice is the same in every branch. With both phone
                                // and WeChat, or with only phone, a popup is shown. With only
                                // WeChat, or with neither, a toast is shown.
                                if (!TextUtils.isEmpty(wx) && !TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            response.qv().msg + "您可以通过电话: " +
                                                    tel + " 或 微信: " +
                                                    wx +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopup();
                                } else if (!TextUtils.isEmpty(wx)) {
                                    showToast(response.qv().msg + "您可以通过微信: " + wx + " 联系客服获得及时支持。");
                                } else if (!TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            response.qv().msg + "您可以通过电话: " +
                                                    tel +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopup();
                                } else {
                                    showToast(response.qv().msg);
                                }
                                // The failure is reported with the current time and upload_time,
                                // both formatted with sdf.
                                uploadErr(ExecutionFixActivity.this, "upload", "立即上传", sdf.format(new Date()), upload_time, response.qv().msg);
                            } else {
                                showToast(response.qv().msg);
                            }
                        }

                        @Override
                        public void onError(com.c.a.i.d_2<AMBaseDto<List<String>>> response) {
                            super.onError(response);
                            dismissLoading();
                            Logger.i(response.getException().toString());
                            // Without a network the user is asked to save a draft, and no error
                            // report is sent.
                            if (NetworkUtil.isNetworkAvailable(ExecutionFixActivity.this)) {
                                if (!TextUtils.isEmpty(wx) && !TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            "上传失败。您可以通过电话: " +
                                                    tel + " 或 微信: " +
                                                    wx +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopup();
                                } else if (!TextUtils.isEmpty(wx)) {
                                    showToast("上传失败。您可以通过微信: " + wx + " 联系客服获得及时支持。");
                                } else if (!TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            "上传失败。您可以通过电话: " +
                                                    tel +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopup();
                                } else {
                                    showToast("上传失败");
                                }
                                // The report text joins the exception with the message from
                                // response.qx().
                                uploadErr(ExecutionFixActivity.this, "upload", "立即上传", sdf.format(new Date()), upload_time, response.getException().toString() + response.qx().message().toString());
                                Logger.log("error", response.getException().toString() + response.qx().message().toString());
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
            ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2) ((com.c.a.j.c_2)
                    com.c.a.a_2.bc(Constants.uploadFixUrl)
                    .F(mContext))
                    .a(builder.xb()))
                    .A("auth-token", UserCache.token(mContext)))
                    .b("slot_id", taskModel.getId()))
                    .d("file", files))
                    .b("check_item_values", JsonUtils.toJson(checkItemValueList)))
                    .b("fix_result", fix_code))
                    .b("brand", END_USER_NO))
                    .b("model", ModName))
                    .b("mapid", mapId))
                    .b("ver", "Android APP V4.3.9"))
                    .b("netop", netOp))
                    .b("netinfo", netInfo))
                    .b("ip", ip))
                    .b("shoot_scene", scene_items.toString()))
                    .b("shoot_memo", memoEdit.getText().toString().trim()))
                    .b("deviceinfo", jsonObjectdevice.toString()))
                    .a(new NewsCallback<AMBaseDto<List<String>>>() {

                        @Override
                        public void onStart(com.c.a.j.a.d_2<AMBaseDto<List<String>>, ? extends com.c.a.j.a.d_2> request) {
                            super.onStart(request);
                            showLoading();
                        }

                        @Override
                        public void onSuccess(com.c.a.i.d_2<AMBaseDto<List<String>>> response) {
                            dismissLoading();
                            // This branch logs the body code, while the other branch logs
                            // response.code().
                            Logger.i("response:code" + response.qv().code + " msg" + response.qv().msg);
                            if (response.qv().code == 1) {

                                showToast(response.qv().msg);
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
                            } else if (response.qv().code == 0) {
                                if (!TextUtils.isEmpty(wx) && !TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            response.qv().msg + "您可以通过电话: " +
                                                    tel + " 或 微信: " +
                                                    wx +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopup();
                                } else if (!TextUtils.isEmpty(wx)) {
                                    showToast(response.qv().msg + "您可以通过微信: " + wx + " 联系客服获得及时支持。");
                                } else if (!TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            response.qv().msg + "您可以通过电话: " +
                                                    tel +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopup();
                                } else {
                                    showToast(response.qv().msg);
                                }
                                uploadErr(ExecutionFixActivity.this, "upload", "立即上传", sdf.format(new Date()), upload_time, response.qv().msg);
                            } else {
                                showToast(response.qv().msg);
                            }
                        }

                        @Override
                        public void onError(com.c.a.i.d_2<AMBaseDto<List<String>>> response) {
                            super.onError(response);
                            dismissLoading();
                            if (response != null && response.getException() != null && response.getException().getMessage() != null &&
                                    response.getException().getMessage().contains("okhttp3.internal.http2.ConnectionShutdownException") ||
                                    response.getException() instanceof d.a.e.o) {
                                // This early return skips the error log at the end of the method,
                                // so a no-network case is not logged here.
                                showAlert("当前无网络，请先点击“保存草稿”按钮保存已拍摄的影像，待网络正常后在\"待执行\"、“执行中”或“被驳回”任务列表中找到后重新上传。");
                                return;
                            }
                            if (NetworkUtil.isNetworkAvailable(ExecutionFixActivity.this)) {
                                if (!TextUtils.isEmpty(wx) && !TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            "上传失败。您可以通过电话: " +
                                                    tel + " 或 微信: " +
                                                    wx +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopup();
                                } else if (!TextUtils.isEmpty(wx)) {
                                    showToast("上传失败。您可以通过微信: " + wx + " 联系客服获得及时支持。");
                                } else if (!TextUtils.isEmpty(tel)) {
                                    ErrorPopup errorPopup = new ErrorPopup(
                                            ExecutionFixActivity.this,
                                            "上传失败。您可以通过电话: " +
                                                    tel +
                                                    " 联系客服获得及时支持。"
                                    );
                                    errorPopup.showPopup();
                                } else {
                                    showToast("上传失败");
                                }
                                uploadErr(ExecutionFixActivity.this, "upload", "立即上传", sdf.format(new Date()), upload_time, response.getException().toString() + response.qx().message().toString());
                            } else {
                                showAlert("当前无网络，请先点击“保存草稿”按钮保存已拍摄的影像，待网络正常后在\"待执行\"、“执行中”或“被驳回”任务列表中找到后重新上传。");
                            }
                            // Here the log is written whether or not the network is available. The
                            // other branch logs only when it is.
                            Logger.log("error", response.getException().toString() + response.qx().message().toString());
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }
                    });
        }
    }
}
