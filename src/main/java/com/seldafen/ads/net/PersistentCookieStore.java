/*
 * Keeps HTTP cookies in memory, grouped by domain and then by name, and mirrors them to a private
 * SharedPreferences file as hex strings of Java-serialized SerializableCookie objects. The
 * constructor loads the file once. add and addCookie change only memory, and persist rewrites the
 * whole file. get and remove pick stored domains with domainMatches against the URI host. get and
 * persist both prune cookies whose absolute expiry has passed; that expiry is fixed from max-age
 * when the cookie is added.
 */
package com.seldafen.ads.net;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.seldafen.ads.utils.SLog;
import com.seldafen.ads.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PersistentCookieStore implements CookieStore {
    // sharePrefrences 中存储 cookie 使用的名称
    final private SharedPreferences prefs =
            Utils.CONTEXT.getSharedPreferences("djt.ads.CookiePrefsFile",
                    android.content.Context.MODE_PRIVATE);
    /**
     * The outer key is the cookie's own domain and the inner key its name, so a second cookie with
     * the same domain and name replaces the first.
     */
    final private ConcurrentHashMap<String, ConcurrentHashMap<String, SerializableCookie>> cookieMap =
            new ConcurrentHashMap<>();

    public PersistentCookieStore() {
        // 从 sharedPreferences 中初始化 cookieMap
        Map<String, ?> cookies = prefs.getAll();
        if (cookies != null) {
            for (Map.Entry<String, ?> entry : cookies.entrySet()) {
                Object value = entry.getValue();
                if (value == null || !(value instanceof String)) {
                    continue;
                }
                SerializableCookie serialCookie = decodeCookie((String)value);
                if (serialCookie == null) {
                    continue;
                }
                HttpCookie cookie = serialCookie.getCookie();
                Date expiresDate = serialCookie.getExpiry();
                int result = expiresDate.compareTo(new Date());
                if (result <= 0) {
                    continue;
                }
                if (cookie != null) {
                    String domain = cookie.getDomain();
                    if (domain == null) {
                        continue;
                    }
                    ConcurrentHashMap<String, SerializableCookie> attributes = cookieMap.get(domain);
                    if (attributes == null) {
                        attributes = new ConcurrentHashMap<>();
                        cookieMap.put(domain, attributes);
                    }
                    attributes.put(cookie.getName(), new SerializableCookie(cookie, expiresDate));
                }
            }
        }
    }

    /**
     * Any exception gives null, which persist then passes to putString; SharedPreferences treats a
     * null value as removing that key.
     */
    protected String encodeCookie(final SerializableCookie cookie) {
        if (cookie == null) {
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(os);
            outputStream.writeObject(cookie);
        } catch (Exception e) {
            return null;
        }
        return bytesToHex(os.toByteArray());
    }

    protected String bytesToHex(final byte[] bytes) {
        // Each byte becomes two hex digits: b = -1 masks to 255 and gives "ff", and b = 10 gives
        // "a", padded to "0a". The result is upper-cased, so {10, -1} becomes "0AFF".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int v = b & 0xFF;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase();
    }

    public void clear() {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
        cookieMap.clear();
    }

    public void addCookie(HttpCookie cookie) {
        String domain = cookie.getDomain();
        // Calling putIfAbsent and then get again gives two threads adding to a new domain the same
        // inner map, so neither loses its cookie.
        ConcurrentHashMap<String, SerializableCookie> attributes = cookieMap.get(domain);
        if (attributes == null) {
            cookieMap.putIfAbsent(domain, new ConcurrentHashMap<String, SerializableCookie>());
            attributes = cookieMap.get(domain);
        }
        // HttpCookie.hasExpired is true for max-age 0, so such a cookie deletes any stored cookie
        // of that name instead of being kept.
        if (!cookie.hasExpired()) {
            Date expiresDate;
            // 无 max-age 时存储到 2038 年
            if (cookie.getMaxAge() == -1) {
                expiresDate = new Date(2147483647000L);
            }
            // 在 当前时间 + 持续时间之后存储
            else { expiresDate = new Date(System.currentTimeMillis() + cookie.getMaxAge() * 1000L); }
            // With max-age 3600 the expiry is now + 3,600,000 ms. The inner map is keyed by name
            // only, so this replaces any cookie of that name under this domain.
            attributes.put(cookie.getName(), new SerializableCookie(cookie, expiresDate));
        } else {
            attributes.remove(cookie.getName());
        }
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        if (uri == null || cookie == null) {
            return;
        }
        String apiHost = uri.getHost();
        if (TextUtils.isEmpty(apiHost)) {
            return;
        }
        // Domain match, so host "api.example.com" accepts domain "example.com" but "badexample.com"
        // does not. An empty domain passes, and is then replaced by the host.
        String cookieDomain = cookie.getDomain();
        if (!(cookieDomain.isEmpty() || domainMatches(apiHost, cookieDomain))) {
            return;
        }

        // Setting the host as the domain before addCookie lets a cookie sent without a domain be
        // filed under that host and matched for it later.
        if (TextUtils.isEmpty(cookieDomain)) {
            cookie.setDomain(apiHost);
        }

        // Only the in-memory map changes; persist must run for the cookie to outlast this object.
        addCookie(cookie);
    }

    /**
     * SharedPreferences applies an editor's clear before its puts at commit, whatever the call
     * order. The file therefore ends up holding exactly the unexpired cookies, keyed by domain
     * followed by name ("example.com" + "sid" gives "example.comsid").
     */
    public void persist() {
        SharedPreferences.Editor prefsWriter = prefs.edit();
        for (String domain : cookieMap.keySet()) {
            for (Map.Entry<String, SerializableCookie> entry : cookieMap.get(domain).entrySet()) {
                if (entry == null) {
                    continue;
                }
                String name = entry.getKey();
                SerializableCookie cookieEntry = entry.getValue();
                if (cookieEntry == null) {
                    continue;
                }
                HttpCookie cookie = cookieEntry.getCookie();
                if (cookie == null) {
                    continue;
                }
                Date expiresDate = cookieEntry.getExpiry();
                if (expiresDate.compareTo(new Date()) <= 0) {
                    // cookie 已过期，删除对应部分 cookie
                    cookieMap.get(domain).remove(name);
                    continue;
                }
                prefsWriter.putString(domain + name, encodeCookie(new SerializableCookie(cookie, expiresDate)));
            }
        }
        prefsWriter.clear();
        prefsWriter.commit();
    }

    /**
     * This reverses bytesToHex, reading two characters per byte in either letter case, so "0AFF"
     * gives {10, -1}. An odd-length string makes charAt read past the end and throw, and
     * decodeCookie catches that.
     */
    protected byte[] hexToBytes(final String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len/2];
        for (int i = 0; i < len; i+=2) {
            data[i/2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Returns null after a debug log when the string is not hex of a serialized
     * SerializableCookie; the constructor skips such entries.
     */
    protected SerializableCookie decodeCookie(String cookieString) {
        SerializableCookie cookie = null;
        try {
            byte[] bytes = hexToBytes(cookieString);
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bis);
            cookie = (SerializableCookie) ois.readObject();
        } catch (Exception e) {
            SLog.d("PersistentCookieStore", "decodeCookie failed");
        }
        return cookie;
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        // A request to "api.example.com" gets cookies filed under both "example.com" and
        // "api.example.com". Only the host is compared, not the path or scheme, and expired
        // cookies are pruned from memory while reading.
        List<HttpCookie> cookieList = new ArrayList<>();
        if (uri == null) {
            return cookieList;
        }
        String apiHost = uri.getHost();
        if (TextUtils.isEmpty(apiHost)) {
            return cookieList;
        }
        uri.toString();
        for (String domain : cookieMap.keySet()) {
            if (apiHost == null || !domainMatches(apiHost, domain)) {
                continue;
            }
            for (Map.Entry<String, SerializableCookie> entry : cookieMap.get(domain).entrySet()) {
                if (entry == null) {
                    continue;
                }
                SerializableCookie cookieEntry = entry.getValue();
                if (cookieEntry == null) {
                    continue;
                }
                HttpCookie cookie = cookieEntry.getCookie();
                if (cookie == null) {
                    continue;
                }

                String name = entry.getKey();
                Date expiresDate = cookieEntry.getExpiry();
                if (expiresDate.compareTo(new Date()) <= 0) {
                    // cookie 已过期，删除对应部分 cookie
                    cookieMap.get(domain).remove(name);
                    continue;
                }
                cookieList.add(cookie);
            }
        }

        return cookieList;
    }

    @Override
    public List<HttpCookie> getCookies() {
        return null;
    }

    @Override
    public List<URI> getURIs() {
        return null;
    }

    /**
     * Removes the name from every stored domain that the host domain-matches. Returns true when such a
     * domain exists, even if it held no cookie with that name.
     */
    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        // Only memory changes; the preference file keeps the cookie until persist rewrites it.
        String apiHost = uri.getHost();
        boolean removed = false;
        for (String domain : cookieMap.keySet()) {
            if (!domainMatches(apiHost, domain)) {
                continue;
            }
            if (cookieMap.get(domain) != null) {
                cookieMap.get(domain).remove(cookie.getName());
                removed = true;
            }
        }
        return removed;
    }

    /**
     * True when the host is the domain itself or ends with "." plus the domain (a leading dot of
     * the domain counts as that dot).
     */
    private static boolean domainMatches(String host, String domain) {
        // Host "api.example.com" matches both "example.com" and ".example.com" by suffix. Host
        // "example.com" does not match ".example.com", since neither the equality nor the suffix
        // test holds.
        return host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : "." + domain);
    }

    @Override
    public boolean removeAll() {
        // Any domain key counts as a change, even one whose inner map is already empty.
        boolean changed = !cookieMap.isEmpty();
        clear();
        return changed;
    }
}
