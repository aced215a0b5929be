package com.callelor.torrelia.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.callelor.torrelia.adapter.GridImageAdapter;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.TaskHelper;
import com.callelor.torrelia.entity.LatLng;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.ShootRules;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.fragment.AudioDialogFragment;
import com.callelor.torrelia.service.LocationCallback;
import com.callelor.torrelia.service.LocationHelper;
import com.callelor.torrelia.util.Logger;
import com.callelor.torrelia.widget.FullyGridLayoutManager;
import com.callelor.torrelia.widget.OptionsDialog;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.alvolio.android.open.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows one task's details and, for each shooting rule, a three-column grid of captured media with
 * an add button. Every add first asks for a location fix, and only then opens the capture flow for
 * that rule.
 */
public class ExecutionFixActivity extends BaseActivity implements View.OnClickListener {
    private TextView slotNoText, takeDateText, locationText, adTypeText;
    private RecyclerView listView;
    private TextView cameraFileNumberText;
    private LinearLayout takeDateLayout, adTypeLayout;
    private OptionsDialog photoChoiceDialog;
    private LocationHelper locationService;
    /**
     * Holds the index of the rule whose add button started the latest capture, as a string like
     * "2". Every capture path uses request code 188, so this key is what tells one rule's capture
     * from another's.
     */
    private String currentKey;
    /**
     * Set right after a camera, recorder or audio dialog is launched, not when its result comes
     * back.
     */
    private long captureTime;
    private LocationCallback locationCallback;
    private LinearLayout rulesContainer;
    /**
     * Compared with strict greater-than against the two thresholds below, so a value equal to the
     * threshold is refused.
     */
    private int cameraPixels;
    /**
     * Both thresholds start at 0, so until they are raised any positive cameraPixels passes the
     * check.
     */
    private int imgQualityRes = 0;
    private int vdoQualityRes = 0;

    /**
     * Keyed by rule index as a string ("0", "1", ...), the same keys used by adapterByRule and
     * currentKey. A list must exist under an index before its add button is tapped, because the
     * count check calls size() on it.
     */
    private HashMap<String, List<MediaInfo>> mediaListByRule = new HashMap<>();
    private HashMap<String, GridImageAdapter> adapterByRule = new HashMap<>();
    private List<ShootRules> shootRules;
    private Task.TaskModel taskModel;

