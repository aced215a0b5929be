/*
 * Runs the ad SDK's HTTP requests over HttpURLConnection, all through open, which attaches
 * matching stored cookies, writes an optional JSON body, waits for the response code and records
 * any Set-Cookie headers before handing back the connection. getConfigXml and postJsonData turn an
 * HTTP 200 response into a DOM document or a JSONObject and return null for any other code or any
 * thrown error. get returns only the status code and lets exceptions reach its caller. One cookie
 * store is shared by all requests.
 */
package com.seldafen.ads.net;

import com.seldafen.ads.utils.SLog;
import com.seldafen.ads.utils.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Blocking HTTP calls of the ad SDK; call them off the UI thread. The ad servers' cookies are kept in a
 * PersistentCookieStore once Utils.CONTEXT is set, and saved whenever a response sets one.
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";
    /**
     * Used by getConfigXml; postJsonData and get take their timeout from the caller.
     */
    private static final int DEFAULT_TIMEOUT = 30 * 1000;

    /**
     * Read and created only through the synchronized getCookieStore, so at most one store exists.
     */
    private static PersistentCookieStore cookieStore;

    /**
     * The ad SDK's cookie store; null while Utils.CONTEXT is not set.
     */
    static synchronized PersistentCookieStore getCookieStore() {
        // Creation is retried on every call, so cookies start being sent and saved as soon as
        // Utils.CONTEXT is set.
        if (cookieStore == null && Utils.CONTEXT != null) {
            cookieStore = new PersistentCookieStore();
        }
        return cookieStore;
    }

    /**
     * 获取配置：POST 请求数据，返回 XML 文档；失败时返回 null
     */
    public static Document getConfigXml(String url, String jsonBody) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, "POST", DEFAULT_TIMEOUT, jsonBody);
            // Any code but 200, including other 2xx codes, yields null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                SLog.e(TAG, "getConfigXml code:" + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            SLog.e(TAG, "getConfigXml failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 广告请求：POST JSON 数据，返回 JSON 结果；失败时返回 null
     *
     * @param timeoutMs 连接和读取的超时时间（毫秒）
     */
    public static JSONObject postJsonData(String url, String jsonBody, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, "POST", timeoutMs, jsonBody);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                SLog.e(TAG, "postJsonData code:" + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return new JSONObject(Utils.inputStream2String(in));
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            SLog.e(TAG, "postJsonData failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * GET 请求，响应内容忽略；返回响应码
     */
    static int get(String url, int timeoutMs) throws Exception {
        // Connection errors and timeouts are thrown, not logged here; the body is never read.
        HttpURLConnection conn = open(url, "GET", timeoutMs, null);
        try {
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Connects and sends the body (UTF-8 JSON) if there is one; the response headers are read, and
     * their cookies stored, before this returns.
     */
    private static HttpURLConnection open(String url, String method, int timeoutMs, String body) throws Exception {
        URL _url = new URL(url);
        // The URI is the key for cookie lookup and storage; a URL that is not a valid URI throws
        // here.
        URI uri = _url.toURI();
        HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestMethod(method);
        conn.setUseCaches(false);
        // Sends the platform's default agent string; the header is left unset when the property is
        // absent.
        String ua = System.getProperty("http.agent");
        if (ua != null) {
            conn.setRequestProperty("User-Agent", ua);
        }
        PersistentCookieStore store = getCookieStore();
        if (store != null) {
            StringBuilder cookies = new StringBuilder();
            for (HttpCookie cookie : store.get(uri)) {
                String path = cookie.getPath();
                // Path prefix match: a cookie with path "/api" goes with "/api/ad" but not "/img";
                // a cookie with no path always goes. Matches are joined as "a=1; b=2".
                if (path == null || (uri.getPath() != null && uri.getPath().startsWith(path))) {
                    if (cookies.length() > 0) {
                        cookies.append("; ");
                    }
                    cookies.append(cookie.getName()).append('=').append(cookie.getValue());
                }
            }
            if (cookies.length() > 0) {
                conn.setRequestProperty("Cookie", cookies.toString());
            }
        }
        if (body != null) {
            byte[] data = body.getBytes("UTF-8");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The length is the UTF-8 byte count, not the character count, since non-ASCII
            // characters take several bytes each.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
        }
        // Completes the request so the header fields can be read for cookies; callers' later
        // getResponseCode calls return this same code.
        conn.getResponseCode();
        if (store != null) {
            boolean received = false;
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                // The null key is the status line; header names are matched case-insensitively.
                if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
                    continue;
                }
                for (String value : header.getValue()) {
                    try {
                        // One Set-Cookie value may yield several cookies; a malformed value is
                        // logged and skipped while the other values are still stored.
                        for (HttpCookie cookie : HttpCookie.parse(value)) {
                            // the store keys cookies by domain: one without a Domain attribute belongs to the host
                            if (cookie.getDomain() == null) {
                                cookie.setDomain(uri.getHost());
                            }
                            store.add(uri, cookie);
                            received = true;
                        }
                    } catch (IllegalArgumentException e) {
                        SLog.d(TAG, "bad cookie: " + value);
                    }
                }
            }
            // kept in SharedPreferences too, for the next start
            if (received) {
                store.persist();
            }
        }
        return conn;
    }
}
