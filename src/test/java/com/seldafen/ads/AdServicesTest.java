/*
 * Exercises the services under the ads against the ad server started by the base class: the web ad
 * bound through a service, the error ping sent when ads are switched off, fetching and expiry of
 * the configuration, the ad request body and parsed reply, image and video caching, and kept
 * cookies and device ids. Each test calls the SDK's static entry points and then reads what the
 * server recorded through server.requests(path) and pings(server, kind), polling with await
 * because the SDK works in the background. Before each test the base class calls AdHost.resetSdk
 * and initialises the SDK as app-1.
 */
package com.seldafen.ads;

import static com.seldafen.ads.AdHost.await;
import static com.seldafen.ads.AdHost.pings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.seldafen.ads.common.AdConfig;
import com.seldafen.ads.data.AdData;
import com.seldafen.ads.data.AdHandler;
import com.seldafen.ads.data.ImageCache;
import com.seldafen.ads.net.AdCallback;
import com.seldafen.ads.net.PersistentCookieStore;
import com.seldafen.ads.splash.SplashAd;
import com.seldafen.ads.utils.AdSetting;
import com.seldafen.ads.utils.CacheUtils;
import com.seldafen.ads.utils.SystemUtil;
import com.seldafen.ads.utils.Utils;
import com.seldafen.ads.yhtad.YHTAd;

import java.io.File;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.adserver.AdServer;

/** The SDK's services under the ads: web ad, pings, configuration, request, caching, cookies (J-112 … J-119). */
@RunWith(RobolectricTestRunner.class)
public class AdServicesTest extends AdHostCase {

