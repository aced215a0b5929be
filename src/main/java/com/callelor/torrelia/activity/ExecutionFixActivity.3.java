package com.callelor.torrelia.activity;

import android.text.TextUtils;
import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.GridImageAdapter;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.entity.LatLng;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.ShootRules;
import com.callelor.torrelia.event.AudioDoneEvent;
import com.callelor.torrelia.service.LocationCallback;
import com.callelor.torrelia.service.LocationHelper;
import com.callelor.torrelia.util.Logger;
import com.callelor.torrelia.util.NetworkUtil;
import com.luck.picture.lib.config.PictureMimeType;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExecutionFixActivity extends BaseActivity implements View.OnClickListener {
    private String currentKey;

    private HashMap<String, List<MediaInfo>> mediaListByRule = new HashMap<>();
    private HashMap<String, GridImageAdapter> adapterByRule=new HashMap<>();
    private long captureTime;


    private List<MediaInfo> allMediaList = new ArrayList<>();

    private LocationCallback locationCallback;
    private LocationHelper locationService;
    private GridImageAdapter imageAdapter;
    private List<ShootRules> shootRules;
    private ArrayList<MediaInfo> mediaList = new ArrayList<>();


    /**
     * Runs on the main thread because the callbacks update adapters and show toasts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AudioDoneEvent audioEvent) {

        if (audioEvent != null) {
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationFailed() {
                    // The failure path resets the shared Location, so the MediaInfo below carries
                    // 0,0 rather than an earlier fix.
                    Location.longitude = 0.0;
                    Location.latitude = 0.0;

                    // An empty or null key means no rule is selected, so the take goes to the
                    // general mediaList. imageAdapter may be null, so the display is updated only
                    // when it exists.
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
                            // currentKey holds a rule index as a decimal string, so "2" matches
                            // the rule at index 2. The loop doesn't stop at the match, but only
                            // one index can equal the key.
                            if (currentKey.equalsIgnoreCase("" + i)) {
                                // The event duration is in milliseconds and the rule duration in
                                // seconds. With a 5 s rule, 4200 ms < 5000 rejects the take: the
                                // file is deleted and nothing is recorded.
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
                        // mediaListByRule and adapterByRule must already hold an entry for
                        // currentKey; otherwise the list add or setList throws a
                        // NullPointerException.
                        List<MediaInfo> sourceList = mediaListByRule.get(currentKey);
                        sourceList.add(mediaInfo);
                        mediaListByRule.put(currentKey, sourceList);
                        // allMediaList collects every recording, both rule-bound and general.
                        allMediaList.add(mediaInfo);
                        adapterByRule.get(currentKey).setList(mediaListByRule.get(currentKey));
                    }


                }

                @Override
                public void onLocation(LatLng latLng) {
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
            // Each audio event replaces locationCallback before starting location, so both
            // outcomes save the recording; a failed fix still keeps it, with coordinates 0,0.
            locationService.start();

        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cancel:
                ActivityNavigator.finishActivity(mContext);
                break;

            case R.id.btn_immediately_upload:

                // The network is checked before asking for a location, so an offline tap shows the
                // save-draft hint and starts nothing.
                if (NetworkUtil.isNetworkAvailable(mContext)) {

                    showLoading();
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationFailed() {
                            // On location failure the upload is abandoned: loading ends, location
                            // stops and nothing is submitted.
                            dismissLoading();
                            locationService.stop();
                            Location.latitude=0;
                            Location.longitude=0;
                            showMessage("抱歉定位失败，无法保存拍摄内容。");
                            Logger.i("抱歉定位失败，无法保存拍摄内容。");

                        }

                        @Override
                        public void onLocation(LatLng location) {
                            dismissLoading();
                            Location.latitude = location.getLatitude();
                            Location.longitude = location.getLongitude();

                            locationService.stop();
                            // Immediate upload is submitted only after a location fix has filled
                            // Location.
                            submitFixResult(18);
                        }
                    };
                    locationService.start();



                } else {
                    showMessage("当前无网络，请先点击“保存草稿”按钮保存已拍摄的影像，待网络正常后在\"待执行\"、“执行中”或“被驳回”任务列表中找到后重新上传。");
                    Logger.i("当前无网络，请先点击“保存草稿”按钮保存已拍摄的影像，待网络正常后在\"待执行\"、“执行中”或“被驳回”任务列表中找到后重新上传。");
                }
                break;
            case R.id.btn_upload_later:
                // Upload-later submits at once, with no network check or location request.
                submitFixResult(17);

                break;

            default:
        }
    }
}
