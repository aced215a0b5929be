/*
 * Shows splash ads as a host app does and checks the views, the countdown, the pings and dismissal
 * against the ad server started by the base class. The main looper's clock is moved on by hand in
 * 10 ms steps, so the countdown's posted ticks run as they would over time. The show helper
 * returns once the ad is presented or any noad event arrives, and the tests then read events, the
 * host container and the server's log.
 */
package com.seldafen.ads;

import static com.seldafen.ads.AdHost.await;
import static com.seldafen.ads.AdHost.monitored;
import static com.seldafen.ads.AdHost.pings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldafen.ads.common.AdManager;
import com.seldafen.ads.splash.SplashAd;
import com.seldafen.ads.utils.AdSetting;
import com.seldafen.ads.utils.CacheUtils;
import com.seldafen.ads.utils.Utils;
import com.seldafen.ads.view.WebActivity;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.adserver.AdServer;

/** The splash ad as a host app shows it (J-106 … J-109, J-113, J-117), against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest extends AdHostCase {

    /**
     * Waits for either outcome, present or any event containing "noad", so it returns for missing
     * ads too.
     */
    private SplashAd show(String posId) throws Exception {
        SplashAd ad = new SplashAd(host, host.container, events, posId, 3000);
        ad.loadAd();
        await(() -> events.has("present") || events.list.toString().contains("noad"));
        return ad;
    }

    /** Moves the main looper's clock on in 10 ms steps, as time passes. */
    private static void idleFor(long ms) {
        // Small steps let each posted tick run near its due time and post the next one; for
        // example idleFor(20) is two steps of 10 ms.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void initKeepsScreenAndAppIdAndTrimsVideoCache() throws Exception { // J-106
        assertEquals("app-1", AdSetting.APPID);
        // The screen size is recorded at init, in portrait.
        assertTrue(Utils.sWidth > 0 && Utils.sHeight >= Utils.sWidth);
        File dir = new File(CacheUtils.getCacheDir());
        // Fifty-three video files with rising modification times, so 0.mp4 is the oldest.
        for (int i = 0; i < 53; i++) {
            File video = new File(dir, i + ".mp4");
            assertTrue(video.createNewFile());
            video.setLastModified(1000000000000L + i * 1000000L);
        }
        AdManager.getInstance().init(host);
        // Init trims the cache to 50 files by dropping the oldest: 53 − 50 = 3, so 0.mp4 to 2.mp4
        // go and 3.mp4 stays.
        await(() -> dir.list().length == 50);
        assertFalse(new File(dir, "2.mp4").exists());
        assertTrue(new File(dir, "3.mp4").exists());
    }

    @Test
    public void imageSplashCountsDownThenDismisses() throws Exception { // J-107
        show(AdServer.SPLASH);
        assertTrue(events.has("receive") && events.has("present"));
        ViewGroup layout = (ViewGroup) host.container.getChildAt(0);
        assertNotNull(((BitmapDrawable) ((ImageView) layout.getChildAt(0)).getDrawable()).getBitmap());
        TextView count = (TextView) layout.findViewById(R.id.tv_count);
        idleFor(20);
        // Shortly after showing, the count reads 5s; two seconds later 3s, and about six seconds
        // in all end it with a single dismissal.
        assertEquals("5s", count.getText().toString());
        idleFor(2000);
        assertEquals("3s", count.getText().toString());
        assertFalse(events.has("dismissed"));
        idleFor(4000);
        assertEquals(1, events.count("dismissed"));

        await(() -> pings(server, "sv").size() == 1);
        // The exposure ping carries the position, order, location and app ids of the shown ad.
        Map<String, String> exposure = pings(server, "sv").get(0);
        assertEquals("1", exposure.get("sid"));
        assertEquals("101", exposure.get("oid"));
        assertEquals("10720", exposure.get("locid"));
        assertEquals("app-1", exposure.get("appid"));
        await(() -> monitored(server, "101", false) && monitored(server, "101", true));
    }

    @Test
    public void skipDismissesAtOnce() throws Exception { // J-107 rule: countdown skip
        show(AdServer.SPLASH);
        idleFor(1020);
        TextView count = (TextView) host.container.findViewById(R.id.tv_count);
        ((View) count.getParent()).performClick();
        assertEquals(1, events.count("dismissed"));
        idleFor(6000);
        assertEquals(1, events.count("dismissed"));
        assertEquals("4s", count.getText().toString());
    }

    @Test
    public void noAdGivesOnNoAd() throws Exception { // J-107 rule: no ad -> onNoAd
        // For an unknown position only the noad event arrives and nothing is added, yet an
        // exposure ping with oid 90 is still sent.
        show("99999");
        assertEquals("[noad:No Ad.]", events.list.toString());
        assertEquals(0, host.container.getChildCount());
        await(() -> pings(server, "sv").size() == 1);
        assertEquals("90", pings(server, "sv").get(0).get("oid"));
    }

    @Test
    public void videoSplashShowsOnceCached() throws Exception { // J-107 video, J-117
        // The first show finds the video uncached and reports noad, but starts the download; the
        // 20-byte file then appears in the cache.
        show(AdServer.SPLASH_VIDEO);
        assertTrue(events.has("noad:video not cached."));
        String video = server.getBase() + "/media/splash.mp4";
        await(() -> CacheUtils.isFileExist(video));
        assertEquals(20, new File(CacheUtils.getPath(video)).length());

        events.list.clear();
        show(AdServer.SPLASH_VIDEO);
        ViewGroup layout = (ViewGroup) host.container.getChildAt(0);
        // Once cached, the video splash shows in a TextureView with a 3s count.
        assertTrue(layout.getChildAt(0) instanceof TextureView);
        idleFor(20);
        assertEquals("3s", ((TextView) layout.findViewById(R.id.tv_count)).getText().toString());
        // the file does not play: the splash ends at once
        ShadowMediaPlayer.addException(DataSource.toDataSource(CacheUtils.getPath(video)), new IOException("no frames"));
        ((TextureView) layout.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        // The cached file is made to fail on playback, and the splash is dismissed at once.
        assertEquals(1, events.count("dismissed"));
    }

    @Test
    public void preloadThenShow() throws Exception { // J-108
        SplashAd ad = new SplashAd(host, host.container, events, AdServer.SPLASH, 3000);
        // loadAdOnly fetches and reports loaded without adding a view; showAd adds it afterwards.
        ad.loadAdOnly();
        await(() -> events.has("loaded"));
        assertEquals(0, host.container.getChildCount());
        assertEquals(3, ad.getPlatId());
        ad.showAd();
        await(() -> events.has("present"));
        assertEquals(1, host.container.getChildCount());
    }

    @Test
    public void hostBackPressDismisses() throws Exception { // J-109
        show(AdServer.SPLASH);
        // Back press and destroy go through the SDK's delegate; six more seconds still bring a
        // single dismissal.
        AdManager.getInstance().getSplashActivityDelegate().onBackPressed();
        AdManager.getInstance().getSplashActivityDelegate().onDestroy();
        idleFor(6000);
        assertEquals(1, events.count("dismissed"));
    }

    @Test
    public void clickOpensLandingPage() throws Exception { // J-113, J-109 (WebActivity forwards its close)
        show(AdServer.SPLASH);
        // A click reports click and opens WebActivity with the landing URL, then sends the sc ping
        // and a /click request.
        host.container.getChildAt(0).performClick();
        assertTrue(events.has("click"));
        Intent landing = shadowOf(host).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), landing.getComponent().getClassName());
        String url = server.getBase() + "/landing/" + AdServer.SPLASH;
        assertEquals(url, landing.getStringExtra("url"));
        await(() -> pings(server, "sc").size() == 1 && server.requests("/click").size() == 1);

        // Built from that intent, the page loads the same URL.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, landing).setup().get();
        WebView page = (WebView) web.findViewById(R.id.ad_webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // a link to an app scheme goes to that app, and the page closes
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "shop://item/1"));
        Intent app = shadowOf(web).getNextStartedActivity();
        assertEquals(Uri.parse("shop://item/1"), app.getData());
        assertTrue(web.isFinishing());
        assertEquals(1, events.count("dismissed"));

        WebActivity other = Robolectric.buildActivity(WebActivity.class, landing).setup().get();
        // The back button finishes the page.
        other.findViewById(R.id.ad_back).performClick();
        assertTrue(other.isFinishing());

        // a store link opens the store, not the web page
        Utils.jumpLandingPage(host, "market://details?id=com.example.app");
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.app", store.getDataString());
    }
}
