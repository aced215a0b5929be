/*
 * Serializable holder for one parsed ad, filled by AdHandler's single-ad and list parsers. Any
 * field a parser does not set keeps its Java default.
 */
package com.seldafen.ads.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 广告数据
 */
public class AdData implements Serializable {
    /**
     * Marked transient, so Java serialization skips it and a deserialized copy has flow null.
     */
    public transient JSONObject flow;
    public int orderId;
    public String landingPageUrl;
    public String ext;
    public String dspName;

    //是否可以下载
    public int isDownload;
    public int DJL;
    public int DJSC;
    public int XYG;
    public String ERM;

    public String cover;
    public String title;
    public String adTitle;
    public String resourceUrl;
    public String subTitle;

    public int duration;
    public int adType;
    public int subType;
    public boolean close;
    public String owner;
    public boolean disableAdFlag;
    /**
     * Stays null unless the server reply carries a monitor array.
     */
    public ArrayList<AdMonitor> monitorList;
    public ArrayList<String> clickList;
    public AdVideo video;
    public AdImage image;
    public AdText text;
    public ArrayList<String> resList;
}
