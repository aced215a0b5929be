package com.callelor.torrelia.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.callelor.torrelia.adapter.GridImageAdapter;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.ShootRules;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.popup.ErrorPopup;
import com.callelor.torrelia.util.FileUtils;
import com.callelor.torrelia.util.Logger;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.alvolio.android.open.base.BaseActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 任务执行照片补传页
 */
public class ExecutionFixActivity extends BaseActivity implements View.OnClickListener {

    private GridImageAdapter imageAdapter;
    private Task.TaskModel taskModel;
    private List<ShootRules> shootRules;
    /**
     * Empty means the general list; otherwise it is a rule index as a decimal string.
     */
    private String currentKey;
    private long captureTime;
    private String tel;
    private String wx;
    /**
     * Formats the timestamp passed to uploadErr, to the second, in the device's default locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ArrayList<MediaInfo> mediaList = new ArrayList<>();
    private List<MediaInfo> allMediaList = new ArrayList<>();
    /**
     * 0 or -1 turns the check off. Any other value is the least pixel count required on the longer
     * side of an image; vdoQualityRes does the same for video.
     */
    private int imgQualityRes = 0;
    private int vdoQualityRes = 0;

    /**
     * 记录每个拍摄请求，保存图片的数组
     */
    private HashMap<String, List<MediaInfo>> mediaListByRule = new HashMap<>();
    /**
     * 记录 拍摄请求，imgSelectRv
     */
    private HashMap<String, GridImageAdapter> adapterByRule = new HashMap<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 188) {
                if (TextUtils.isEmpty(currentKey)) {
                    // The flag lives outside the loop. Once one item falls below the quality
                    // requirement, every later item in the same result also skips processMedia and
                    // is added as is.
                    boolean process = true;
                    for (LocalMedia media : PictureSelector.obtainMultipleResult(data)) {
                        File file = new File(media.getPath());
                        // Points the compressed copy at a "compress" folder beside the original,
                        // with the same name. For example, /a/b/x.jpg becomes /a/b/compress/x.jpg.
                        media.setCompressPath(file.getParent() + File.separator + "compress" + File.separator + file.getName());
                        if (media.getMimeType() == PictureMimeType.ofVideo()) {
                            if (vdoQualityRes == 0 || vdoQualityRes == -1) {
                                if (shootRules != null && shootRules.size() > 0) {
                                    for (int i = 0; i < shootRules.size(); i++) {
                                        List<MediaInfo> mediaInfos = mediaListByRule.get("" + i);
                                        // Every rule index from 0 to size-1 must already have a
                                        // list in mediaListByRule, or this throws. Entries already
                                        // holding this path get their MD5 recomputed before the
                                        // new entry is added.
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
                                Logger.debug("time", captureTime);
                                // Location is read when the result arrives, and the same
                                // captureTime is stamped onto every item of the result.
                                MediaInfo _mediaInfo = MediaInfo.localMedia2MediaInfo(media, Long.valueOf(captureTime), Location.longitude, Location.latitude);
                                mediaList.add(_mediaInfo);
                                allMediaList.add(_mediaInfo);
                                if (imageAdapter != null) imageAdapter.setList(mediaList);
                                // This return leaves onActivityResult itself, not just the loop,
                                // so items after this one in the same result are not added.
                                return;
                            }
                            MediaMetadataRetriever retriever = null;
                            try {
                                retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(media.getPath());
                                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                // Missing metadata gives a null string, and Integer.valueOf then
                                // throws NumberFormatException. The catch below reports it, and
                                // the item goes on with process unchanged.
                                media.setHeight(Integer.valueOf(height));
                                media.setWidth(Integer.valueOf(width));
                                //获取视频画质
                                int max = Math.max(media.getHeight(), media.getWidth());
                                // The requirement is checked against the longer side. A 1920x1080
                                // video has max 1920, so a requirement of 2160 fails and 1080
                                // passes. Under strict quality the item is dropped; otherwise it
                                // is kept but not processed.
                                if (vdoQualityRes > max) {
                                    process = false;
                                    if (taskModel.getStrictQuality() == 1) {
                                        showToast("当前设备拍摄质量设置低于拍摄要求，请尝试调高设备录像和拍照的分辨率或更换更高分辨率的设备继续拍摄。");
                                        return;
                                    }
                                }
                            } catch (RuntimeException runtimeException) {
                                // Reports the failure and falls through, so the item is still
                                // handled by the process branch below.
                                uploadErr(this, "shoot", "拍摄", dateFormat.format(new Date()), "", runtimeException.getMessage());
                            }
                        } else {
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
                            // With inJustDecodeBounds only the size is read and no bitmap is
                            // allocated. If the file can't be decoded, outWidth and outHeight are
                            // -1, so max is -1 and any positive requirement counts as too low.
                            BitmapFactory.decodeFile(media.getPath(), options);
                            media.setHeight(options.outHeight);
                            media.setWidth(options.outWidth);
                            int max = Math.max(media.getHeight(), media.getWidth());
                            if (imgQualityRes > max) {
                                if (taskModel.getStrictQuality() == 1) {
                                    showToast("当前设备拍摄质量设置低于拍摄要求，请尝试调高设备录像和拍照的分辨率或更换更高分辨率的设备继续拍摄。");
                                    return;
                                }
                                process = false;
                            }
                        }
                        if (process) {
                            Log.d(TAG, "onActivityResult: path:" + media.getPath() + ",CompressPath:" + media.getCompressPath());
                            processMedia(media, false);
                        } else {
                            MediaInfo _mediaInfo = MediaInfo.localMedia2MediaInfo(media, Long.valueOf(captureTime), Location.longitude, Location.latitude);
                            mediaList.add(_mediaInfo);
                            allMediaList.add(_mediaInfo);
                            if (imageAdapter != null) imageAdapter.setList(mediaList);
                        }
                    }
                } else {
                    // Same shared flag as the general path: one low-quality item makes later items
                    // in this result skip processMedia.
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
                                Logger.debug("time", captureTime);
                                // currentKey must be a decimal rule index. It selects the rule,
                                // the list in mediaListByRule and the adapter in adapterByRule.
                                // The local name shadows the field list, hence this.shootRules.
                                ShootRules shootRules = this.shootRules.get(Integer.valueOf(currentKey));
                                MediaInfo _mediaInfo = MediaInfo.localMedia2MediaInfo(media, Long.valueOf(captureTime), Location.longitude, Location.latitude, currentKey, shootRules.getType(), shootRules.getDirection(), shootRules.getScene());
                                List<MediaInfo> mediaInfos = mediaListByRule.get(currentKey);
                                mediaInfos.add(_mediaInfo);
                                mediaListByRule.put(currentKey, mediaInfos);
                                allMediaList.add(_mediaInfo);
                                // adapterByRule must hold an adapter for currentKey. Only this
                                // rule's grid is refreshed.
                                adapterByRule.get(currentKey).setList(mediaListByRule.get(currentKey));
                                return;
                            }
                            MediaMetadataRetriever retriever = null;//通用地处理获取视频来源的类
                            try {

                                retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(media.getPath());
                                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                media.setHeight(Integer.valueOf(height));
                                media.setWidth(Integer.valueOf(width));
                                //获取画质
                                int max = Math.max(media.getHeight(), media.getWidth());

                                int activityRotation = 1;
                                // Orientation comes from the rotation tag, not from width against
                                // height: 90 or 270 means portrait (2), anything else landscape
                                // (1). A null tag throws here, and the catch then skips the
                                // direction and quality checks.
                                if (rotation.equalsIgnoreCase("90") || rotation.equalsIgnoreCase("270")) {
                                    Logger.log("localMedia", "竖屏 :" + media.getHeight() + " " + media.getWidth());
                                    activityRotation = 2;
                                } else {
                                    Logger.log("localMedia", "横屏 :" + media.getHeight() + " " + media.getWidth());
                                }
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
                                if (vdoQualityRes > max) {
                                    process = false;
                                    if (taskModel.getStrictQuality() == 1) {
                                        // Under strict quality the captured file is deleted as
                                        // well as rejected.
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
                            // This runs after the try even if it threw. Duration is in
                            // milliseconds and the rule in seconds: a 5-second rule needs at least
                            // 5000, so a 4800 ms clip is deleted and rejected. It is only reached
                            // when a video quality requirement is set, since the earlier branch
                            // returns.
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
                            int activityRotation = 2;
                            // Image orientation uses the stored pixel size; no rotation tag is
                            // read. Height greater than width is portrait (2), and square or wider
                            // is landscape (1). For example, 4000 high by 3000 wide is portrait.
                            if (media.getHeight() > media.getWidth()) {
                                Logger.log("localMedia", "竖屏 :" + media.getHeight() + " " + media.getWidth());
                            } else {
                                Logger.log("localMedia", "横屏 :" + media.getHeight() + " " + media.getWidth());
                                activityRotation = 1;
                            }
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
                        if (process) {
                            Log.d(TAG, "onActivityResult: path:" + media.getPath() + ",CompressPath:" + media.getCompressPath());
                            // The second argument is true on this rule path and false on the
                            // general path.
                            processMedia(media, true);
                        } else {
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
            // Both contacts, or tel alone, open a popup; wx alone or neither just show a toast.
            // The failure is reported either way, with an empty message.
            if (!TextUtils.isEmpty(wx) && !TextUtils.isEmpty(tel)) {
                new ErrorPopup(this, "拍摄保存失败。您可以通过电话: " + tel + " 或 微信: " + wx + " 联系客服获得及时支持。").show();
            } else if (!TextUtils.isEmpty(wx)) {
                showToast("拍摄保存失败。您可以通过微信: " + wx + " 联系客服获得及时支持。");
            } else if (!TextUtils.isEmpty(tel)) {
                new ErrorPopup(this, "拍摄保存失败。您可以通过电话: " + tel + " 联系客服获得及时支持。").show();
            } else {
                showToast("拍摄保存失败");
            }
            uploadErr(this, "shoot", "拍摄", dateFormat.format(new Date()), "", "");
        }
    }

}
