/*
 * Builds an ad request JSON from the app id, slot id, device details, did, optional user tag and
 * targeting. It posts this on a new thread to the server URL from AdConfig and turns the reply
 * into one AdData or a list of them. The did returned by the server is handed to AdConfig before
 * parsing. Results reach the AdCallback from that worker thread: onResponse for a non-null result,
 * onFail("NO AD.") for a null one, and onFail with the exception message for any Throwable. onFail
 * runs on the caller's thread only when the thread cannot be started.
 */
package com.seldafen.ads.data;

import android.text.TextUtils;

import com.seldafen.ads.common.AdConfig;
import com.seldafen.ads.net.AdCallback;
import com.seldafen.ads.net.HttpUtil;
import com.seldafen.ads.utils.AdSetting;
import com.seldafen.ads.utils.Constants;
import com.seldafen.ads.utils.SLog;
import com.seldafen.ads.utils.SystemUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告请求
 */
public class AdHandler {

    /**
     * Selector values for requestAdInternal; any requestAdType other than LIST_AD_TYPE takes the
     * single-ad path. These fields are not final, so the comparison uses whatever values they hold
     * at run time.
     */
    public static int SINGLE_AD_TYPE = 1; // 单广告位类型
    public static int LIST_AD_TYPE = 2;   // 多广告位类型

    /**
     * 单广告请求
     */
    public static void requestAd(String appId, String adId, String userTag, JSONObject target, String oaid ,int adRequestTimeOut,AdCallback callback) {
        // Always takes the single-ad path, so a successful callback receives an AdData rather than
        // a list.
        requestAdInternal(appId, adId, userTag, target, oaid,adRequestTimeOut, callback, SINGLE_AD_TYPE);
    }


