package com.callelor.torrelia.entity;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;

/**
 * One check item of a task draft (e.g. id 3 the shooting time, id 4 "lat,lng"), sent in
 * check_item_values as {"item_id":..,"item_value":..}. Stored through LitePal linked to its
 * TaskUploadQueue (column taskuploadqueue_id).
 */
public class CheckItemValues extends LitePalSupport implements Serializable {

    private int item_id;
    private String item_value;
    /** Gives LitePal the taskuploadqueue_id column; transient keeps the back link out of JSON. */
    private transient TaskUploadQueue taskUploadQueue;

    public CheckItemValues() {
    }

    public CheckItemValues(int itemId, String itemValue) {
        this.item_id = itemId;
        this.item_value = itemValue;
    }

    public int getItem_id() {
        return item_id;
    }

    public String getItem_value() {
        return item_value;
    }

    public void setTaskUploadQueue(TaskUploadQueue taskUploadQueue) {
        this.taskUploadQueue = taskUploadQueue;
    }
}
