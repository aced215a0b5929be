/*
 * Builds tracking requests and queues them on RequestManager as ReportEvents, where the event name
 * is the target URL and the params map is optional. Exposure and click pings share sendPing and
 * differ only in the "t" value, "sv" or "sc". They go to AdConfig's expoUrl. Error pings use "mo"
 * and go to monitorUrl. pingUrl queues bare URLs that come from AdData's monitor and click lists.
 */
package com.seldafen.ads.ping;

import com.seldafen.ads.common.AdConfig;
import com.seldafen.ads.common.AdParam;
import com.seldafen.ads.data.AdData;
import com.seldafen.ads.data.AdMonitor;
import com.seldafen.ads.net.ReportEvent;
import com.seldafen.ads.net.RequestManager;
import com.seldafen.ads.utils.AdSetting;
import com.seldafen.ads.utils.Constants;
import com.seldafen.ads.utils.SLog;

import java.util.HashMap;

public class PingReporter {

    public static void exposePing(int siteId, int posId, int orderId, String traceId, String reqId) {
        SLog.e("AdPing", "doExposurePing");
        pingType(siteId, posId, orderId, traceId, reqId, "sv");
    }

    private static void pingType(int siteId, int posId, int orderId, String traceId, String reqId, String type) {
        sendPing(siteId, posId, orderId, traceId, reqId, type, 0);
    }

    private static void sendPing(int siteId, int posId, int orderId, String traceId, String reqId, String type, int postFix) {
        SLog.e("AdPing", "doPing type:" + type);
        ReportEvent reportEvent = new ReportEvent();
        HashMap<String, String> reqParam = new HashMap<>();
        reqParam.put("t", type);
        reqParam.put("reqid", reqId);
        // Seconds, truncated: 12,345 ms becomes "12".
        reqParam.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        reqParam.put("appid", AdSetting.APPID);
        reqParam.put("sid", String.valueOf(siteId));
        reqParam.put("pid", String.valueOf(posId));
        reqParam.put("oid", String.valueOf(orderId));
        reqParam.put("locid", traceId);
        reqParam.put(AdParam.PF, String.valueOf(Constants.PF));
        reqParam.put("did", AdConfig.getInstance().did);
        // Read when each ping is sent, so a config refresh redirects later pings.
        String url = AdConfig.getInstance().expoUrl;
        reportEvent.setName(url);
        reportEvent.setParams(reqParam);
        RequestManager.getInstance().addRequest(reportEvent);
    }

    public static void exposePingDefault(int siteId, int posId, String traceId, String reqId) {
        // Passes order id 90 in place of one taken from AdData.
        exposePing(siteId, posId, 90, traceId, reqId);
    }

    /**
     * With null data nothing is sent. Otherwise one ping goes to the SDK's own server, then one
     * request per monitor URL in list order.
     */
    public static void exposeAllPings(int siteId, int posId, String traceId, String reqId, AdData data) {
        if (data != null) {
            exposePing(siteId, posId, data.orderId, traceId, reqId);
        }
        if (data != null && data.monitorList != null) {
            for (AdMonitor monitor : data.monitorList) {
                pingUrl(monitor.monitorUrl);
            }
        }
    }

    public static void exposeFirstPing(AdData data) {
        if (data != null && data.monitorList != null && data.monitorList.size() > 0) {
            // Only the first monitor URL is used. "&event=1" is appended with "&", so it joins an
            // existing query string.
            pingUrl(data.monitorList.get(0).monitorUrl + "&event=1");
        }
    }

    public static void pingUrl(String url) {
        ReportEvent reportEvent = new ReportEvent();
        reportEvent.setName(url);
        RequestManager.getInstance().addRequest(reportEvent);
    }

    public static void clickPing(int siteId, int posId, int orderId, String traceId, String reqId) {
        SLog.e("AdPing", "doClickPing");
        pingType(siteId, posId, orderId, traceId, reqId, "sc");
    }

    /**
     * Same order as exposeAllPings, but with the click ping and then each plain string in
     * clickList.
     */
    public static void clickAllPings(int siteId, int posId, String traceId, String reqId, AdData data) {
        if (data != null) {
            clickPing(siteId, posId, data.orderId, traceId, reqId);
        }
        if (data != null && data.clickList != null) {
            for (String url : data.clickList) {
                pingUrl(url);
            }
        }
    }

    /**
     * Unlike sendPing, it sends no "oid", adds "error" and targets monitorUrl.
     */
    public static void errorPing(int errCode, int siteId, int posId, String traceId, String reqId) {
        SLog.e("AdPing", "doPing error:" + errCode);
        ReportEvent reportEvent = new ReportEvent();
        HashMap<String, String> reqParam = new HashMap<>();
        reqParam.put("error", String.valueOf(errCode));
        reqParam.put("t", "mo");
        reqParam.put("reqid", reqId);
        reqParam.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        reqParam.put("appid", AdSetting.APPID);
        reqParam.put("sid", String.valueOf(siteId));
        reqParam.put("pid", String.valueOf(posId));
        reqParam.put("locid", traceId);
        reqParam.put(AdParam.PF, String.valueOf(Constants.PF));
        reqParam.put("did", AdConfig.getInstance().did);
        String url = AdConfig.getInstance().monitorUrl;
        reportEvent.setName(url);
        reportEvent.setParams(reqParam);
        RequestManager.getInstance().addRequest(reportEvent);
    }
}
