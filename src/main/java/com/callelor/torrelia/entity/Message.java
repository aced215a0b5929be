/*
 * Holds one page of messages. total counts the messages across all pages, while list carries only
 * this page's MessageModel rows: id, slot, read status, text and dateline.
 */
package com.callelor.torrelia.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of messages.
 */
public class Message {

    private int total;
    private List<MessageModel> list;

    public int getTotal() {
        return total;
    }

    public List<MessageModel> getList() {
        return list;
    }

    /**
     * slotId 0 is a system message; status 2 unread, 1 read.
     */
    public static class MessageModel {
        private int id;
        /**
         * Maps the JSON key slot_id onto slotId. The other fields of the row use their JSON key
         * names unchanged.
         */
        @SerializedName("slot_id")
        private int slotId;
        private int status;
        private String content;
        private String dateline;

        public int getId() {
            return id;
        }

        public int getSlotId() {
            return slotId;
        }

        public int getStatus() {
            return status;
        }

        public String getContent() {
            return content;
        }

        public String getDateline() {
            return dateline;
        }
    }
}