    /**
     * Fills the header from taskModel and builds one grid per entry in shootRules, in list order.
     * It must run after both taskModel and shootRules are set.
     */
    private void bindTaskView() {
        slotNoText.setText(taskModel.getSlotNo());
        if (TextUtils.isEmpty(taskModel.getTakeEnd())) {
            takeDateLayout.setVisibility(View.GONE);
        } else {
            takeDateLayout.setVisibility(View.VISIBLE);
            // Only the text before the first space is shown, so a value "A B" displays "A". A
            // value with no space is shown whole.
            String[] dates = taskModel.getTakeEnd().split(" ");
            takeDateText.setText(dates[0]);
        }
        // Region name and the located text are joined with no separator, and String.format writes
        // a null region as the text "null".
        String address = String.format("%s%s", taskModel.getRegionName(), TaskHelper.locate(taskModel.getLocate1(), taskModel.getLocate2(), taskModel.getLocate3()));
        locationText.setText(address);
        if (!TextUtils.isEmpty(taskModel.getAdType())) {
            adTypeLayout.setVisibility(View.VISIBLE);
            adTypeText.setText(taskModel.getAdType());
        } else {
            adTypeLayout.setVisibility(View.GONE);
        }
        int imgNum = taskModel.getShootCount();
        // A count of 0 leaves the limit line as it was.
        if (imgNum != 0) {
            cameraFileNumberText.setVisibility(View.VISIBLE);
            cameraFileNumberText.setText("影像文件数量:限定"+imgNum+"个");
        }
        // With a null or empty rule list no grids are built, and the field listView is shown
        // instead.
        if (shootRules != null && shootRules.size() > 0) {
            for (int i = 0; i < shootRules.size(); i++) {
                // This local shadows the field of the same name. Inside the loop and all its
                // callbacks, shootRules means this one rule, and the whole list is reachable only
                // as this.shootRules.
                ShootRules shootRules = this.shootRules.get(i);
                // Also shadows the field listView. Each rule gets its own RecyclerView, which is
                // added to rulesContainer below.
                RecyclerView listView = new RecyclerView(this);
                listView.setLayoutManager(new FullyGridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false));
                // Copied into finals so the anonymous listeners keep this iteration's index and
                // rule instead of the loop variable.
                final int position = i;
                final ShootRules rule = shootRules;
                GridImageAdapter adapter = new GridImageAdapter(mContext, new GridImageAdapter.AddPicListener(rule) {
                    // Every tap shows the loading indicator and starts a location lookup. The
                    // capture flow runs only from one of the two callbacks built here.
                    @Override
                    public void onAddClick() {
                        showLoading();
                        // A new callback is built on every tap and replaces the previous one, so
                        // only the most recently tapped rule's callback is held. It is assigned
                        // before locationService.start() is called.
                        locationCallback = new LocationCallback() {
                            // A failed fix does not block capture. The service is stopped and the
                            // coordinates are set to 0.00 so they do not keep an earlier fix, then
                            // the same flow as on success follows.
                            @Override
                            public void onLocationFailed() {
                                Logger.log("testtest", "定位失败，无法保存拍摄内容。");
                                dismissLoading();
                                locationService.stop();
                                Location.latitude = 0.00;
                                Location.longitude = 0.00;
                                // Set before the count check, so a tap that is then refused still
                                // moves currentKey (and the coordinates) to this rule.
                                currentKey = "" + position;
                                // A rule with count 3 that already holds 3 items is refused with a
                                // toast; with 2 items, capture opens.
                                if (mediaListByRule.get(currentKey).size() >= rule.getCount()) {
                                    showToast("该类型拍摄已达到要求的数量");
                                } else {
                                    // Types match case-insensitively. "photo", "video" and "sound"
                                    // each have a branch, and any other type falls to the chooser
                                    // dialog.
                                    if (shootRules.getType().equalsIgnoreCase("photo")) {
                                        // Direction 1 asks for landscape and 2 for portrait, each
                                        // through a prompt. Any other value opens the camera at
                                        // once with no prompt.
                                        if (shootRules.getDirection() == 1) {

                                            // The prompt is not cancelable, so it can only be
                                            // closed with its OK button, and that button is what
                                            // launches the camera.
                                            AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                                    .setMessage("请横拍照片,否则无法保存上传及被驳回重拍!")
                                                    .setMessage("请横拍照片,否则无法保存上传及被驳回重拍!")
                                                    .setCancelable(false)
                                                    .setPositiveButton("确定", (dialog, which) -> captureImage(dialog, which)).create();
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
                                            // Output goes to a dot-prefixed folder under a
                                            // directory named after the app's package on external
                                            // storage.
                                            String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                            readMaxPictureSize();
                                            // This is the same pixel gate as on every other
                                            // capture path. When it fails, only a toast is shown
                                            // and captureTime keeps its previous value.
                                            if (cameraPixels > imgQualityRes) {
                                                // compress(false) keeps the original file as taken,
                                                // and the result comes back under request code 188
                                                // like every other capture here.
                                                PictureSelector.create(ExecutionFixActivity.this)
                                                        .openCamera(PictureMimeType.ofImage())
                                                        .compress(false)
                                                        .setOutputCameraPath(storagePath + File.separator + ".picture")
                                                        .forResult(188);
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
                                                // recordVideoSecond(3600) caps a recording at 3600
                                                // seconds, which is one hour.
                                                PictureSelector.create(ExecutionFixActivity.this)
                                                        .openCamera(PictureMimeType.ofVideo())
                                                        .compress(false)
                                                        .recordVideoSecond(3600)
                                                        .setOutputCameraPath(storagePath + File.separator + ".video")
                                                        .videoQuality(1)
                                                        .forResult(188);
                                                captureTime = System.currentTimeMillis();
                                            } else {
                                                showToast("手机像素不够，请更换更高像素手机");
                                            }
                                        }
                                    } else if (shootRules.getType().equalsIgnoreCase("sound")) {
                                        // Sound skips the pixel check and the camera. captureTime
                                        // marks when the recording dialog opens.
                                        AudioDialogFragment dialogFragment = new AudioDialogFragment();
                                        dialogFragment.show(getSupportFragmentManager(), "AudioDialogFragment");
                                        captureTime = System.currentTimeMillis();
                                    } else {
                                        // A chooser for rule types other than the three above. The
                                        // user's pick is handled by onCaptureTypeSelected.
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
                                                -> onCaptureTypeSelected(options, dialog, position));
                                        if (!photoChoiceDialog.isShowing()) {
                                            photoChoiceDialog.show();
                                        }
                                    }
                                }
                            }

                            // Runs from the OK button of the landscape photo prompt. The pixel
                            // check happens only after the user confirms.
                            private void captureImage(DialogInterface dialog, int which) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                readMaxPictureSize();
                                if (cameraPixels > imgQualityRes) {
                                    PictureSelector.create(ExecutionFixActivity.this)
                                            .openCamera(PictureMimeType.ofImage())
                                            .compress(false)
                                            .setOutputCameraPath(storagePath + File.separator + ".picture")
                                            .forResult(188);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

                            // Runs from the portrait photo prompt with the same camera settings as
                            // captureImage. No orientation is passed to the camera, so orientation
                            // is left to the user.
                            private void captureImageUpright(DialogInterface dialog, int which) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                readMaxPictureSize();
                                if (cameraPixels > imgQualityRes) {
                                    PictureSelector.create(ExecutionFixActivity.this)
                                            .openCamera(PictureMimeType.ofImage())
                                            .compress(false)
                                            .setOutputCameraPath(storagePath + File.separator + ".picture")
                                            .forResult(188);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

                            // Runs from the landscape video prompt, with recording capped at 3600
                            // seconds.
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
                                            .forResult(188);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

                            // Runs from the portrait video prompt with the same settings as
                            // captureVideo.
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
                                            .forResult(188);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

                            // Matches on the option label, so these strings must stay equal to the
                            // ones in the options arrays. Any label other than the photo and video
                            // ones opens the audio recorder. The storage path takes the package
                            // name from the dialog's context.
                            private void onCaptureTypeSelected(String[] options, OptionsDialog dialog, int position) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dialog.getContext().getPackageName();
                                if (options[position].equalsIgnoreCase("拍照")) {//打开照相机
                                    readMaxPictureSize();
                                    if (cameraPixels > imgQualityRes) {
                                        PictureSelector.create(ExecutionFixActivity.this)
                                                .openCamera(PictureMimeType.ofImage())
                                                .compress(false)
                                                .setOutputCameraPath(storagePath + File.separator + ".picture")
                                                .forResult(188);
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
                                                .forResult(188);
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

                            // On a fix, the coordinates are written to the static Location fields
                            // before the capture flow starts, so they hold this fix while capture
                            // runs.
                            @Override
                            public void onLocation(LatLng latLng) {
                                dismissLoading();
                                locationService.stop();
                                Location.latitude = latLng.getLatitude();
                                Location.longitude = latLng.getLongitude();
                                currentKey = "" + position;
                                Logger.log("testtest", "定位成功" + currentKey);
                                // This is the same limit check as in the failure path, and it is
                                // also made before any prompt is shown.
                                if (mediaListByRule.get(currentKey).size() >= rule.getCount()) {
                                    showToast("该类型拍摄已达到要求的数量");
                                } else {
                                    // The branching here matches the failure path, except that the
                                    // prompts call the *Alt helpers, which launch the same
                                    // captures.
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
                                                        .forResult(188);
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
                                                        .forResult(188);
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

                            // The *Alt helpers mirror captureImage and the others and are reached
                            // only after a successful fix.
                            private void captureImageAlt(DialogInterface dialog, int which) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                readMaxPictureSize();
                                if (cameraPixels > imgQualityRes) {
                                    PictureSelector.create(ExecutionFixActivity.this)
                                            .openCamera(PictureMimeType.ofImage())
                                            .compress(false)
                                            .setOutputCameraPath(storagePath + File.separator + ".picture")
                                            .forResult(188);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

                            private void captureImageUprightAlt(DialogInterface dialog, int which) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
                                readMaxPictureSize();
                                if (cameraPixels > imgQualityRes) {
                                    PictureSelector.create(ExecutionFixActivity.this)
                                            .openCamera(PictureMimeType.ofImage())
                                            .compress(false)
                                            .setOutputCameraPath(storagePath + File.separator + ".picture")
                                            .forResult(188);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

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
                                            .forResult(188);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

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
                                            .forResult(188);
                                    captureTime = System.currentTimeMillis();
                                } else {
                                    showToast("手机像素不够，请更换更高像素手机");
                                }
                            }

                            // Mirrors onCaptureTypeSelected for the success path, so the option
                            // labels must match here too.
                            private void onCaptureTypeSelectedAlt(String[] options, OptionsDialog dialog, int position) {
                                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dialog.getContext().getPackageName();
                                if (options[position].equalsIgnoreCase("拍照")) {//打开照相机
                                    readMaxPictureSize();
                                    if (cameraPixels > imgQualityRes) {
                                        PictureSelector.create(ExecutionFixActivity.this)
                                                .openCamera(PictureMimeType.ofImage())
                                                .compress(false)
                                                .setOutputCameraPath(storagePath + File.separator + ".picture")
                                                .forResult(188);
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
                                                .forResult(188);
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
                        // Starts the lookup. One of the two callbacks above then either runs the
                        // capture flow or refuses because the rule is full.
                        locationService.start();
                    }
                }, rule);
                // Uses the same count that the add button enforces, so the grid and the check
                // agree on the limit.
                adapter.setMaxSelectNum(rule.getCount());
                adapter.setItemClickListener(new GridImageAdapter.ItemClickListener() {
                    // Opens the player on the tapped item of this rule's list, with pos as the
                    // index into that list.
                    @Override
                    public void onItemClick(int pos, View v) {
                        // Reads the list at click time, so items added after binding are included.
                        // The list stored under this key must be an ArrayList, or the cast throws
                        // ClassCastException.
                        ArrayList<MediaInfo> mediaInfos = (ArrayList<MediaInfo>) mediaListByRule.get("" + position);
                        PlayerUploadActivity.startActivity(mContext, mediaInfos, pos);
                    }
                });
                listView.setAdapter(adapter);
                // Grids are stacked in rule order, matching the index keys.
                rulesContainer.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Binds the list stored under this index and keeps the adapter under the same key,
                // so a list and its adapter are always found by one index.
                adapter.setList(mediaListByRule.get("" + i));
                adapterByRule.put("" + i, adapter);
            }
        } else {
            // This is the field listView, not the per-rule local, and it is shown only when there
            // are no rules.
            listView.setVisibility(View.VISIBLE);
        }
    }
}
