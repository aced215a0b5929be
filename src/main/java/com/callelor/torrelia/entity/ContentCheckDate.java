package com.callelor.torrelia.entity;

/**
 * The date header row of the uploaded-content list.
 */
public class ContentCheckDate {

    private String date;

    public ContentCheckDate(String timeline) {
        this.date = timeline;
    }

    public String getDate() {
        return date;
    }
}
