package com.seldafen.ads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.seldafen.ads.common.AdConfig;
import com.seldafen.ads.common.AdManager;
import com.seldafen.ads.data.AdData;
import com.seldafen.ads.data.ImageCache;
import com.seldafen.ads.net.HttpUtil;
import com.seldafen.ads.splash.SplashAdListener;
import com.seldafen.ads.utils.AdSetting;
import com.seldafen.ads.utils.CacheUtils;
import com.seldafen.ads.utils.Utils;
import com.seldafen.ads.view.BannerAdListener;
import com.seldafen.ads.view.DjtPlayerListener;
import com.seldafen.ads.view.StreamAdListener;
import com.seldafen.ads.yhtad.YHTAdListener;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.adserver.AdServer;

/**
 * A host app's activity for the ad SDK's tests and example (a plain container as content), and what they
 * share: a fresh SDK, waiting on the main looper, and a listener that records the SDK's callbacks.
 */
public class AdHost extends Activity {
    public FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
    }

    /** The SDK keeps its state in static fields, which outlive a Robolectric test: each test starts from none. */
    static void resetSdk() throws Exception {
        Utils.CONTEXT = null;
        AdSetting.APPID = "";
        AdSetting.userTag = "";
        for (Object[] field : new Object[][]{{AdConfig.class, "mAdConfig"}, {AdManager.class, "mAdManager"},
                {HttpUtil.class, "cookieStore"}, {CacheUtils.class, "dirStr"}, {ImageCache.class, "cacheDir"}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs what reaches the main looper, without moving its clock, until the condition holds (at most 10 s). */
    static void await(Callable<Boolean> condition) throws Exception {
        await(condition, 0);
    }

    /** The same, moving the main looper's clock on by stepMs each round (for the views' visibility checks). */
    static void await(Callable<Boolean> condition, long stepMs) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            if (stepMs > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(10);
        }
    }

    /**
     * The pings of this type the server received from this device (the device id the server gave this test's
     * SDK): a ping that failed in an earlier test may come again later.
     */
    static List<Map<String, String>> pings(AdServer server, String type) {
        List<Map<String, String>> mine = new ArrayList<>();
        for (Map<String, String> ping : server.pings(type)) {
            if (AdConfig.getInstance().did.equals(ping.get("did"))) {
                mine.add(ping);
            }
        }
        return mine;
    }

    /** Whether the server received the ad's own monitor ping for this order: the first exposure's (event=1) or the other. */
    static boolean monitored(AdServer server, String orderId, boolean first) {
        for (AdServer.Request request : server.requests("/monitor")) {
            if (orderId.equals(request.query.get("oid")) && first == "1".equals(request.query.get("event"))) {
                return true;
            }
        }
        return false;
    }

    /** Records the SDK's callbacks, in order ("receive", "noad:<error>", "present", "dismissed", "play", ...). */
    static class Events implements SplashAdListener, BannerAdListener, StreamAdListener, YHTAdListener,
            DjtPlayerListener {
        final List<String> list = Collections.synchronizedList(new ArrayList<String>());
        volatile AdData data;

        boolean has(String event) {
            return list.contains(event);
        }

        int count(String event) {
            return Collections.frequency(list, event);
        }

        @Override
        public void onAdReceive(AdData data) {
            this.data = data;
            list.add("receive");
        }

        @Override
        public void onNoAd(String error) {
            list.add("noad:" + error);
        }

        @Override
        public void onAdPresent() {
            list.add("present");
        }

        @Override
        public boolean onAdClicked(String landingPage) {
            list.add("click");
            return false;
        }

        @Override
        public void onAdDismissed() {
            list.add("dismissed");
        }

        @Override
        public void onADLoaded() {
            list.add("loaded");
        }

        @Override
        public void onADClosed() {
            list.add("closed");
        }

        @Override
        public void onFailed() {
            list.add("failed");
        }

        @Override
        public void onSuccess() {
            list.add("success");
        }

        @Override
        public void onPlay() {
            list.add("play");
        }

        @Override
        public void onPause() {
            list.add("pause");
        }

        @Override
        public void onStop() {
            list.add("stop");
        }

        @Override
        public void onComplete() {
            list.add("complete");
        }

        @Override
        public void onError() {
            list.add("error");
        }
    }
}
