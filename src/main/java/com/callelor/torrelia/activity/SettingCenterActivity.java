/*
 * Shows and edits app settings: the size of local storage, the upload image quality, and entry
 * points to clear storage, log out and open the about page. Clicks on the rows reach onClick,
 * which opens a confirmation or option dialog. The dialog callbacks then write preferences, clear
 * directories or switch to the login screen. Views found in initView are used by initData and the
 * dialogs, so initView has to run first. The quality labels in initData and in the option list
 * must stay in the same order as the ImageQuality values they map to.
 */
package com.callelor.torrelia.activity;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.callelor.torrelia.PrefsHelper;
import com.callelor.torrelia.R;
import com.callelor.torrelia.common.ImageQuality;
import com.callelor.torrelia.common.JpushUtils;
import com.callelor.torrelia.widget.OptionsDialog;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.CacheUtils;
import com.alvolio.android.open.tool.SdkUtils;

import java.io.File;

/**
 * 设置中心
 */
public class SettingCenterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shows the combined size of the internal files, internal cache and external cache
     * directories, or "0KB" right after a wipe.
     */
    private TextView cacheSizeText;
    //图片上传清晰度
    private TextView imageQualityText;

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting_center;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        cacheSizeText = findViewById(R.id.tv_cache_size);
        imageQualityText = findViewById(R.id.tv_upload_image_quality);
    }

    @Override
    public void initEvent() {
        findViewById(R.id.ll_wipe_cache).setOnClickListener(this);
        findViewById(R.id.ll_upload_image_quality).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
        // The about row has its own listener, so onClick has no case for it.
        findViewById(R.id.ll_about_us).setOnClickListener(v -> ActivityNavigator.startActivity(mContext, AboutUsActivity.class));
    }

    @Override
    public void initData() {
        updateCacheSize();

        int quality = PrefsHelper.getImageQuality(mContext);
        // Maps the stored quality back to its label. Any value other than the four checked,
        // including ORIGINAL_IMAGE, shows the original-image label.
        if (quality == ImageQuality.GENERAL)
            imageQualityText.setText("通用（800x600/480P）");
        else if (quality == ImageQuality.STANDARD)
            imageQualityText.setText("标清一（1024x768/720P）");
        else if (quality == ImageQuality.STANDARD2)
            imageQualityText.setText("标清二（1280x960/720P）");
        else if (quality == ImageQuality.HD)
            imageQualityText.setText("高清（1920x1440/1080P）");
        else
            imageQualityText.setText("原图（设备自带拍摄质量）");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_logout: {
                logout();
            }
            break;
            case R.id.ll_upload_image_quality: {
                showImageQualityDialog();
            }
            break;
            case R.id.ll_wipe_cache: {
                showWipeCacheDialog();
            }
            break;
        }
    }

    private void showImageQualityDialog() {
        final String[] options = {"通用（800x600/480P）", "标清一（1024x768/720P）",
                "标清二（1280x960/720P）", "高清（1920x1440/1080P）", "原图（设备自带拍摄质量）"};
        OptionsDialog dialog = new OptionsDialog(mContext);
        // which is the tapped index into options, so index 0 stores GENERAL and index 4 stores
        // ORIGINAL_IMAGE. The label is shown before the preference is saved.
        dialog.setOptions(options, (dialog1, which) -> {
            imageQualityText.setText(options[which]);
            if (which == 0) {
                PrefsHelper.setImageQuality(mContext, ImageQuality.GENERAL);
            } else if (which == 1) {
                PrefsHelper.setImageQuality(mContext, ImageQuality.STANDARD);
            } else if (which == 2) {
                PrefsHelper.setImageQuality(mContext, ImageQuality.STANDARD2);
            } else if (which == 3) {
                PrefsHelper.setImageQuality(mContext, ImageQuality.HD);
            } else
                PrefsHelper.setImageQuality(mContext, ImageQuality.ORIGINAL_IMAGE);
        });
        dialog.show();
    }

    private void showWipeCacheDialog() {
        new AlertDialog.Builder(mContext).setMessage("确定清空缓存吗？").setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearAllCache();
                        // The size text is set directly instead of being recounted by
                        // updateCacheSize.
                        cacheSizeText.setText("0KB");
                    }
                }).show();
    }

    private void updateCacheSize() {
        File filesDir = mContext.getFilesDir();
        File cacheDir = mContext.getCacheDir();

        // Sums the same three directories that clearAllCache empties. The external cache is
        // counted only on Froyo or later.
        long size = 0;
        size += CacheUtils.getFolderSize(filesDir);
        size += CacheUtils.getFolderSize(cacheDir);
        if (SdkUtils.isAtLeast(Build.VERSION_CODES.FROYO)) {
            size += CacheUtils.getFolderSize(CacheUtils.getExternalCacheDir(mContext));
        }

        // A zero total is shown as "0KB" rather than being passed to formatSize.
        String wipeCacheSize = "0KB";
        if (size > 0) {
            wipeCacheSize = CacheUtils.formatSize(size);
        }
        cacheSizeText.setText(wipeCacheSize);
    }

    /**
     * 清理所有缓存
     */
    private void clearAllCache() {
        CacheUtils.clearCacheDir(this);
        CacheUtils.clearFilesDir(this);
        CacheUtils.clearExternalCache(this);
    }

    /**
     * 退出登录
     */
    private void logout() {
        new AlertDialog.Builder(mContext).setMessage("确定退出登录？").setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> {
                    // Removes the push alias for this user, closes the open activities through
                    // ActivityNavigator, then starts the login screen.
                    JpushUtils.delJpushAlias(mContext);
                    ActivityNavigator.finishAll();
                    ActivityNavigator.startActivity(mContext, LoginActivity.class);
                }).show();
    }
}
