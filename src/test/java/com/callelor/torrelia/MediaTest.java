package com.callelor.torrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.callelor.torrelia.activity.AudioPlayActivity;
import com.callelor.torrelia.activity.MyTaskDetailsActivity;
import com.callelor.torrelia.activity.PlayerADActivity;
import com.callelor.torrelia.activity.PlayerActivity;
import com.callelor.torrelia.activity.PlayerImageActivity;
import com.callelor.torrelia.activity.PlayerUploadActivity;
import com.callelor.torrelia.adapter.GridImageAdapter;
import com.callelor.torrelia.audio.VoiceRecordFile;
import com.callelor.torrelia.audio.callback.RecordCallback;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.entity.Task.TaskModel.PdtSplImages.TimeInfo;
import com.callelor.torrelia.entity.User;
import com.alvolio.android.open.tool.JsonUtils;
import com.luck.picture.lib.config.PictureMimeType;
import com.youth.banner.Banner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import cn.jzvd.JzvdStd;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    // J-99: sample media from a detail screen; the pager opens on the tapped item, title by role.
    @Test
    public void adPlayerOpensTappedSampleWithRoleTitle() throws Exception {
        UserCache.update(host, JsonUtils.fromJson("{\"role\":95}", User.class));
        ArrayList<TimeInfo> samples = new ArrayList<>(Arrays.asList(
                info("{\"original_url\":\"a.jpg\"}"), info("{\"original_url\":\"b.jpg\",\"video_url\":\"b.mp4\"}")));
        PlayerADActivity.startActivity(host, samples, 1);
        PlayerADActivity player = Robolectric.buildActivity(PlayerADActivity.class, started()).setup().get();

        View page = page(player, 1);
        assertEquals(View.GONE, page.findViewById(R.id.iv_image).getVisibility());
        assertEquals("b.mp4", url(page));
        assertEquals("报修画面", title(player));
    }

    // J-100: checked content: sound wins over video, a marked video over the plain one.
    @Test
    public void contentPlayerPrefersSoundThenMarkedVideo() throws Exception {
        ArrayList<TimeInfo> content = new ArrayList<>(Arrays.asList(
                info("{\"video_url\":\"v.mp4\",\"sound_url\":\"s.mp3\"}"),
                info("{\"video_url\":\"v.mp4\",\"video_marking_path\":\"m.mp4\"}"),
                info("{\"thumbnail_url\":\"t.jpg\"}")));
        PlayerActivity.startActivity(host, content, 0);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started()).setup().get();
        assertEquals("s.mp3", url(page(player, 0)));
        scrollTo(player, 1);
        assertEquals("m.mp4", url(page(player, 1)));
        scrollTo(player, 2);
        assertEquals(View.VISIBLE, page(player, 2).findViewById(R.id.iv_image).getVisibility());
    }

    // J-101: a captured photo shows as a picture (loaded by Glide), a captured video plays.
    @Test
    public void uploadPlayerShowsCapturedPhotoAndVideo() throws Exception {
        ArrayList<MediaInfo> media = new ArrayList<>(Arrays.asList(
                media(png("photo.png"), PictureMimeType.ofImage()), media("/sdcard/v.mp4", PictureMimeType.ofVideo())));
        PlayerUploadActivity.startActivity(host, media, 0);
        PlayerUploadActivity player = Robolectric.buildActivity(PlayerUploadActivity.class, started()).setup().get();
        ImageView image = page(player, 0).findViewById(R.id.iv_image);
        loop(() -> image.getDrawable() != null);
        scrollTo(player, 1);
        assertEquals("/sdcard/v.mp4", url(page(player, 1)));
    }

    // J-102: a task without sample images shows its logo; tapping the banner opens the image pager.
    @Test
    public void logoBannerOpensImagePager() throws Exception {
        UserCache.update(host, JsonUtils.fromJson("{\"role\":1}", User.class));
        String logo = png("logo.png");
        Task.TaskModel task = JsonUtils.fromJson("{\"id\":7,\"task_type\":\"Rush\",\"status\":2,\"logo_url\":\"" + logo + "\"}", Task.TaskModel.class);
        Intent details = new Intent(host, MyTaskDetailsActivity.class).putExtra("taskDetails", task);
        MyTaskDetailsActivity screen = Robolectric.buildActivity(MyTaskDetailsActivity.class, details).setup().get();
        Banner banner = screen.findViewById(R.id.banner);
        loop(() -> findImage(banner) != null);
        findImage(banner).performClick();

        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerImageActivity.class.getName(), intent.getComponent().getClassName());
        PlayerImageActivity player = Robolectric.buildActivity(PlayerImageActivity.class, intent).setup().get();
        ImageView image = page(player, 0).findViewById(R.id.iv_image);
        loop(() -> image.getDrawable() != null);
        assertEquals("广告画面", title(player));
    }

    // J-103: tapping a recorded clip in the capture grid plays it; the close button leaves.
    @Test
    public void audioTileOpensAudioPlayer() throws Exception {
        File clip = new File(host.getFilesDir(), "clip.mp3");
        Files.write(clip.toPath(), new byte[]{1, 2});
        RecyclerView grid = new RecyclerView(host);
        grid.setLayoutManager(new LinearLayoutManager(host));
        GridImageAdapter adapter = new GridImageAdapter(host, new GridImageAdapter.AddPicListener() {
            @Override
            public void onAddClick() {
            }
        });
        adapter.setItemClickListener((position, v) -> { });
        adapter.setList(new ArrayList<>(Arrays.asList(media(clip.getPath(), PictureMimeType.ofAudio()))));
        grid.setAdapter(adapter);
        host.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        grid.getChildAt(0).performClick();

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(clip.getPath(), intent.getStringExtra("path"));
        AudioPlayActivity player = Robolectric.buildActivity(AudioPlayActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.vvAudio);
        assertEquals(clip.getPath(), shadowOf(video).getVideoPath());
        player.findViewById(R.id.ivBack).performClick();
        assertTrue(player.isFinishing());
    }

    // J-104: the microphone's samples reach the file the recorder names; the volume is their RMS.
    @Test
    public void recorderWritesMicrophoneSamples() throws Exception {
        final short[] samples = {300, -400, 300, -400};
        final AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                if (reads.getAndIncrement() > 0) {
                    return 0;
                }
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
        assertEquals(1, started.get());
        loop(() -> volume.get() > 0);
        recorder.stop();
        File file = new File(recorder.getAbsolutePath());
        loop(() -> file.length() == 8);
        assertEquals(353, volume.get());
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals("[44, 1, 112, -2, 44, 1, 112, -2]", Arrays.toString(bytes));
    }

    private static TimeInfo info(String json) {
        return JsonUtils.fromJson(json, TimeInfo.class);
    }

    private static MediaInfo media(String path, int mimeType) {
        return new MediaInfo(path, "", "", 3000, false, false, 0, 0, mimeType, "", false, 0, 0, 0, 0, 0);
    }

    private String png(String name) throws Exception {
        File file = new File(host.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        return file.getPath();
    }

    private Intent started() {
        return shadowOf(host).getNextStartedActivity();
    }

    private static View page(Activity player, int position) throws Exception {
        RecyclerView list = player.findViewById(R.id.rvPlayList);
        loop(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void scrollTo(Activity player, int position) {
        ((RecyclerView) player.findViewById(R.id.rvPlayList)).scrollToPosition(position);
    }

    private static String url(View page) {
        JzvdStd video = page.findViewById(R.id.video_player);
        assertEquals(View.VISIBLE, video.getVisibility());
        return (String) video.jzDataSource.getCurrentUrl();
    }

    private static String title(Activity player) {
        return ((TextView) ((ViewGroup) player.findViewById(R.id.tb)).findViewById(R.id.tv_tb_title)).getText().toString();
    }

    private static ImageView findImage(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView && child.hasOnClickListeners()) {
                return (ImageView) child;
            }
            if (child instanceof ViewGroup && findImage((ViewGroup) child) != null) {
                return findImage((ViewGroup) child);
            }
        }
        return null;
    }

    interface Condition {
        boolean met();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    private static void loop(Condition condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.met());
    }
}
