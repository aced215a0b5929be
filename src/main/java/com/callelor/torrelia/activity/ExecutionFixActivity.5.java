package com.callelor.torrelia.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.View;

import com.callelor.torrelia.adapter.GridImageAdapter;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.ShootRules;
import com.callelor.torrelia.popup.ErrorPopup;
import com.callelor.torrelia.util.FileUtils;
import com.callelor.torrelia.util.Logger;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.vincent.videocompressor.h;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.widget.LoadingContentDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Screen for adding media to an execution. Each picked image or video is resized, then filed
 * either under the current shoot rule or in the free media list.
 */
public class ExecutionFixActivity extends BaseActivity implements View.OnClickListener {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public LoadingContentDialog loadDialogWithContent;
    private GridImageAdapter imageAdapter;
    private ArrayList<MediaInfo> mediaList = new ArrayList<>();
    private List<MediaInfo> allMediaList = new ArrayList<>();
    private String currentKey;
    private List<ShootRules> shootRules;
    private long captureTime;
    private int imgQualityRes = 0;
    private int vdoQualityRes = 0;
    private String tel;
    private String wx;
    /**
     * Both maps are keyed by the shoot rule index as a string.
     */
    private HashMap<String, List<MediaInfo>> mediaListByRule = new HashMap<>();
    private HashMap<String, GridImageAdapter> adapterByRule = new HashMap<>();

