/*
 * Stores one queued upload record. It holds the account, slot and campaign ids, coordinates, shift
 * fields, two status codes, quality settings, a memo, and lists of MediaInfo, CheckItemValues and
 * TaskItemValues. It extends LitePalSupport, LitePal's base class for models the library can save
 * and query. It also implements Serializable, so writing an instance that holds list elements that
 * are not serializable fails with NotSerializableException. Every member is a plain field with a
 * getter and setter, and none of them validate their input.
 */
package com.callelor.torrelia.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.LitePalSupport;

public class TaskUploadQueue extends LitePalSupport implements Serializable {
    /**
     * The id is a boxed Long, so it is null until assigned, unlike the int and double fields,
     * which start at 0.
     */
    private Long id;
    private String account;
    private int slotId;
    private int campaignId;
    /**
     * Longitude and latitude are plain doubles with no range check; an instance whose coordinates
     * were never set reads 0.0 for both.
     */
    private double longitude;
    private double latitude;
    /**
     * Each shift field is set on its own; nothing in this class links shift_flag to shifted_slotno
     * or the three shifted_location strings.
     */
    private int shift_flag;
    private String shifted_slotno;
    private String shifted_location1;
    private String shifted_location2;
    private String shifted_location3;
    /**
     * taskStatus and status are two separate int codes with their own accessors, and this class
     * does not interpret either value.
     */
    private int taskStatus;
    private int status;

    private int img_quality_res;
    private int vdo_quality_res;
    private String shoot_memo;
    private int strict_quality;
    private int limited_range;

    private int fix_result;

    /**
     * The lists start empty, so a new instance never returns null from these getters until a
     * setter assigns null.
     */
    private List<MediaInfo> media = new ArrayList<>();
    private List<CheckItemValues> checkItemValues = new ArrayList<>();
    private List<TaskItemValues> taskItemValues = new ArrayList<>();

    public int getFix_result() {
        return fix_result;
    }

    public void setFix_result(int fix_result) {
        this.fix_result = fix_result;
    }

    public String getShoot_memo() {
        return shoot_memo;
    }

    public void setShoot_memo(String shoot_memo) {
        this.shoot_memo = shoot_memo;
    }

    public int getLimited_range() {
        return limited_range;
    }

    public void setLimited_range(int limited_range) {
        this.limited_range = limited_range;
    }

    public int getImg_quality_res() {
        return img_quality_res;
    }

    public void setImg_quality_res(int img_quality_res) {
        this.img_quality_res = img_quality_res;
    }

    public int getVdo_quality_res() {
        return vdo_quality_res;
    }

    public void setVdo_quality_res(int vdo_quality_res) {
        this.vdo_quality_res = vdo_quality_res;
    }

    public int getStrict_quality() {
        return strict_quality;
    }

    public void setStrict_quality(int strict_quality) {
        this.strict_quality = strict_quality;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getShift_flag() {
        return shift_flag;
    }

    public void setShift_flag(int shift_flag) {
        this.shift_flag = shift_flag;
    }

    public String getShifted_slotno() {
        return shifted_slotno;
    }

    public void setShifted_slotno(String shifted_slotno) {
        this.shifted_slotno = shifted_slotno;
    }

    public String getShifted_location1() {
        return shifted_location1;
    }

    public void setShifted_location1(String shifted_location1) {
        this.shifted_location1 = shifted_location1;
    }

    public String getShifted_location2() {
        return shifted_location2;
    }

    public void setShifted_location2(String shifted_location2) {
        this.shifted_location2 = shifted_location2;
    }

    public String getShifted_location3() {
        return shifted_location3;
    }

    public void setShifted_location3(String shifted_location3) {
        this.shifted_location3 = shifted_location3;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Returns the live list, so adding to it changes this entity directly; setMedia swaps the
     * reference without copying, and the other list accessors behave the same way.
     */
    public List<MediaInfo> getMedia() {
        return media;
    }

    public void setMedia(List<MediaInfo> media) {
        this.media = media;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }

    public List<CheckItemValues> getCheckItemValues() {
        return checkItemValues;
    }

    public void setCheckItemValues(List<CheckItemValues> checkItemValues) {
        this.checkItemValues = checkItemValues;
    }

    public List<TaskItemValues> getTaskItemValues() {
        return taskItemValues;
    }

    public void setTaskItemValues(List<TaskItemValues> taskItemValues) {
        this.taskItemValues = taskItemValues;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
