/*
 * Holds a page of tasks as parsed from JSON. Task wraps total and list, and each TaskModel carries
 * one slot's scalar fields plus nested shoot rules, media grouped by timeline, repair check items,
 * status history and the slot it was shifted to. SerializedName annotations map snake-case keys
 * onto camel-case fields, and the locate fields also accept keys without the underscore. The
 * device fills itemType and distance and may change status after parsing. Every nested class is
 * Serializable, so a whole TaskModel can be put into an Intent or Bundle.
 */
package com.callelor.torrelia.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of tasks (or repair orders): total is the number of rows on the server, list the rows
 * of this page.
 */
public class Task {

    /**
     * This is a count across pages, so it can exceed list.size(). For example, total 45 with a
     * page of 20 rows leaves 25 rows for later pages.
     */
    private int total;
    private List<TaskModel> list;

    public int getTotal() {
        return total;
    }

    public List<TaskModel> getList() {
        return list;
    }

    /**
     * One task (slot). The whole object is passed between screens, so it and its parts are
     * Serializable. itemType is set on the device and picks the list row layout.
     */
    public static class TaskModel implements Serializable, MultiItemEntity {

        /**
         * Stays 0 until setItemType runs, so rows default to the layout registered for key 0.
         */
        private int itemType;
        /**
         * Distance from the device in metres, worked out on the device.
         */
        private double distance;

        private int id;
        private int campaign;
        /**
         * SerializedName maps campaign_name onto campaignName. Fields without the annotation, such
         * as local_storage and task_memo, take their JSON key as their field name.
         */
        @SerializedName("campaign_name")
        private String campaignName;
        /**
         * status is the only parsed scalar with a setter, so a screen can change it locally
         * without reloading the task.
         */
        private int status;
        @SerializedName("task_type")
        private String taskType;
        @SerializedName("slot_no")
        private String slotNo;
        private String creator;
        /**
         * This is text, like Servant.key, which holds the numeric id as text. The two therefore
         * compare as strings, with no number parsing.
         */
        @SerializedName("servant_id")
        private String servantId;
        @SerializedName("servant_name")
        private String servantName;
        @SerializedName("fix_result")
        private int fixResult;
        /**
         * Kept in snake case with no annotation, so the key in the data must be exactly
         * local_storage.
         */
        private int local_storage;
        @SerializedName("strict_quality")
        private int strictQuality;
        @SerializedName("img_quality_res")
        private int imgQualityRes;
        @SerializedName("vdo_quality_res")
        private int vdoQualityRes;

        private double latitude;
        private double longitude;
        @SerializedName("limited_range")
        private int limitedRange;
        /**
         * The value key is the main name, and the alternate also accepts locate1. If both keys
         * appear in one object, Gson keeps whichever it reads last. locate2 and locate3 follow the
         * same pattern.
         */
        @SerializedName(value = "locate_1", alternate = {"locate1"})
        private String locate1;
        @SerializedName(value = "locate_2", alternate = {"locate2"})
        private String locate2;
        @SerializedName(value = "locate_3", alternate = {"locate3"})
        private String locate3;
        @SerializedName("region_name")
        private String regionName;

        @SerializedName("ad_type")
        private String adType;
        @SerializedName("advertiser_name")
        private String advertiserName;
        @SerializedName("brand_name")
        private String brandName;
        @SerializedName("media_category")
        private String mediaCategory;
        @SerializedName("ai_audit_res")
        private String aiAuditRes;
        private String broadcasting;
        @SerializedName("logo_url")
        private String logoUrl;
        /**
         * price is kept as text, so any arithmetic on it needs a parse first.
         */
        private String price;
        private String task_memo;
        @SerializedName("start_date")
        private String startDate;
        @SerializedName("end_date")
        private String endDate;
        @SerializedName("take_start")
        private String takeStart;
        @SerializedName("take_end")
        private String takeEnd;
        /**
         * shootCount is an int, while maxTaskNum and timesPerTask below are strings. Comparing
         * them needs a conversion first.
         */
        @SerializedName("shoot_count")
        private int shootCount;
        @SerializedName("max_task_num")
        private String maxTaskNum;
        @SerializedName("times_per_task")
        private String timesPerTask;

        /**
         * Gson leaves a field at its Java default when its key is missing, so this list and the
         * others below can be null. Check for null before iterating.
         */
        @SerializedName("shoot_rules")
        private List<ShootRules> shootRules;
        /**
         * Two different keys, pdt_sample_images and pdt_spl_images, fill two lists of the same
         * type. Both group their media by timeline through PdtSplImages.
         */
        @SerializedName("pdt_sample_images")
        private List<PdtSplImages> pdtSampleImages;
        @SerializedName("pdt_spl_images")
        private List<PdtSplImages> pdtSplImages;
        @SerializedName("fix_check_items")
        private List<FixCheckItems> fixCheckItems;
        @SerializedName("status_change_history")
        private List<StatusChangeHistory> statusChangeHistory;
        /**
         * A single object rather than a list. It is null when the data carries no
         * shifted_slot_info key.
         */
        @SerializedName("shifted_slot_info")
        private ShiftedSlotInfo shiftedSlotInfo;

        /**
         * The multi-type adapter calls this to choose a row layout, so setItemType must run before
         * the list is displayed.
         */
        @Override
        public int getItemType() {
            return itemType;
        }

        public void setItemType(int itemType) {
            this.itemType = itemType;
        }

