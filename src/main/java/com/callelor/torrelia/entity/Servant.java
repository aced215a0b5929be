package com.callelor.torrelia.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A staff member a task can be given to; key is the numeric id as text. select is set on the
 * device.
 */
public class Servant {

    private String key;
    private String name;
    private String mobile;
    @SerializedName("region_names")
    private List<String> regionNames;
    private boolean select;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public List<String> getRegionNames() {
        return regionNames;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