    /**
     * Turns the callback-based AdHandler.requestAd into a blocking call. A failure stores a
     * "failed: " string, so the cast on return throws ClassCastException and fails the test
     * instead of handing back null.
     */
    private static AdData request(String posId, String userTag, JSONObject target) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        AdHandler.requestAd("app-1", posId, userTag, target, "", 3000, new AdCallback() {
            @Override
            public void onResponse(Object response) {
                result.set(response);
            }

            @Override
            public void onFail(String msg) {
                result.set("failed: " + msg);
            }
        });
        // onFail also sets a non-null value, so the wait ends on failure as well as on success.
        await(() -> result.get() != null);
        return (AdData) result.get();
    }

    @Test
    public void webAdReportsSuccessWithDeviceOaid() throws Exception { // J-112
        // The SDK sends this property's value as device.oaid, as the assertion below shows. It is
        // cleared in finally so later tests in the same JVM do not see it.
        System.setProperty("seldafen.ads.oaid", "oaid-test-1");
        try {
            YHTAd ad = new YHTAd(host, events, AdServer.SPLASH, 3000);
            // Android binds the service the ad asks for: here the host binds it and hands over its binder
            Intent bind = new Intent(host, WebService.class);
            // Creates the service through Robolectric and binds it with a copy of the bind intent
            // that carries the ad under the "YHTAd" extra.
            IBinder binder = Robolectric.buildService(WebService.class).create().get()
                    .onBind(new Intent(bind).putExtra("YHTAd", ad));
            // Registers the binder so that a bind to WebService from the host's application is
            // answered with it. This has to happen before loadAd, which does the binding.
            shadowOf(host.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(host, WebService.class), binder);
            ad.loadAd();
            await(() -> events.has("success"));
            JSONObject sent = new JSONObject(server.requests("/api").get(0).body);
            assertEquals("oaid-test-1", sent.getJSONObject("device").getString("oaid"));
        } finally {
            System.clearProperty("seldafen.ads.oaid");
        }
    }

    @Test
    public void adsSwitchedOffSendErrorPing() throws Exception { // J-114, J-115
        // Ads are switched off, with a long expiry so the configuration is not fetched again while
        // the test runs.
        server.setConfig(false, 7200);
        AdConfig.getInstance().update(true);
        // Waits until the fetched configuration has reached the AdConfig singleton, so the splash
        // below sees ads as off.
        await(() -> !AdConfig.getInstance().isOpenAd);
        new SplashAd(host, host.container, events, AdServer.SPLASH, 3000).loadAd();
        await(() -> events.has("noad:AD closed."));
        await(() -> pings(server, "mo").size() == 1);
        Map<String, String> error = pings(server, "mo").get(0);
        assertEquals("101", error.get("error"));
        assertEquals("1", error.get("sid"));
        // No /api request was made, so a switched-off SDK reports error 101 for sid 1 without ever
        // asking the server for an ad.
        assertTrue(server.requests("/api").isEmpty());
    }

    @Test
    public void configIsFetchedAgainOnlyWhenExpired() throws Exception { // J-115, rule: expired config refetched
        // An expiry of 1 lets the configuration lapse within the one-second sleep further down.
        server.setConfig(true, 1);
        AdConfig config = AdConfig.getInstance();
        config.update();
        await(() -> config.expiredTime == 1);
        // expoUrl is the server base followed by "/ping?".
        assertEquals(server.getBase() + "/ping?", config.expoUrl);
        JSONObject sent = new JSONObject(server.requests("/conf/config.xml").get(0).body);
        assertEquals("sdkconfig", sent.getString("get_type"));
        assertEquals("app-1", sent.getString("appid"));

        config.update();
        // A second update before expiry must not fetch; the 300 ms pause gives any background
        // fetch time to show up in the server's log.
        Thread.sleep(300);
        assertEquals(1, server.requests("/conf/config.xml").size());
        // After a further second the configuration has expired, so the next update fetches it
        // again.
        Thread.sleep(1000);
        config.update();
        await(() -> server.requests("/conf/config.xml").size() == 2);
    }

    @Test
    public void adRequestCarriesDeviceAndParsesReply() throws Exception { // J-116, J-106 user tag
        // The SDK-wide tag: the first request passes its own tag "vip", which is what gets sent,
        // and the second passes null and falls back to this one.
        AdSetting.setUserTag("sdk-tag");
        AdData ad = request(AdServer.STREAM_3PIC, "vip", new JSONObject().put("age", "30"));
        assertEquals(302, ad.orderId);
        assertEquals(3, ad.adType);
        assertEquals(2, ad.subType);
        assertEquals(server.getBase() + "/media/pic3.png", ad.resList.get(2));
        assertEquals(server.getBase() + "/landing/" + AdServer.STREAM_3PIC, ad.landingPageUrl);
        assertEquals(1, ad.monitorList.size());
        assertEquals(1, ad.clickList.size());

        JSONObject sent = new JSONObject(server.requests("/api").get(0).body);
        assertEquals(AdServer.STREAM_3PIC, sent.getJSONArray("imp").getJSONObject(0).getString("locationid"));
        assertEquals("app-1", sent.getJSONObject("app").getString("id"));
        assertEquals("vip", sent.getString("usertag"));
        assertEquals("30", sent.getJSONObject("target").getString("age"));
        assertEquals("android", sent.getJSONObject("device").getString("os"));
        assertEquals("127.0.0.1", sent.getJSONObject("device").getString("ip"));
        // The first request goes out with an empty did; the reply fills AdConfig.did, which the
        // second request then carries.
        assertEquals("", sent.getString("did"));
        assertFalse(AdConfig.getInstance().did.isEmpty());

        // An unknown position is answered with an AdData whose orderId is 0, not with onFail.
        assertEquals(0, request("99999", null, null).orderId);
        JSONObject again = new JSONObject(server.requests("/api").get(1).body);
        assertEquals(AdConfig.getInstance().did, again.getString("did"));
        assertEquals("sdk-tag", again.getString("usertag"));
    }

    @Test
    public void imageIsLoadedOnceThenFromCache() throws Exception { // J-117
        String url = server.getBase() + "/media/banner.png";
        // The first load downloads the image and writes it to its cache path; the second is read
        // from that file, so the server sees a single request.
        assertNotNull(ImageCache.loadBitmap(url));
        assertTrue(new File(ImageCache.getCachePath(url)).exists());
        assertNotNull(ImageCache.loadBitmap(url));
        assertEquals(1, server.requests("/media/banner.png").size());
    }

    @Test
    public void failedVideoDownloadIsTriedAgain() throws Exception { // J-117
        int port;
        // Takes a free port and closes the socket at once, so nothing listens there when the first
        // download is tried.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String video = "http://127.0.0.1:" + port + "/media/splash.mp4";
        CacheUtils.download(video); // nothing listens there yet, so this download fails
        // Gives the failed attempt time to finish before a server starts on that port; the second
        // download must then succeed, so the failure was not recorded as a finished download.
        Thread.sleep(1500);
        AdServer late = new AdServer(port);
        try {
            CacheUtils.download(video);
            await(() -> CacheUtils.isFileExist(video));
        } finally {
            late.stop();
        }
    }

    @Test
    public void cookiesAndDeviceIdsAreKept() throws Exception { // J-119
        request(AdServer.BANNER, null, null);
        request(AdServer.BANNER, null, null);
        String did = AdConfig.getInstance().did;
        // The second request sends back the cookie set by the first reply, whose value is the did.
        assertEquals("adsid=" + did, server.requests("/api").get(1).cookie);
        // as on the next start: the saved cookie comes back
        List<HttpCookie> saved = new PersistentCookieStore().get(URI.create(server.getBase() + "/api"));
        assertEquals(1, saved.size());
        assertEquals(did, saved.get(0).getValue());
        // After finish, the next request goes out with no cookie.
        Utils.finish();
        request(AdServer.BANNER, null, null);
        assertNull(server.requests("/api").get(2).cookie);

        JSONObject device = new JSONObject(server.requests("/api").get(0).body).getJSONObject("device");
        assertFalse(SystemUtil.getOpenUdid().isEmpty());
        assertEquals(SystemUtil.getOpenUdid(), device.getString("openudid"));
        // getUserData is Base64 without line breaks; decoded it is one byte equal to 1 followed by
        // whole blocks of 8 bytes, for example 17 bytes as 1 + 16.
        byte[] userData = Base64.decode(Utils.getUserData(), Base64.NO_WRAP);
        assertEquals(1, userData[0]);
        assertEquals(0, (userData.length - 1) % 8);
    }
}
