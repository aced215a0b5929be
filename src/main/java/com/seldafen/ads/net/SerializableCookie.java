/*
 * Pairs an HttpCookie with an absolute expiry Date so that PersistentCookieStore can store it
 * through Java serialization. Only expiry goes through default serialization. writeObject appends
 * the cookie's fields and readObject reads them back in the same order, so adding or reordering a
 * field must change both methods.
 */
package com.seldafen.ads.net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;
import java.util.Date;

/**
 * HttpCookie is not Serializable: writeObject stores the cookie's attributes beside the expiry, and readObject
 * rebuilds it as transientCookie.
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
     * After deserialization the final cookie field is null, because a Serializable class's own
     * constructor does not run. The rebuilt transientCookie is returned instead.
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

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        HttpCookie c = getCookie();
        out.writeObject(c.getName());
        out.writeObject(c.getValue());
        out.writeObject(c.getDomain());
        out.writeObject(c.getPath());
        out.writeLong(c.getMaxAge());
        out.writeInt(c.getVersion());
        out.writeBoolean(c.getSecure());
        out.writeBoolean(c.isHttpOnly());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Java evaluates arguments left to right, so the name is read before the value, matching
        // the write order.
        transientCookie = new HttpCookie((String) in.readObject(), (String) in.readObject());
        transientCookie.setDomain((String) in.readObject());
        transientCookie.setPath((String) in.readObject());
        transientCookie.setMaxAge(in.readLong());
        transientCookie.setVersion(in.readInt());
        transientCookie.setSecure(in.readBoolean());
        transientCookie.setHttpOnly(in.readBoolean());
    }
}
