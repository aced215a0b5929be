/*
 * Keeps the ad SDK's runtime settings in a lazily created singleton whose public fields mirror
 * values in a private SharedPreferences file. getInstance builds it and, when Utils.CONTEXT is
 * set, opens that file and loads the fields through updateSp. update starts a background thread
 * that posts request data to configUrl. When an XML document comes back, updateSharedPreferences
 * writes its nodes into preferences, stamps the time and reloads the fields. Other classes, such
 * as PingReporter, read fields like expoUrl, monitorUrl and did directly.
 */
package com.seldafen.ads.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.seldafen.ads.net.HttpUtil;
import com.seldafen.ads.utils.AdSetting;
import com.seldafen.ads.utils.SLog;
import com.seldafen.ads.utils.SystemUtil;
import com.seldafen.ads.utils.Utils;
import com.seldafen.ads.utils.XmlParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class AdConfig {
    private static final String TAG = "AdConfig";
    private static AdConfig mAdConfig = null;

    /**
     * Name of the private preferences file behind every PARAM_ key and the "did" key.
     */
    private static final String AdConfiguration = "ads.common.AdConfiguration";
    // The system property "seldafen.ads.server" (e.g. http://127.0.0.1:18090), when set, takes the place of
    // the scheme and host of every address below (and of the IP lookup in SystemUtil.getNetIp).
    // 请求服务器地址
    private static final String AD_SERVER_TEST = System.getProperty("seldafen.ads.server", "http://pre.s.adserver.example") + "/api";
    private static final String AD_SERVER_PRODUCT = System.getProperty("seldafen.ads.server", "http://s.adserver.example") + "/api";
    // 上报地址
    private static final String DEFAULT_MONITOR_URL = System.getProperty("seldafen.ads.server", "http://d.adserver.example");
    // 配置地址
    private static final String DEFAULT_CONFIG_URL = System.getProperty("seldafen.ads.server", "http://img.adserver.example") + "/conf/config.xml";
    // 监测地址
    private static final String DEFAULT_EXPO_URL = System.getProperty("seldafen.ads.server", "http://t.adserver.example") + "/ping?";
    // 点击监测地址
    private static final String DEFAULT_CLICK_URL = System.getProperty("seldafen.ads.server", "http://c.adserver.example");
    // 默认更新时间，单位：秒
    private static final String DEFAULT_EXPIRED_TIME = "7200";
    // 默认开启广告
    private static final String DEFAULT_OPEN_AD = "true";
    // 广点通比例
    private static final String DEFAULT_GDT_RATIO = "50";
    // 穿山甲比例
    private static final String DEFAULT_CSJ_RATIO = "50";

    /**
     * Preference keys; updateSharedPreferences writes each one from an XML node and updateSp reads
     * it back.
     */
    private static final String PARAM_OPEN_AD = "openAd";
    private static final String PARAM_UPDATE_TIME = "updateTime";
    private static final String PARAM_EXPIRED_TIME = "expiredTime";
    private static final String PARAM_CONFIG_URL = "configUrl";
    private static final String PARAM_MONITOR_URL = "monitorUrl";
    private static final String PARAM_EXPO_URL = "expoUrl";
    private static final String PARAM_CLICK_URL = "clickUrl";
    private static final String PARAM_GDT_RATIO = "gdtRatio";
    private static final String PARAM_BAIDU_RATIO = "baiduRatio";

    /**
     * Loaded by updateSp, which treats any stored value other than "true" (in any case) as false.
     */
    public boolean isOpenAd = true;
    public String monitorUrl;
    public String configUrl;
    public String expoUrl;
    public String clickUrl;
    /**
     * Epoch milliseconds of the last updateSharedPreferences. It stays 0 until then, so the first
     * update always fetches.
     */
    public long lastUpdateTime;
    /**
     * Seconds between fetches. It changes only when the stored string passes Utils.isNumeric,
     * otherwise it keeps its last value, which starts at 0.
     */
    public long expiredTime;
    public int gdtRatio = 50;
    public int backUpPid;
    public int zyRatio = 50;
    /**
     * Loaded from the "did" key and replaced through setDid. It is empty until then, and
     * PingReporter sends it as is.
     */
    public String did = "";

    private SharedPreferences mPreferences;

    private AdConfig() {
    }

    /**
     * Creation and init both run inside the class lock, so init runs once. If Utils.CONTEXT was
     * null then, mPreferences stays null and init is not retried.
     */
    public static synchronized AdConfig getInstance() {
        if (mAdConfig == null) {
            mAdConfig = new AdConfig();
            mAdConfig.init();
        }
        return mAdConfig;
    }

    /**
     * 获取xml参数值
     */
    private String getNodeTextValue(Document dom, String path) {
        // Wraps XmlParser so that each value read from the config document is logged.
        String value = XmlParser.getNodeTextValue(dom, path);
        SLog.d(TAG, "getNodeTextValue: " + value);
        return value;
    }

    private void init() {
        Context context = Utils.CONTEXT;
        if (context == null) {
            return;
        }
        // Only reached with a context. setSp and updateSharedPreferences both depend on this
        // field.
        mPreferences = context.getSharedPreferences(AdConfiguration, Context.MODE_PRIVATE);
        updateSp();
    }

    /**
     * 判定是否为测试环境
     */
    public static boolean isTest() {
        Context context = Utils.CONTEXT;
        if (context == null) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences("djt.setting", Context.MODE_PRIVATE);
        String environment = sp.getString("environment", "product");
        // Only the exact string "test" counts. A missing key falls back to "product", and a
        // missing context returns false.
        return "test".equals(environment);
    }

    /**
     * 设置SharedPreferences中的值
     */
    private void setSp(String key, String value) {
        // commit writes synchronously, so the value is on disk before the method returns.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private void updateSp() {
        SLog.d("updateSp");
        // Example: "TRUE" gives true, while "1" or "false" gives false.
        isOpenAd = "true".equalsIgnoreCase(mPreferences.getString(PARAM_OPEN_AD, DEFAULT_OPEN_AD));
        monitorUrl = mPreferences.getString(PARAM_MONITOR_URL, DEFAULT_MONITOR_URL);
        configUrl = mPreferences.getString(PARAM_CONFIG_URL, DEFAULT_CONFIG_URL);
        expoUrl = mPreferences.getString(PARAM_EXPO_URL, DEFAULT_EXPO_URL);
        clickUrl = mPreferences.getString(PARAM_CLICK_URL, DEFAULT_CLICK_URL);
        lastUpdateTime = mPreferences.getLong(PARAM_UPDATE_TIME, 0);
        String expiredTimeStr = mPreferences.getString(PARAM_EXPIRED_TIME, DEFAULT_EXPIRED_TIME);
        // A stored "3600" sets expiredTime to 3600. A non-numeric string keeps the previous value.
        if (Utils.isNumeric(expiredTimeStr)) {
            expiredTime = Integer.parseInt(expiredTimeStr);
        }
        String gdtRatioStr = mPreferences.getString(PARAM_GDT_RATIO, DEFAULT_GDT_RATIO);
        if (Utils.isNumeric(gdtRatioStr)) {
            // 比例已读取，但未应用
        }
        String csjRatioStr = mPreferences.getString(PARAM_BAIDU_RATIO, DEFAULT_CSJ_RATIO);
        if (Utils.isNumeric(csjRatioStr)) {
            // 比例已读取，但未应用
        }
        // 设备id
        did = mPreferences.getString("did", "");
    }

    /**
     * Evaluated on every call, so a change to the environment setting applies to the next request
     * without a restart.
     */
    public String getServer() {
        if (isTest()) {
            return AD_SERVER_TEST;
        } else {
            return AD_SERVER_PRODUCT;
        }
    }

    public void setDid(final String did) {
        // Null, empty or unchanged ids are ignored, which avoids a needless preferences write.
        if (!TextUtils.isEmpty(did) && !did.equals(this.did)) {
            this.did = did;
            setSp("did", did);
        }
    }

    /**
     * Respects the expiry window; use update(true) to fetch regardless.
     */
    public void update() {
        update(false);
    }

    public void update(boolean force) {
        // expiredTime is a long, so the multiplication cannot overflow int. Example: 1,000,000 ms
        // since the last update against 7200 s gives 1,000,000 < 7,200,000, so it returns. With
        // lastUpdateTime 0 the elapsed time is the whole epoch offset, so it fetches.
        if (System.currentTimeMillis() - lastUpdateTime < expiredTime * 1000 && !force) {
            // 还没有过期
            return;
        }
        // lastUpdateTime changes only after a response, so two calls in quick succession each
        // start their own fetch thread.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Request fields keyed by AdParam names and sent as one JSON string.
                Map<String, String> map = new HashMap<String, String>();
                map.put(AdParam.DATA_STR, Utils.getUserData());
                map.put(AdParam.OPENUDID, SystemUtil.getOpenUdid());
                map.put(AdParam.APPVERSION, "20201013");
                map.put(AdParam.PF, "1");
                map.put(AdParam.APPID, AdSetting.APPID);
                map.put(AdParam.GET_TYPE, "sdkconfig");
                // Any exception is swallowed, leaving stored settings and lastUpdateTime
                // unchanged, so the next update tries again.
                try {
                    JSONObject jsonObject = new JSONObject(map);
                    // Uses the current configUrl, which an earlier response may have replaced, so
                    // the server can redirect later fetches.
                    Document dom = HttpUtil.getConfigXml(configUrl, jsonObject.toString());
                    // Without a document nothing is written, and the fields keep their values.
                    if (dom == null) {
                        return;
                    }
                    updateSharedPreferences(dom);
                } catch (Throwable e) {

                }
            }
        };

        // A failure to start the thread is swallowed too, and update returns normally.
        try {
            new Thread(run).start();
        } catch (Throwable e) {

        }
    }

    /**
     * Public, so a document obtained elsewhere can be applied the same way as a fetched one.
     */
    public void updateSharedPreferences(Document dom) {
        SharedPreferences.Editor editor = mPreferences.edit();
        try {
            editor.putString(PARAM_OPEN_AD, getNodeTextValue(dom, "/root/config/ad"));
            editor.putString(PARAM_EXPIRED_TIME, getNodeTextValue(dom, "/root/config/expiredTime"));
            editor.putString(PARAM_CONFIG_URL, getNodeTextValue(dom, "/root/server/configUrl"));
            editor.putString(PARAM_MONITOR_URL, getNodeTextValue(dom, "/root/server/monitorUrl"));
            editor.putString(PARAM_EXPO_URL, getNodeTextValue(dom, "/root/server/expoUrl"));
            editor.putString(PARAM_CLICK_URL, getNodeTextValue(dom, "/root/server/clickUrl"));
            editor.putString(PARAM_GDT_RATIO, getNodeTextValue(dom, "/root/config/gdtRatio"));
            editor.putString(PARAM_BAIDU_RATIO, getNodeTextValue(dom, "/root/config/baiduRatio"));
            // Stamping the time here restarts the expiry window for update.
            editor.putLong(PARAM_UPDATE_TIME, System.currentTimeMillis());
        } catch (Exception e) {

        }
        // The commit has to come before updateSp, otherwise updateSp would reload the previous
        // values.
        editor.commit();
        updateSp();
    }
}
