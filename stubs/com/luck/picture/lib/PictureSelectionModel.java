// Stand-in for the unserved PictureSelector v2.2.3 library (com.luck.picture.lib): the chained options
// of one selection; forResult starts the system gallery or camera for a result.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;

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
            Uri collection;
            if (config.mimeType == PictureMimeType.ofVideo()) {
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, config.videoQuality);
                if (config.recordVideoSecond > 0) {
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, config.recordVideoSecond);
                }
                collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (config.mimeType == PictureMimeType.ofAudio()) {
                intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                collection = null;
            } else {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            if (collection != null) {
                // The camera app writes into a MediaStore row; obtainMultipleResult copies it into the
                // camera output folder and removes the row.
                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.MIME_TYPE, PictureSelector.defaultType(config.mimeType));
                    config.cameraUri = activity.getContentResolver().insert(collection, values);
                } catch (RuntimeException e) {
                    Log.w("PictureSelector", "no MediaStore row for the camera output", e);
                    config.cameraUri = null;
                }
                if (config.cameraUri != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, config.cameraUri);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        } else {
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
