/*
 * Robolectric tests of three media player screens and of the voice recorder, run on a bare host
 * Activity without logging in. Each player is launched through its static startActivity on the
 * host, the intent that call fired is taken back from the host's shadow, and the player is built
 * from it. The page, scrollTo, url and title helpers then read the player's RecyclerView pages and
 * the JzvdStd data source. The recorder test feeds ShadowAudioRecord one fixed buffer, waits
 * through loop for the callbacks and the written file, then checks the volume and the first bytes.
 * tearDown clears the static audio source after each test.
 */
package com.callelor.torrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callelor.torrelia.activity.PlayerADActivity;
import com.callelor.torrelia.activity.PlayerActivity;
import com.callelor.torrelia.activity.PlayerUploadActivity;
import com.callelor.torrelia.audio.VoiceRecordFile;
import com.callelor.torrelia.audio.callback.RecordCallback;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.Task.TaskModel.PdtSplImages.TimeInfo;
import com.callelor.torrelia.entity.User;
import com.alvolio.android.open.tool.JsonUtils;
import com.luck.picture.lib.config.PictureMimeType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;


import cn.jzvd.JzvdStd;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * JUnit makes a new instance per test, so each test gets a fresh host; it serves as the
     * context for UserCache and as the launcher whose started intents started() reads.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        // The audio source is static in the shadow, so it is cleared to keep one test's samples
        // from reaching another.
        ShadowAudioRecord.clearSource();
    }

    // J-99 rules (the job: TaskDetailsTest): the pager opens on the tapped item; a repair role's title.
    @Test
    public void adPlayerOpensTappedSampleWithRoleTitle() throws Exception {
        // The cached role decides the player's title; with role 95 the title asserted below is
        // expected.
        UserCache.update(host, JsonUtils.fromJson("{\"role\":95}", User.class));
        ArrayList<TimeInfo> samples = new ArrayList<>(Arrays.asList(
                info("{\"original_url\":\"a.jpg\"}"), info("{\"original_url\":\"b.jpg\",\"video_url\":\"b.mp4\"}")));
        // Position 1 is the second sample, which has a video, so its page hides the image and
        // plays b.mp4.
        PlayerADActivity.startActivity(host, samples, 1);
        PlayerADActivity player = Robolectric.buildActivity(PlayerADActivity.class, started()).setup().get();

        View page = page(player, 1);
        assertEquals(View.GONE, page.findViewById(R.id.iv_image).getVisibility());
        assertEquals("b.mp4", url(page));
        assertEquals("报修画面", title(player));
    }

    // J-100 rules (the job: TaskDetailsTest): sound wins over video, a marked video over the plain one.
    @Test
    public void contentPlayerPrefersSoundThenMarkedVideo() throws Exception {
        // The first item has both sound and video and must play the sound, the second has both
        // video paths and must play the marked one, and the third has only a thumbnail and must
        // show the image.
        ArrayList<TimeInfo> content = new ArrayList<>(Arrays.asList(
                info("{\"video_url\":\"v.mp4\",\"sound_url\":\"s.mp3\"}"),
                info("{\"video_url\":\"v.mp4\",\"video_marking_path\":\"m.mp4\"}"),
                info("{\"thumbnail_url\":\"t.jpg\"}")));
        PlayerActivity.startActivity(host, content, 0);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started()).setup().get();
        assertEquals("s.mp3", url(page(player, 0)));
        // The list lays out only nearby pages, so it is scrolled before page() looks for the
        // holder at that position.
        scrollTo(player, 1);
        assertEquals("m.mp4", url(page(player, 1)));
        scrollTo(player, 2);
        assertEquals(View.VISIBLE, page(player, 2).findViewById(R.id.iv_image).getVisibility());
    }

    // J-101 rules (the job, a captured photo shown: ExecutionTest): a captured video plays.
    @Test
    public void uploadPlayerPlaysCapturedVideo() throws Exception {
        // A single captured item with the video mime type; its local path must reach the player
        // unchanged.
        ArrayList<MediaInfo> media = new ArrayList<>(Arrays.asList(media("/sdcard/v.mp4", PictureMimeType.ofVideo())));
        PlayerUploadActivity.startActivity(host, media, 0);
        PlayerUploadActivity player = Robolectric.buildActivity(PlayerUploadActivity.class, started()).setup().get();
        assertEquals("/sdcard/v.mp4", url(page(player, 0)));
    }

    // J-104 rules (the job, a clip recorded in the capture dialog: ExecutionTest): the microphone's samples are encoded into the file the recorder names as MP3 frames; the volume is their RMS.
    @Test
    public void recorderWritesMicrophoneSamples() throws Exception {
        // Four samples whose RMS is sqrt((300²+400²+300²+400²)/4) = sqrt(125000) ≈ 353.55, which
        // is where the expected volume of 353 comes from.
        final short[] samples = {300, -400, 300, -400};
        final AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                // Only the first read returns samples; every later read returns 0, so the recorder
                // sees exactly one buffer of audio.
                if (reads.getAndIncrement() > 0) {
                    return 0;
                }
                // Copies at the caller's offset and assumes the caller's buffer has room for four
                // shorts.
                System.arraycopy(samples, 0, audioData, offset, samples.length);
                return samples.length;
            }
        });
        final AtomicInteger started = new AtomicInteger();
        final AtomicInteger volume = new AtomicInteger();
        VoiceRecordFile recorder = VoiceRecordFile.create("clip", new RecordCallback() {
            @Override
            public void onRecordStart() {
                started.incrementAndGet();
            }

            @Override
            public void onRecordFailed() {
            }

            @Override
            public void onVolumeChanged(int v) {
                volume.set(v);
            }
        });
        recorder.start();
        // onRecordStart is expected to fire inside start() itself, before any looping.
        assertEquals(1, started.get());
        // The volume is reported after the read, so the main looper is run until it arrives.
        loop(() -> volume.get() > 0);
        recorder.stop();
        File file = new File(recorder.getAbsolutePath());
        // The file is written after stop(), so its length is polled before the bytes are read.
        loop(() -> file.length() > 0);
        // 353 is the RMS worked out above with the fraction dropped.
        assertEquals(353, volume.get());
        // The first frame's header: sync, MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono (not the raw PCM 44, 1, 112, -2).
        assertEquals("[-1, -5, 16, -60]", Arrays.toString(Arrays.copyOf(Files.readAllBytes(file.toPath()), 4)));
    }

    /**
     * Fields absent from the JSON keep their defaults, so each sample sets only the URLs its case
     * needs.
     */
    private static TimeInfo info(String json) {
        return JsonUtils.fromJson(json, TimeInfo.class);
    }

    /**
     * Only the path and mime type vary; the other constructor values are fixed for every item.
     */
    private static MediaInfo media(String path, int mimeType) {
        return new MediaInfo(path, "", "", 3000, false, false, 0, 0, mimeType, "", false, 0, 0, 0, 0, 0);
    }

    private Intent started() {
        // Each call pops the next intent the host started, so it must be called exactly once per
        // launch.
        return shadowOf(host).getNextStartedActivity();
    }

    // The players' pages, as TaskDetailsTest and ExecutionTest read them too.

    static View page(Activity player, int position) throws Exception {
        RecyclerView list = player.findViewById(R.id.rvPlayList);
        // The holder exists only after layout, so the looper is run until the position is bound.
        loop(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void scrollTo(Activity player, int position) {
        ((RecyclerView) player.findViewById(R.id.rvPlayList)).scrollToPosition(position);
    }

    static String url(View page) {
        JzvdStd video = page.findViewById(R.id.video_player);
        // Asserting the video view is visible first makes an image page fail here instead of
        // returning whatever URL the hidden player still holds.
        assertEquals(View.VISIBLE, video.getVisibility());
        return (String) video.jzDataSource.getCurrentUrl();
    }

    static String title(Activity player) {
        return ((TextView) ((ViewGroup) player.findViewById(R.id.tb)).findViewById(R.id.tv_tb_title)).getText().toString();
    }

    /**
     * A plain functional interface, so loop can take lambdas without extra imports.
     */
    interface Condition {
        boolean met();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    private static void loop(Condition condition) throws Exception {
        // At most 1000 rounds of 10 ms, about 10 s; idle runs the queued main-looper tasks, and
        // the sleep gives the recorder's background work time to progress.
        for (int i = 0; i < 1000 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more, so a timeout fails the test instead of returning silently.
        assertTrue(condition.met());
    }
}
