/*
 * Runs the ad SDK inside one Robolectric activity, starting from a cleared SDK state. Each ad is
 * loaded and then awaited by polling the main looper through AdHost.await. print walks the
 * resulting view tree to stdout. The server's recorded requests are read last, and the server is
 * stopped in finally even when an await fails.
 */
package com.seldafen.ads;

import static com.seldafen.ads.AdHost.await;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldafen.ads.common.AdManager;
import com.seldafen.ads.splash.SplashAd;
import com.seldafen.ads.utils.AdSetting;
import com.seldafen.ads.view.BannerAdView;
import com.seldafen.ads.view.StreamAdView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.adserver.AdServer;

/**
 * The ad SDK's example (not part of the test run), as a host app uses it: starts the ad server stand-in, inits
 * the SDK in an activity, shows a splash ad (its countdown runs out), then a banner and a feed ad, and prints
 * what the screen shows and which pings the ad server received.
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {
    @Test
    public void showAds() throws Exception {
        // The SDK's static fields survive earlier Robolectric runs, so they are cleared before the
        // server starts and before init.
        AdHost.resetSdk();
        AdServer server = AdServer.start();
        try {
            AdHost host = Robolectric.buildActivity(AdHost.class).setup().get();
            // The host activity must exist first, since init takes it as its context.
            AdManager.getInstance().init(host, "example-app");
            AdSetting.setUserTag("example-user");
            AdHost.Events events = new AdHost.Events();

            new SplashAd(host, host.container, events, AdServer.SPLASH, 3000).loadAd();
            // Ends on "present" or on any "noad:<error>" entry, matched through the list's string
            // form, so a failed load ends the wait instead of timing out.
            await(() -> events.has("present") || events.list.toString().contains("noad"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            System.out.println("Splash ad (ad server " + server.getBase() + "):");
            print(host.container, "  ");
            // Moves the clock one second at a time, for at most six seconds, and stops early once
            // "dismissed" is recorded; the printed list shows whether it came.
            for (int s = 0; s < 6 && !events.has("dismissed"); s++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            System.out.println("splash listener: " + events.list);

            host.container.removeAllViews();
            LinearLayout page = new LinearLayout(host);
            page.setOrientation(LinearLayout.VERTICAL);
            host.container.addView(page);
            BannerAdView banner = new BannerAdView(host, AdServer.BANNER);
            page.addView(banner);
            banner.loadAd();
            StreamAdView feed = new StreamAdView(host, AdServer.STREAM_BIGPIC);
            page.addView(feed);
            feed.loadAd();
            // The 100 ms step moves the looper clock each round. The banner counts as loaded only
            // with more than one child, the feed ad with any child.
            await(() -> banner.getChildCount() > 1 && feed.getChildCount() > 0, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("Then the page with a banner and a feed ad:");
            print(page, "  ");

            // This is a pause in wall-clock time, which idling the looper does not move.
            Thread.sleep(500);
            System.out.println("The ad server received " + server.requests("/api").size() + " ad requests and these"
                    + " exposure pings:");
            // Reads the server's pings directly rather than through AdHost.pings, so pings from
            // every device id are listed.
            for (Map<String, String> ping : server.pings("sv")) {
                System.out.println("  position " + ping.get("locid") + ", order " + ping.get("oid"));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Hidden views are skipped along with their children. A TextView with empty text, or an
     * ImageView without a BitmapDrawable, prints just its class name. A BitmapDrawable with a null
     * bitmap prints nothing. Groups recurse, indenting their children two more spaces.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            if (bitmap != null) {
                System.out.println(indent + "ImageView: image " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        } else if (!(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
