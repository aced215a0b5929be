package com.seldafen.ads.net;

import java.io.Serializable;
import java.net.HttpCookie;
import java.util.Date;

/**
 * Both HttpCookie fields are transient, so default serialization stores only expiry.
 */
public class SerializableCookie implements Serializable {
    private final transient HttpCookie cookie;
    private transient HttpCookie transientCookie;
    private Date expiry;

    public SerializableCookie(HttpCookie cookie, Date expiry) {
        this.cookie = cookie;
        this.expiry = expiry;
    }

    /**
     * Prefers transientCookie when it is set, otherwise returns cookie.
     */
    public HttpCookie getCookie() {
        HttpCookie bestCookie = cookie;
        if (transientCookie != null) {
            bestCookie = transientCookie;
        }
        return bestCookie;
    }

    public Date getExpiry() {
        return expiry;
    }
}