        public double getDistance() {
            return distance;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

        public int getId() {
            return id;
        }

        public int getCampaign() {
            return campaign;
        }

        public String getCampaignName() {
            return campaignName;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getTaskType() {
            return taskType;
        }

        public String getSlotNo() {
            return slotNo;
        }

        public String getCreator() {
            return creator;
        }

        public String getServantId() {
            return servantId;
        }

        public String getServantName() {
            return servantName;
        }

        public int getFixResult() {
            return fixResult;
        }

        public int getLocal_storage() {
            return local_storage;
        }

        public int getStrictQuality() {
            return strictQuality;
        }

        public int getImgQualityRes() {
            return imgQualityRes;
        }

        public int getVdoQualityRes() {
            return vdoQualityRes;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getLimitedRange() {
            return limitedRange;
        }

        public String getLocate1() {
            return locate1;
        }

        public String getLocate2() {
            return locate2;
        }

        public String getLocate3() {
            return locate3;
        }

        public String getRegionName() {
            return regionName;
        }

        public String getAdType() {
            return adType;
        }

        public String getAdvertiserName() {
            return advertiserName;
        }

        public String getBrandName() {
            return brandName;
        }

        public String getMediaCategory() {
            return mediaCategory;
        }

        public String getAiAuditRes() {
            return aiAuditRes;
        }

        public String getBroadcasting() {
            return broadcasting;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public String getPrice() {
            return price;
        }

        public String getTask_memo() {
            return task_memo;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public String getTakeStart() {
            return takeStart;
        }

        public String getTakeEnd() {
            return takeEnd;
        }

        public int getShootCount() {
            return shootCount;
        }

        public String getMaxTaskNum() {
            return maxTaskNum;
        }

        public String getTimesPerTask() {
            return timesPerTask;
        }

        public List<ShootRules> getShootRules() {
            return shootRules;
        }

        public List<PdtSplImages> getPdtSampleImages() {
            return pdtSampleImages;
        }

        public List<PdtSplImages> getPdtSplImages() {
            return pdtSplImages;
        }

        public List<FixCheckItems> getFixCheckItems() {
            return fixCheckItems;
        }

        public List<StatusChangeHistory> getStatusChangeHistory() {
            return statusChangeHistory;
        }

        public ShiftedSlotInfo getShiftedSlotInfo() {
            return shiftedSlotInfo;
        }

        /**
         * The media of one day (timeline) of a task: samples or uploaded content.
         */
        public static class PdtSplImages implements Serializable {
            private String timeline;
            /**
             * Declared as ArrayList rather than List, so the field's own type is Serializable, as
             * the enclosing Serializable class needs.
             */
            @SerializedName("time_info")
            private ArrayList<TimeInfo> timeInfo;

            public String getTimeline() {
                return timeline;
            }

            public ArrayList<TimeInfo> getTimeInfo() {
                return timeInfo;
            }

            /**
             * One picture, video or sound of a timeline.
             */
            public static class TimeInfo implements Serializable {
                @SerializedName("original_url")
                private String originalUrl;
                @SerializedName("thumbnail_url")
                private String thumbnailUrl;
                @SerializedName("video_url")
                private String videoUrl;
                @SerializedName("video_marking_path")
                private String videoMarkingPath;
                @SerializedName("sound_url")
                private String soundUrl;
                /**
                 * An int flag, not a boolean, so callers compare it against a number.
                 */
                @SerializedName("is_key_info")
                private int isKeyInfo;

                public String getOriginalUrl() {
                    return originalUrl;
                }

                public String getThumbnailUrl() {
                    return thumbnailUrl;
                }

                /**
                 * The only setter in TimeInfo. The thumbnail URL can be replaced after parsing,
                 * while the other URLs stay as received.
                 */
                public void setThumbnailUrl(String thumbnailUrl) {
                    this.thumbnailUrl = thumbnailUrl;
                }

                public String getVideoUrl() {
                    return videoUrl;
                }

                public String getVideoMarkingPath() {
                    return videoMarkingPath;
                }

                public String getSoundUrl() {
                    return soundUrl;
                }

                public int getIsKeyInfo() {
                    return isKeyInfo;
                }
            }
        }

        /**
         * An item a repairman checks on a repair order.
         */
        public static class FixCheckItems implements Serializable {
            /**
             * Only the name is carried. Unlike TaskCheckItems, there is no selection state here.
             */
            private String name;

            public String getName() {
                return name;
            }
        }

        /**
         * An item of a task's check list; select is set on the device.
         */
        public static class TaskCheckItems implements Serializable {
            private String name;
            private boolean select;

            public String getName() {
                return name;
            }

            public boolean isSelect() {
                return select;
            }

            public void setSelect(boolean select) {
                this.select = select;
            }
        }

        /**
         * One step of the task's status history.
         */
        public static class StatusChangeHistory implements Serializable {
            @SerializedName("status_text")
            private String statusText;
            private String description;
            /**
             * Kept as the text received; nothing here parses it into a date.
             */
            private String dateline;

            public String getStatusText() {
                return statusText;
            }

            public String getDescription() {
                return description;
            }

            public String getDateline() {
                return dateline;
            }
        }

        /**
         * The slot a task was moved to, if any.
         */
        public static class ShiftedSlotInfo implements Serializable {
            /**
             * These fields parallel TaskModel's slot_no and locate fields. Here, however, the keys
             * are slot_location1 to slot_location3, with no alternate names.
             */
            @SerializedName("slot_no")
            private String slotNo;
            @SerializedName("slot_location1")
            private String slotLocation1;
            @SerializedName("slot_location2")
            private String slotLocation2;
            @SerializedName("slot_location3")
            private String slotLocation3;

            public String getSlotNo() {
                return slotNo;
            }

            public String getSlotLocation1() {
                return slotLocation1;
            }

            public String getSlotLocation2() {
                return slotLocation2;
            }

            public String getSlotLocation3() {
                return slotLocation3;
            }
        }
    }
}
