// Stand-in for the unserved PictureSelector v2.2.3 library (com.luck.picture.lib): the chained options
// of one selection; forResult starts the system gallery, or the capture (PictureSelectorActivity), for a result.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;

/**
 * Builds a fresh shared selection config, with each setter writing one option and returning this
 * for chaining; forResult then launches a picker from that config.
 */
public final class PictureSelectionModel {

    private final PictureSelector selector;
    private final PictureSelectionConfig config;

    PictureSelectionModel(PictureSelector selector, int mimeType, boolean camera) {
        this.selector = selector;
        this.config = PictureSelectionConfig.getCleanInstance();
        config.mimeType = mimeType;
        config.camera = camera;
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        config.maxSelectNum = maxSelectNum;
        return this;
    }

    public PictureSelectionModel compress(boolean isCompress) {
        config.isCompress = isCompress;
        return this;
    }

    public PictureSelectionModel enableCrop(boolean enableCrop) {
        config.enableCrop = enableCrop;
        return this;
    }

    public PictureSelectionModel circleDimmedLayer(boolean circleDimmedLayer) {
        config.circleDimmedLayer = circleDimmedLayer;
        return this;
    }

    /** Folder the captured file is kept in. */
    public PictureSelectionModel setOutputCameraPath(String outputCameraPath) {
        config.outputCameraPath = outputCameraPath;
        return this;
    }

    /** Camera video quality: 0 low, 1 high. */
    public PictureSelectionModel videoQuality(int videoQuality) {
        config.videoQuality = videoQuality;
        return this;
    }

    /** Longest recording, in seconds. */
    public PictureSelectionModel recordVideoSecond(int recordVideoSecond) {
        config.recordVideoSecond = recordVideoSecond;
        return this;
    }

    /**
     * Starts the picker; the activity receives the result in onActivityResult under requestCode, to be
     * read with PictureSelector.obtainMultipleResult.
     */
    public void forResult(int requestCode) {
        Activity activity = selector.getActivity();
        if (activity == null) {
            return;
        }
        config.context = activity.getApplicationContext();
        Intent intent;
        if (config.camera) {
            intent = new Intent(activity, PictureSelectorActivity.class);
        } else {
            // Unlike the library, whose gallery mode opens its own PictureSelectorActivity grid,
            // this stub hands picking to the system content chooser, so maxSelectNum above one
            // only allows multiple picks and sets no limit on their count.
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (config.mimeType == PictureMimeType.ofImage()) {
                intent.setType("image/*");
            } else if (config.mimeType == PictureMimeType.ofVideo()) {
                intent.setType("video/*");
            } else if (config.mimeType == PictureMimeType.ofAudio()) {
                intent.setType("audio/*");
            } else {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            }
            if (config.maxSelectNum > 1) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