    /**
     * 广告请求内部处理流程
     *
     * @param appId    应用ID
     * @param adId     广告位ID
     * @param userTag  用户标签
     * @param target   定向信息
     * @param callback 回调
     */
    public static void requestAdInternal(final String appId, final String adId, final String userTag,
                                          final JSONObject target, final String oaid,int adRequestTimeOut, final AdCallback callback, final int requestAdType) {

        // Every step below runs on the new thread, and nothing is returned to the caller; results
        // arrive only through callback.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Root request body; its top-level keys are imp, app, device and did, plus
                    // usertag and target when they are present.
                    final JSONObject root = new JSONObject();

                    //"imp": [ ]
                    JSONArray imp = new JSONArray();
                    // A single impression entry naming the requested slot; both parsers later look
                    // up the reply under this same adId key.
                    JSONObject impElem = new JSONObject();
                    impElem.put("locationid", adId);
                    impElem.put("type", 1);
                    impElem.put("w", 0);
                    impElem.put("h", 0);
                    imp.put(impElem);
                    root.put("imp", imp);

                    //"app":
                    JSONObject app = new JSONObject();
                    app.put("id", appId);
                    app.put("name", SystemUtil.getPackageName());
                    // The SDK version string is fixed in code and sent with every request.
                    app.put("sdkversion", "20201013");
                    root.put("app", app);


                    //"device":
                    JSONObject device = new JSONObject();
                    device.put("idfa", "");
                    device.put("idfa_enc", 0);
                    device.put("mac", SystemUtil.getMac());
                    device.put("mac_enc", 0);
                    device.put("imei", SystemUtil.getImei());
                    device.put("imei_enc", 0);
                    device.put("carrier", SystemUtil.getSimOperator());
                    device.put("make", SystemUtil.getBrand());
                    device.put("model", SystemUtil.getHwModel());
                    device.put("os", "android");
                    device.put("osv", SystemUtil.getOsVersion());
                    device.put("connectiontype", SystemUtil.getConnectionType());
                    device.put("devicetype", 1);
                    // On Android, putting a null value into a JSONObject removes the key, so geo
                    // never appears in the body; the same holds for oaid or ua when they are null.
                    device.put("geo", null);
                    device.put("openudid", SystemUtil.getOpenUdid());
                    device.put("androidid", SystemUtil.getAndroidId());
                    device.put("androidid_enc", 0);
                    device.put("ip", SystemUtil.getNetIp());
                    device.put("oaid", oaid);
                    device.put("ua", System.getProperty("http.agent"));
                    root.put("device", device);

                    //did
                    root.put("did", AdConfig.getInstance().did);

                    SLog.d("AaHandler: ua：  ",System.getProperty("http.agent"));

                    // usertag (the ad's own, else the SDK-wide AdSetting.userTag) and target are sent
                    // only when there is one.
                    String tag = TextUtils.isEmpty(userTag) ? AdSetting.userTag : userTag;
                    if (!TextUtils.isEmpty(tag)) {
                        root.put("usertag", tag);
                    }

                    if (target != null) {
                        root.put("target", target);
                    }

                    // Blocking POST on this worker thread; adRequestTimeOut is passed to HttpUtil
                    // unchanged.
                    String serverUrl = AdConfig.getInstance().getServer();
                    SLog.i("adHandlerRequest",root.toString());
                    JSONObject serverResponse = HttpUtil.postJsonData(serverUrl,root.toString(),adRequestTimeOut);

                    // optString gives an empty string when the reply has no did, and that value is
                    // still passed to setDid.
                    String did =serverResponse.optString("did");

                    // Stored before parsing, so it is kept even when the reply holds no ad for
                    // this slot.
                    AdConfig.getInstance().setDid(did);

                    SLog.d("ad server:" + serverResponse.toString());
                    Object result;

                    // Chooses the parser; both read the block keyed by adId in the server reply.
                    if (requestAdType == LIST_AD_TYPE) {

                        result = parseAdList(serverResponse, adId);
                    } else {

                        result = parseSingleAd(serverResponse, adId);
                    }


                    // On the single path, parseSingleAd returns an empty AdData rather than null
                    // when the slot key is missing, so that case reaches onResponse. onFail("NO
                    // AD.") comes from a null result, for example parseAdList on a missing slot or
                    // any parse exception.
                    if (result != null) {
                        if (callback != null) {

                            callback.onResponse(result);
                        }
                    } else {
                        if (callback != null) {

                            callback.onFail("NO AD.");
                        }
                    }
                } catch (Throwable e) {
                    // Any Throwable in the run method ends here, including one thrown by
                    // onResponse itself, so a throwing onResponse is followed by an onFail call.
                    e.printStackTrace();
                    if (callback != null) {

                        callback.onFail(e.getLocalizedMessage());
                    }
                }
            }
        };

        // Starting the thread can fail, for example with OutOfMemoryError; onFail then runs
        // synchronously on the caller's thread.
        try {
            Thread thd = new Thread(runnable);
            thd.start();
        } catch (Throwable e) {
            if (callback != null) {

                callback.onFail(e.getLocalizedMessage());
            }
        }
    }

    /**
     *
     * 解析Json请求数据为单广告数据对象
     */
    public static AdData parseSingleAd(JSONObject jsonResponse, String adId) {

        // Created before the try so that the early return below hands back an all-default AdData;
        // only an exception turns the result into null.
        AdData ad = new AdData();

        try {
            //判断当前广告是否为空
            if (jsonResponse.isNull(adId)) {
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // case yields an empty ad with orderId 0 and every list null.
                return ad;
            }


            // getJSONObject throws if the value is not an object, which makes the method return
            // null.
            JSONObject adObject = jsonResponse.getJSONObject(adId);
            if (!adObject.isNull("flow")) {
                ad.flow = adObject.getJSONObject("flow");
            }

            // landingPageUrl, ext and dspName are read only when orderid is present; getInt throws
            // on a non-numeric orderid.
            if (!adObject.isNull("orderid")) {
                ad.orderId = adObject.getInt("orderid");
                ad.landingPageUrl = adObject.optString("landingpage_url");
                ad.ext = adObject.optString("ext");
                ad.dspName = adObject.optString("dsp_name");
            }


            if (!adObject.isNull("ad_info")) {

                //获取广告信息对象
                JSONObject adInfo = adObject.getJSONObject("ad_info");

                //获取广告类型
                String adType = adInfo.optString("type");

                //设置是否可下载
                ad.isDownload = adInfo.optInt("is_download");

                //对下载信息进行处理
                if (!adInfo.isNull("DJL")) {
                    // DJL, DJSC and XYG use getInt, so a present but non-numeric value fails the
                    // whole parse and returns null.
                    ad.DJL = adInfo.getInt("DJL");
                }
                if (!adInfo.isNull("DJSC")) {
                    ad.DJSC = adInfo.getInt("DJSC");
                }
                if (!adInfo.isNull("XYG")) {
                    ad.XYG = adInfo.getInt("XYG");
                }
                if (!adInfo.isNull("ERM")) {
                    ad.ERM = adInfo.getString("ERM");
                }

                // resList is created whenever ad_info exists, but only the 3pic subtype fills it.
                if (ad.resList == null) {
                    ad.resList = new ArrayList<String>();
                }

                //处理信息流显示样式
                if (adType.equals("stream")) {
                    // Type strings map to adType 3 for stream, 2 for banner and 1 for splash. An
                    // absent or unknown type leaves adType 0, because optString yields an empty
                    // string that matches no branch.
                    ad.adType = 3;
                    String subType = adInfo.optString("sub_type");

                    if (subType.equals("native_lp")) {
                        ad.subType = Constants.STREAM_NATIVE_LP;
                    } else if (subType.equals("native_lt")) {
                        ad.subType = Constants.STREAM_NATIVE_LT;
                        //大图
                    } else if (subType.equals("bigpic")) {
                        ad.subType = Constants.STREAM_BIGPIC;
                        //3图
                    } else if (subType.equals("3pic")) {
                        ad.subType = Constants.STREAM_THREEPIC;
                        // Example: sub_type "3pic" with only image_1 and image_2 present gives a
                        // three-entry resList whose last entry is empty, because optString returns
                        // an empty string for the missing image_3.
                        ad.resList.add(adInfo.optString("image_1"));
                        ad.resList.add(adInfo.optString("image_2"));
                        ad.resList.add(adInfo.optString("image_3"));
                        //文本
                    } else if (subType.equals("text")) {
                        ad.subType = Constants.STREAM_TEXT;
                    } else if (subType.equals("video")) {
                        ad.subType = Constants.STREAM_VIDEO;
                        // For the video subtype the cover comes from image_2, while resourceUrl
                        // below still takes image_1.
                        ad.cover = adInfo.optString("image_2");
                    }
                    //banner
                } else if (adType.equals("banner")) {
                    ad.adType = 2;
                    //splash
                } else if (adType.equals("splash")) {
                    ad.adType = 1;
                }

                //对资源文件进行处理设置
                ad.resourceUrl = adInfo.optString("image_1");
                // These fields are read for every type, including unknown ones.
                ad.title = adInfo.optString("title");
                ad.adTitle = adInfo.optString("ad_title");
                ad.subTitle = adInfo.optString("sub_title");
                ad.duration = adInfo.optInt("duration");
                String owner = adInfo.optString("ad_owner");
                // On Android, optString turns an explicit JSON null into the text "null", which is
                // mapped to an empty owner here.
                if ("null".equals(owner)) {
                    ad.owner = "";
                } else {
                    ad.owner = owner;
                }
                // Only the exact string "Y" sets close; "y", "N" or a missing key leave it false.
                ad.close = adInfo.optString("close").equals("Y") ? true : false;
                // Any value other than 1, including a missing key, leaves disableAdFlag false.
                if (adInfo.optInt("disable_adflag") == 1) {  //表示广告无ad标识
                    ad.disableAdFlag = true;
                }
            }

            if (!adObject.isNull("monitor")) {
                JSONArray monitorArray = adObject.getJSONArray("monitor");

                // monitorList stays null when the reply has no monitor array, and is an empty list
                // when the array has no usable entries.
                ad.monitorList = new ArrayList<>();

                for (int i = 0; i < monitorArray.length(); i++) {

                    JSONObject monitorObject = monitorArray.getJSONObject(i);
                    String urlStr = monitorObject.optString("monitor_url");

                    AdMonitor ag = new AdMonitor();
                    // Entries without monitor_url are skipped. For kept entries report_time is
                    // read with getInt, so a missing or non-numeric report_time fails the whole
                    // parse and returns null.
                    if (!TextUtils.isEmpty(urlStr)) {

                        ag.monitorUrl = urlStr;
                        ag.reportTime = monitorObject.getInt("report_time");
                        ad.monitorList.add(ag);
                    }
                }
            }

            if (!adObject.isNull("click_url")) {
                JSONArray clickArray = adObject.getJSONArray("click_url");
                // As with the monitor list, clickList is null when click_url is absent, and empty
                // strings are dropped.
                ad.clickList = new ArrayList<>();

                for (int i = 0; i < clickArray.length(); i++) {
                    // optString(i) converts non-string elements to text instead of throwing.
                    String str = clickArray.optString(i);
                    if (!TextUtils.isEmpty(str)) {
                        ad.clickList.add(str);
                    }
                }
            }

        } catch (Throwable e) {
            // Any failure discards the partly filled ad, including fields parsed before the error.
            ad = null;
            e.printStackTrace();
        }

        return ad;
    }

    /**
     *
     * 解析Json请求数据为多广告数据对象
     */
    public static ArrayList<AdData> parseAdList(JSONObject jsonResponse, String adId) {
        // Stays null unless parsing finishes, so an exception at any entry drops the whole list.
        ArrayList<AdData> ret = null;

        try {
            //判断是否当前广告数据为空
            if (jsonResponse.isNull(adId)) {
                // Unlike parseSingleAd, a missing slot gives null, which requestAdInternal reports
                // as onFail("NO AD.").
                return null;
            }

            ArrayList<AdData> adList = new ArrayList<>();

            //获取广数据对象
            JSONObject idObject = jsonResponse.getJSONObject(adId);

            // If adList is absent the method still returns an empty list, not null.
            AdData ad = null;
            if (!idObject.isNull("adList")) {
                JSONArray adArray = idObject.getJSONArray("adList");

                for (int i = 0; i < adArray.length(); i++) {
                    ad = new AdData();

                    JSONObject adObject = adArray.getJSONObject(i);

                    //广告订单id
                    if (!adObject.isNull("orderid")) {
                        // Only orderId is copied from each entry; landing page, title and type
                        // fields are not set on list items.
                        ad.orderId = adObject.getInt("orderid");
                    }

                    //获取广告详细信息
                    if (!adObject.isNull("ad_info")) {
                        JSONObject adInfo = adObject.getJSONObject("ad_info");
                        String adType = adInfo.optString("type");
                        String subType = adInfo.optString("sub_type");
                        // video, image and text are non-null only when the entry has the matching
                        // key; their holder classes carry no fields.
                        if (!adInfo.isNull("video")) {

                            ad.video = new AdVideo();

                            JSONObject video = adInfo.getJSONObject("video");
                            //读取视频的高、宽、下载的url、md5、视频持续时间
                            int height = video.optInt("height");
                            int width = video.optInt("width");
                            String url = video.optString("url");
                            String md5 = video.optString("md5");
                            int duration = video.optInt("duration");
                        }

                        if (!adInfo.isNull("image")) {

                            ad.image = new AdImage();

                            JSONObject image = adInfo.getJSONObject("image");
                            int height = image.optInt("height");
                            int width = image.optInt("width");
                            String url = image.optString("url");
                        }

                        if (!adInfo.isNull("text")) {
                            ad.text = new AdText();

                            JSONObject text = adInfo.getJSONObject("text");
                            int height = text.optInt("height");
                            int width = text.optInt("width");
                            String desc = text.optString("desc");
                        }
                    }

                    //获取广告监测url
                    if (!adObject.isNull("monitor")) {
                        // Unlike the single-ad parser, entries are kept even with an empty
                        // monitor_url, and report_time defaults to 0 when it is missing.
                        JSONArray monitorArray = adObject.getJSONArray("monitor");
                        ad.monitorList = new ArrayList<>();

                        for (int j = 0; j < monitorArray.length(); j++) {

                            JSONObject monitorObject = monitorArray.getJSONObject(j);
                            AdMonitor ag = new AdMonitor();
                            ag.monitorUrl = monitorObject.optString("monitor_url");

                            if (!monitorObject.isNull("report_time")) {
                                ag.reportTime = monitorObject.getInt("report_time");
                            }

                            ad.monitorList.add(ag);
                        }
                    }


                    //广告添加在列表中
                    adList.add(ad);
                }
            }

            // click_url sits beside adList rather than inside each entry, so one set of click URLs
            // applies to every ad in the list; with no entries, nothing receives it.
            if (!idObject.isNull("click_url")) {
                JSONArray clickArray = idObject.getJSONArray("click_url");
                ArrayList<String> clickList = new ArrayList<>();

                for (int i = 0; i < clickArray.length(); i++) {
                    String str = clickArray.optString(i);
                    if (!TextUtils.isEmpty(str)) {
                        clickList.add(str);
                    }
                }
                for (AdData item : adList) {
                    // Each ad gets its own copy, so changing one item's clickList leaves the
                    // others untouched. Example: two ads and click_url ["a", ""] give each ad a
                    // separate list ["a"].
                    item.clickList = new ArrayList<>(clickList);
                }
            }

            ret = adList;

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ret;
    }

}
