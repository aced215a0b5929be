/*
 * Contract for ad views: set a listener, targeting JSON and user tag, then call loadAd.
 */
package com.seldafen.ads.view;

import org.json.JSONObject;

public interface BaseAd {

    /**
     * Ad使用时准备展示的时候调用该方法方可展示，否则无法展示对应的Ad
     */
    public void loadAd();

    /**
     * 设置广告相关的listener。用于数据回调
     */
    public void setAdListener(BaseAdListener listener);
    
    public void setTarget(JSONObject target);
    
    public void setUserTag(String userTag);
}
