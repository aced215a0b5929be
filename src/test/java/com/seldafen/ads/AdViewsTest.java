/*
 * Drives the banner and feed views and the two video players as a host app does, inside the host
 * activity set up by the base class. ShadowMediaPlayer's create listener records each MediaPlayer
 * the SDK makes, so the tests can check play state and release by creation order. Robolectric
 * makes no real surfaces, so surfaceCreated and direct calls to a TextureView's listener play the
 * device's part and let the players start. Server-side effects are checked with pings and
 * monitored, and looper time is moved on by hand where the views post delayed work.
 */
package com.seldafen.ads;

import static com.seldafen.ads.AdHost.await;
import static com.seldafen.ads.AdHost.monitored;
import static com.seldafen.ads.AdHost.pings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldafen.ads.view.BannerAdView;
import com.seldafen.ads.view.DjtPlayer;
import com.seldafen.ads.view.NewDjtPlayer;
import com.seldafen.ads.view.StreamAdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import standin.adserver.AdServer;

/** The banner and feed ads and the video players as a host app uses them (J-110, J-111, J-118). */
@RunWith(RobolectricTestRunner.class)
public class AdViewsTest extends AdHostCase {
    /**
     * Filled in creation order, so index 0 is the first player the SDK made in the test and index
     * 1 the second.
     */
    private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<MediaPlayer>());

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Adds the feed view to the container before loading, so the ad arrives in an attached view,
     * and returns once it has a child, which is when the ad has been laid out.
     */
    private StreamAdView feed(String posId) throws Exception {
        StreamAdView feed = new StreamAdView(host, posId);
        feed.setAdListener(events);
        host.container.addView(feed);
        feed.loadAd();
        await(() -> feed.getChildCount() > 0, 20);
        return feed;
    }

    /**
     * A missing drawable or a missing bitmap both count as not loaded yet. The casts expect an
     * ImageView showing a BitmapDrawable.
     */
    private static boolean hasBitmap(View image) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) image).getDrawable();
        return drawable != null && drawable.getBitmap() != null;
    }

    /** What the device does once a SurfaceView's surface exists: tells its callbacks. */
    private static void surfaceCreated(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // Iterates a copy so that a callback which adds or removes callbacks while being told does
        // not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void bannerShowsImageWithTagAndOpensLandingPage() throws Exception { // J-110
        BannerAdView banner = new BannerAdView(host, AdServer.BANNER);
        banner.setAdListener(events);
        host.container.addView(banner);
        banner.loadAd();
        await(() -> events.has("receive"));
        // Child 0 holds the ad image and child 1 the ad label text.
        assertTrue(hasBitmap(banner.getChildAt(0)));
        assertEquals("广告", ((TextView) banner.getChildAt(1)).getText().toString());
        await(() -> pings(server, "sv").size() == 1);
        // The banner's exposure ping carries sid 2 and the order id 201 from the server's banner
        // reply.
        assertEquals("2", pings(server, "sv").get(0).get("sid"));
        assertEquals("201", pings(server, "sv").get(0).get("oid"));
        await(() -> events.has("present") && monitored(server, "201", false) && monitored(server, "201", true), 100);

        // A click starts an activity with the landing URL as the "url" extra, then sends the sc
        // ping and a /click request.
        banner.performClick();
        Intent landing = shadowOf(host).getNextStartedActivity();
        assertEquals(server.getBase() + "/landing/" + AdServer.BANNER, landing.getStringExtra("url"));
        await(() -> pings(server, "sc").size() == 1 && server.requests("/click").size() == 1);
    }

    @Test
    public void feedShowsEachStyle() throws Exception { // J-111
        // A view from the one-argument constructor has no position; adding it only checks that
        // attaching such a view works.
        host.container.addView(new StreamAdView(host)); // the one-argument constructor's view attaches
        StreamAdView bigpic = feed(AdServer.STREAM_BIGPIC);
        assertEquals("大图广告", ((TextView) bigpic.findViewById(R.id.stream_title)).getText().toString());
        assertEquals("广告主301", ((TextView) bigpic.findViewById(R.id.stream_ad_owner)).getText().toString());
        await(() -> hasBitmap(bigpic.findViewById(R.id.stream_bigimg)));

        StreamAdView threePic = feed(AdServer.STREAM_3PIC);
        assertEquals(View.VISIBLE, threePic.findViewById(R.id.stream_img_list).getVisibility());
        await(() -> hasBitmap(threePic.findViewById(R.id.stream_img1)) && hasBitmap(threePic.findViewById(R.id.stream_img2))
                && hasBitmap(threePic.findViewById(R.id.stream_img3)));

        for (String posId : new String[]{AdServer.STREAM_NATIVE_LP, AdServer.STREAM_NATIVE_LT}) {
            StreamAdView nativeAd = feed(posId);
            await(() -> hasBitmap(nativeAd.findViewById(R.id.stream_img)));
        }
        // The fourth argument is the host's title colour, an opaque ARGB value, which the
        // text-link title must show as is; this style has no image view.
        StreamAdView text = new StreamAdView(host, AdServer.STREAM_TEXT, 0, 0xFF336699, null); // the host's title colour
        host.container.addView(text);
        text.loadAd();
        await(() -> text.getChildCount() > 0);
        assertEquals("文字链广告", ((TextView) text.findViewById(R.id.stream_title)).getText().toString());
        assertEquals(0xFF336699, ((TextView) text.findViewById(R.id.stream_title)).getCurrentTextColor());
        assertNull(text.findViewById(R.id.stream_img));

        // the host's own layout
        LinearLayout layout = new LinearLayout(host);
        ImageView image = new ImageView(host);
        TextView title = new TextView(host);
        TextView label = new TextView(host);
        // With the host's own layout the SDK fills the host's views: the image gets the bitmap,
        // title and label each get their own text.
        StreamAdView own = new StreamAdView(host, AdServer.STREAM_BIGPIC, layout, image, title, label);
        own.loadAd();
        await(() -> own.getChildCount() > 0 && hasBitmap(image));
        assertEquals("大图广告", title.getText().toString());
        assertEquals("大图广告标题", label.getText().toString());
        assertEquals(0, events.count("noad:no ad!"));
        // loaded again, with the host's layout and with a built-in one: each new ad takes the old one's place
        int received = events.count("receive");
        own.setAdListener(events);
        own.loadAd();
        bigpic.loadAd();
        await(() -> events.count("receive") == received + 2);
        // Each view still has one child, so a new ad replaces the old one instead of being added
        // beside it.
        assertEquals(1, own.getChildCount());
        assertEquals(1, bigpic.getChildCount());

        // the host's own layout takes no video ad: it ends there
        AdHost.Events videoEvents = new AdHost.Events();
        // A video ad with the host's own layout and no host views.
        StreamAdView ownVideo = new StreamAdView(host, AdServer.STREAM_VIDEO, new LinearLayout(host), null, null, null);
        ownVideo.setAdListener(videoEvents);
        host.container.addView(ownVideo);
        ownVideo.loadAd();
        await(() -> !videoEvents.list.isEmpty());
        // Runs a second of posted work so that any later receive or present would show up; the
        // list must still hold only the one noad event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[noad:customized layout not supported]", videoEvents.list.toString());
    }

    @Test
    public void closeButtonRemovesFeedAd() throws Exception { // J-111 close
        StreamAdView bigpic = feed(AdServer.STREAM_BIGPIC);
        View close = bigpic.findViewById(R.id.stream_ad_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertNull(bigpic.getParent());
    }

    @Test
    public void exposureCountedOncePerAd() throws Exception { // J-111 rule: exposure counted once per ad
        StreamAdView feed = feed(AdServer.STREAM_BIGPIC);
        await(() -> events.has("present"), 100);
        host.container.removeView(feed);
        host.container.addView(feed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, events.count("present"));
        await(() -> pings(server, "sv").size() == 1);
        Thread.sleep(300);
        assertEquals(1, pings(server, "sv").size());
    }

    @Test
    public void feedVideoPlaysMutedInViewAndTogglesSound() throws Exception { // J-111 video, J-118
        AudioManager audio = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
        // A non-zero volume makes the mute while playing and the restore afterwards visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        String video = server.getBase() + "/media/stream.mp4";
        // Gives ShadowMediaPlayer a 15000 ms duration for this URL so the player can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(15000, 0));
        StreamAdView feed = feed(AdServer.STREAM_VIDEO); // in the page before its ad arrives
        // The video starts only once its surface exists.
        surfaceCreated((SurfaceView) feed.findViewById(R.id.stream_video));
        await(() -> players.size() == 1 && players.get(0).isPlaying(), 100);
        ImageView sound = (ImageView) feed.findViewById(R.id.video_sound);
        // Playing in view is muted: the music stream volume drops to 0, the sound button is
        // selected and the still image is hidden.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(sound.isSelected());
        assertEquals(View.GONE, feed.findViewById(R.id.stream_img).getVisibility());

        // Each click toggles the sound: on restores the host's volume of 7, off mutes again.
        sound.performClick();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(sound.isSelected());
        sound.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        feed.loadAd(); // loaded again: the first ad's player is released and the new ad plays
        await(() -> players.size() == 2, 100);
        // The first player is released, state END, before the second ad plays.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        surfaceCreated((SurfaceView) feed.findViewById(R.id.stream_video));
        await(() -> players.get(1).isPlaying(), 100);

        controller.pause();
        // Runs what the pause posted; the playing video must be paused by it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(players.get(1).isPlaying());
        host.container.removeView(feed);
        // Removing the view gives the host its volume of 7 back even though the video was muted.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        controller.stop().destroy(); // the host closes after the ad left it
        // Destroying the host releases the second player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void playersStartOnceReady() throws Exception { // J-118
        String source = server.getBase() + "/media/stream.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(15000, 0));
        SurfaceView surface = new SurfaceView(host);
        host.container.addView(surface);
        DjtPlayer player = new DjtPlayer();
        player.setListener(events);
        player.setSurface(surface);
        player.setSource(source);
        player.play();
        shadowOf(Looper.getMainLooper()).idle();
        // play before a surface exists prepares the player but does not start it; it starts when
        // the surface is created.
        assertFalse(players.get(0).isPlaying()); // prepared, but no surface yet
        surfaceCreated(surface);
        assertTrue(players.get(0).isPlaying());
        player.pause();
        assertFalse(players.get(0).isPlaying());
        player.play();
        // Sixteen seconds outrun the 15000 ms duration, so playback completes before release
        // reports stop, giving the listed event order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // plays to its end
        player.release();
        assertEquals("[play, pause, play, complete, stop]", events.list.toString());

        TextureView texture = new TextureView(host);
        host.container.addView(texture);
        // The constructor hooks the player to the texture view's listener; it only creates and
        // starts a MediaPlayer once the texture is available.
        new NewDjtPlayer(texture, source);
        SurfaceTexture shown = new SurfaceTexture(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(shown, 320, 180);
        assertNotNull(players.get(1));
        assertTrue(players.get(1).isPlaying());
        texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(shown); // the view is gone
        // Destroying the texture releases its player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }
}
