// Stand-in for the unserved PictureSelector v2.2.3 library (com.luck.picture.lib): the media type codes
// the app stores with each picked item, and the mapping from a MIME type string to such a code.
package com.luck.picture.lib.config;

public final class PictureMimeType {

    private static final int TYPE_ALL = 0;
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 2;
    private static final int TYPE_AUDIO = 3;

    private PictureMimeType() {
    }

    public static int ofAll() {
        return TYPE_ALL;
    }

    public static int ofImage() {
        return TYPE_IMAGE;
    }

    public static int ofVideo() {
        return TYPE_VIDEO;
    }

    public static int ofAudio() {
        return TYPE_AUDIO;
    }

    /**
     * Maps a MIME type such as "video/mp4" to ofVideo(); "audio/..." gives ofAudio(), anything else
     * (an image type, an empty or null string) gives ofImage().
     */
    public static int isPictureType(String pictureType) {
        if (pictureType != null) {
            if (pictureType.startsWith("video")) {
                return TYPE_VIDEO;
            }
            if (pictureType.startsWith("audio")) {
                return TYPE_AUDIO;
            }
        }
        return TYPE_IMAGE;
    }
}
