// Stand-in for the unserved PictureSelector v2.2.3 library (com.luck.picture.lib): the options of the
// selection in progress. Kept in one static instance from forResult until the result is read.
package com.luck.picture.lib.config;

import android.content.Context;

public final class PictureSelectionConfig {

    private static PictureSelectionConfig instance = new PictureSelectionConfig();

    public int mimeType = PictureMimeType.ofImage();
    public boolean camera;
    public int maxSelectNum = 9;
    public boolean isCompress;
    public boolean enableCrop;
    public boolean circleDimmedLayer;
    public String outputCameraPath;
    public int videoQuality = 1;
    public int recordVideoSecond;

    /** Application context of the activity that started the selection. */
    public Context context;

    private PictureSelectionConfig() {
    }

    public static PictureSelectionConfig getInstance() {
        return instance;
    }

    public static PictureSelectionConfig getCleanInstance() {
        instance = new PictureSelectionConfig();
        return instance;
    }
}
