// Stand-in for the unserved PictureSelector v2.2.3 library (com.luck.picture.lib): shared constants.
package com.luck.picture.lib.config;

public final class PictureConfig {

    /** The request code the app passes to forResult. */
    public static final int CHOOSE_REQUEST = 188;
    /**
     * Result Intent extra holding a java.util.ArrayList of LocalMedia (Serializable). When present,
     * PictureSelector.obtainMultipleResult returns it as the selection.
     */
    public static final String EXTRA_RESULT_SELECTION = "extra_result_media";

    private PictureConfig() {
    }
}