    private void processMedia(LocalMedia localMedia, boolean isMandatory) {
        int mimeType = localMedia.getMimeType();
        int img_h = localMedia.getHeight();
        int img_w = localMedia.getWidth();
        boolean isVertical = true;
        // A square picture counts as vertical, so its height takes the target size.
        if (img_w > img_h) {
            isVertical = false;
        }
        if (mimeType == PictureMimeType.ofImage()) {
            if (isVertical) {
                // The longer side is set to imgQualityRes and the shorter one is scaled to keep
                // the aspect ratio. Multiplying before dividing keeps integer precision; dividing
                // first would give 0 whenever the ratio is below 1. For example, 3000x4000 with
                // 1280 gives 960x1280.
                img_w = img_w * imgQualityRes / img_h;
                img_h = imgQualityRes;
            } else {
                img_h = img_h * imgQualityRes / img_w;
                img_w = imgQualityRes;
            }
            localMedia.setWidth(img_w);
            localMedia.setHeight(img_h);
            transImage(localMedia.getPath(), localMedia.getCompressPath(), img_w, img_h, 100);
            if (isMandatory) {
                Logger.debug("time", captureTime);
                // currentKey serves both as the map key and, parsed with Integer.valueOf, as the
                // index into shootRules. It must be a decimal index string such as "0", matching
                // the keys that onSuccess rebuilds with "" + i. mediaListByRule and adapterByRule
                // must already hold an entry for it.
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
                // allMediaList collects every item from both the rule-bound and the free paths.
                allMediaList.add(mediaInfo);
                adapterByRule.get(currentKey).setList(mediaListByRule.get(currentKey));
            } else {
                Logger.debug("time", captureTime);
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
                img_w = img_w * vdoQualityRes / img_h;
                img_h = vdoQualityRes;
            } else {
                img_h = img_h * vdoQualityRes / img_w;
                img_w = vdoQualityRes;
            }
            localMedia.setWidth(img_w);
            localMedia.setHeight(img_h);
            // A leftover output file is removed, or missing parent directories are created, before
            // anything is written to the compress path.
            File tempVdo = new File(localMedia.getCompressPath());
            if (tempVdo.exists()) {
                tempVdo.delete();
            } else {
                tempVdo.getParentFile().mkdirs();
            }
            h.a(localMedia.getPath(), localMedia.getCompressPath(),
                    new h.a_2() {
                        @Override
                        public void onStart() {
                            // The dialog is not created once the activity is finishing, because
                            // showing it then would fail. Later dismiss and progress calls check
                            // it for null.
                            if (!isFinishing()) {
                                loadDialogWithContent = new LoadingContentDialog(ExecutionFixActivity.this);
                                loadDialogWithContent.show();
                            }
                        }

                        @Override
                        public void onSuccess() {
                            Logger.debug("path", localMedia.getPath());
                            Logger.debug("path", localMedia.getCompressPath());
                            // The file under the original path is replaced by a copy of the
                            // compressed output. After this, getPath() refers to the compressed
                            // content.
                            File tempVdo = new File(localMedia.getPath());
                            if (tempVdo.exists()) {
                                tempVdo.delete();
                            }
                            FileUtils.copyFile(new File(localMedia.getCompressPath()), tempVdo);
                            // The MD5 values of entries already listed under this path are stale
                            // once the file content changes. The lists checked are the per-rule
                            // lists when rules exist, otherwise mediaList.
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
                            try {
                                // Dismissing a dialog whose window is already gone can throw. The
                                // isFinishing guard and the try block keep that from breaking the
                                // rest of the callback.
                                if (!isFinishing() && loadDialogWithContent != null && loadDialogWithContent.isShowing()) {
                                    loadDialogWithContent.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The entry is added only after the MD5 loop, so that loop never sees
                            // it.
                            if (isMandatory) {
                                Logger.debug("time", captureTime);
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
                                Logger.debug("time", captureTime);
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
                            try {
                                if (!isFinishing() && loadDialogWithContent != null && loadDialogWithContent.isShowing()) {
                                    loadDialogWithContent.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The capture is recorded on failure as well, so it still shows up in
                            // the lists even though only the success path touched the files.
                            if (isMandatory) {
                                Logger.debug("time", captureTime);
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
                                Logger.debug("time", captureTime);
                                MediaInfo mediaInfo = MediaInfo.localMedia2MediaInfo(localMedia, captureTime,
                                        Location.longitude,
                                        Location.latitude);
                                mediaList.add(mediaInfo);
                                allMediaList.add(mediaInfo);
                                if (imageAdapter != null) {
                                    imageAdapter.setList(mediaList);
                                }
                            }
                            // With both contacts, or with a phone number only, the user gets a
                            // popup. With WeChat only, or with no contact, the user gets a toast.
                            if (!TextUtils.isEmpty(wx) && !TextUtils.isEmpty(tel)) {
                                new ErrorPopup(ExecutionFixActivity.this, "压缩失败。您可以通过电话: " + tel + " 或 微信: " + wx + " 联系客服获得及时支持。").showPopup();
                            } else if (!TextUtils.isEmpty(wx)) {
                                showToast("压缩失败。您可以通过微信: " + wx + " 联系客服获得及时支持。");
                            } else if (!TextUtils.isEmpty(tel)) {
                                new ErrorPopup(ExecutionFixActivity.this, "压缩失败。您可以通过电话: " + tel + " 联系客服获得及时支持。").showPopup();
                            } else {
                                showToast("压缩失败");
                            }
                            // The failure is reported with the "comp" tag and a timestamp
                            // formatted by dateFormat.
                            uploadErr(ExecutionFixActivity.this, "comp", "视频压缩",
                                    dateFormat.format(new Date()), "", "");
                        }

                        @Override
                        public void c(float progress) {
                            Logger.debug("onProgress", "onProgress" + progress + "%");
                            // The progress update is posted with runOnUiThread, so the dialog is
                            // only touched on the main thread.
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
     * Scales the image at fromFile to exactly width x height and writes it as JPEG to toFile. It
     * then copies the result back over fromFile, so both paths end up holding the scaled image.
     * Any exception is swallowed, which leaves the files in whatever state they had reached.
     */
    public void transImage(String fromFile, String toFile, int width, int height, int quality) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(fromFile);
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // 缩放图片的尺寸
            float scaleWidth = (float) width / bitmapWidth;
            float scaleHeight = (float) height / bitmapHeight;
            Matrix matrix = new Matrix();
            // The two factors are applied separately, so the output matches the requested size
            // even if it differs from the source aspect ratio.
            matrix.postScale(scaleWidth, scaleHeight);
            // 产生缩放后的Bitmap对象
            Bitmap compressBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
            File file = new File(toFile);
            if (file.exists()) {
                file.delete();
            } else {
                file.getParentFile().mkdirs();
            }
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
            // This overwrites the original, so later readers of the source path get the scaled
            // image.
            File tempVdo = new File(fromFile);
            if (tempVdo.isFile() && tempVdo.exists()) {
                tempVdo.delete();
            }
            FileUtils.copyFile(file, tempVdo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
