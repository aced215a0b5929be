/*
 * Turns a PictureSelector LocalMedia into a storable shot record by adding the capture time, the
 * coordinates and an MD5 of the file, and it can also copy such records. Both localMedia2MediaInfo
 * factories end in the full constructor, which hashes the file at path at that moment; the rule
 * variant then sets the four shootRules fields. mediaInfo2MediaInfo rebuilds a record through the
 * constructor and then puts back the stored hash, so the copy keeps the original fingerprint.
 * Coordinates are stored as primitive doubles but are read back boxed.
 */
package com.callelor.torrelia.entity;

import com.callelor.torrelia.util.FileUtils;
import com.luck.picture.lib.entity.LocalMedia;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;

/**
 * One shot (photo, video or sound) of a task draft: the PictureSelector media plus when and where
 * it was taken and, for tasks with shoot rules, which rule it belongs to. Stored through LitePal
 * linked to its TaskUploadQueue (column taskuploadqueue_id); shootRulesTypes holds the rule's
 * index key.
 */
public class MediaInfo extends LitePalSupport implements Serializable {

    /**
     * This is the original file. fileMd5 is computed from this path, not from compressPath or
     * cutPath.
     */
    private String path;
    private String compressPath;
    private String cutPath;
    private long duration;
    private boolean checked;
    private boolean cut;
    private int position;
    private int num;
    private int mimeType;
    private String pictureType;
    private boolean compressed;
    private int width;
    private int height;
    /**
     * time, longitude and latitude are not taken from the LocalMedia. The caller supplies them
     * when the record is created.
     */
    private long time;
    private double longitude;
    private double latitude;
    /** The file's MD5 when the shot is filed; a draft drops shots whose file no longer matches it. */
    private String fileMd5;
    private String shootRulesTypes;
    private String shootRulesRealType;
    /**
     * This stays 0 for shots made without a rule, because an int field defaults to zero.
     * ShootRules itself uses only 1 and 2 for direction.
     */
    private int shootRulesDirection;
    private String shootRulesScene;
    /** Gives LitePal the taskuploadqueue_id column; transient keeps the back link out of JSON. */
    private transient TaskUploadQueue taskUploadQueue;

    public MediaInfo() {
    }

    public MediaInfo(String path, String compressPath, String cutPath, long duration, boolean checked, boolean cut,
                     int position, int num, int mimeType, String pictureType, boolean compressed, int width,
                     int height, long time, double longitude, double latitude) {
        this.path = path;
        this.compressPath = compressPath;
        this.cutPath = cutPath;
        this.duration = duration;
        this.checked = checked;
        this.cut = cut;
        this.position = position;
        this.num = num;
        this.mimeType = mimeType;
        this.pictureType = pictureType;
        this.compressed = compressed;
        this.width = width;
        this.height = height;
        this.time = time;
        this.longitude = longitude;
        this.latitude = latitude;
        // The hash describes the file as it is at construction time. Any later change to that file
        // makes its hash differ from fileMd5.
        this.fileMd5 = FileUtils.getFileMd5(path);
    }

    public MediaInfo(String path, String compressPath, String cutPath, long duration, boolean checked, boolean cut,
                     int position, int num, int mimeType, String pictureType, boolean compressed, int width,
                     int height, long time, double longitude, double latitude, String shootRulesTypes) {
        // Delegates to the full constructor so hashing stays in one place, then adds only the rule
        // key. The other three rule fields stay unset (null or 0).
        this(path, compressPath, cutPath, duration, checked, cut, position, num, mimeType, pictureType, compressed,
                width, height, time, longitude, latitude);
        this.shootRulesTypes = shootRulesTypes;
    }

    /**
     * Copies the picker's values one for one. time and the coordinates come from the caller's
     * arguments, because LocalMedia is not asked for them.
     */
    public static MediaInfo localMedia2MediaInfo(LocalMedia media, long time, double longitude, double latitude) {
        return new MediaInfo(media.getPath(), media.getCompressPath(), media.getCutPath(), media.getDuration(),
                media.isChecked(), media.isCut(), media.getPosition(), media.getNum(), media.getMimeType(),
                media.getPictureType(), media.isCompressed(), media.getWidth(), media.getHeight(), time,
                longitude, latitude);
    }

    public static MediaInfo localMedia2MediaInfo(LocalMedia media, long time, double longitude, double latitude,
                                                 String shootRulesTypes, String shootRulesRealType,
                                                 int shootRulesDirection, String shootRulesScene) {
        // Reuses the plain factory so the hash is computed once. It then fills all four rule
        // fields directly, which the rule-key constructor alone would not do.
        MediaInfo info = localMedia2MediaInfo(media, time, longitude, latitude);
        info.shootRulesTypes = shootRulesTypes;
        info.shootRulesRealType = shootRulesRealType;
        info.shootRulesDirection = shootRulesDirection;
        info.shootRulesScene = shootRulesScene;
        return info;
    }

    /**
     * A new, unsaved copy with the same values and no queue.
     */
    public static MediaInfo mediaInfo2MediaInfo(MediaInfo media) {
        // Going through the constructor hashes path again. That fresh hash is overwritten on the
        // next step.
        MediaInfo info = new MediaInfo(media.path, media.compressPath, media.cutPath, media.duration, media.checked,
                media.cut, media.position, media.num, media.mimeType, media.pictureType, media.compressed,
                media.width, media.height, media.time, media.longitude, media.latitude, media.shootRulesTypes);
        // Restores the stored hash. Without this step the copy would carry the hash of the file as
        // it is now, and the draft's file check would lose its link to the original shot.
        info.fileMd5 = media.fileMd5;
        // These three values are not constructor parameters, so they are copied by hand. Any new
        // field must also be added here, or copies will silently drop it.
        info.shootRulesRealType = media.shootRulesRealType;
        info.shootRulesDirection = media.shootRulesDirection;
        info.shootRulesScene = media.shootRulesScene;
        return info;
    }

    public String getPath() {
        return path;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public String getCutPath() {
        return cutPath;
    }

    public long getDuration() {
        return duration;
    }

    public int getMimeType() {
        return mimeType;
    }

    public String getPictureType() {
        return pictureType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getTime() {
        return time;
    }

    /**
     * Boxes the primitive field, so the result is never null. A shot created with 0.0 coordinates
     * still reads back 0.0.
     */
    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    /**
     * Replacing the hash changes the value that the draft's file-match check compares against.
     */
    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getShootRulesRealType() {
        return shootRulesRealType;
    }

    public int getShootRulesDirection() {
        return shootRulesDirection;
    }

    public String getShootRulesScene() {
        return shootRulesScene;
    }

    /**
     * Sets the back link. Because the field is transient, Java serialization does not write it
     * either, so a deserialized MediaInfo has a null link until this is called again.
     */
    public void setTaskUploadQueue(TaskUploadQueue taskUploadQueue) {
        this.taskUploadQueue = taskUploadQueue;
    }
}
