/*
 * Drives task and repair-order execution through the real screens: login, tab and row, shots
 * through the picture selector, audio recording, drafts and uploads. Each test then checks the
 * server's task status and request log, the LitePal tables and the files on storage. setUp gives
 * every test the same device: its position, its camera size, its image quality and a real-time
 * microphone. main keeps the home screen from the last login, so later steps can return to its
 * lists. The helpers below find views by walking the view tree, build started activities from
 * their recorded intents and answer dialogs as they appear.
 */
package com.callelor.torrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.callelor.torrelia.activity.ExecutionFixActivity;
import com.callelor.torrelia.activity.ExecutionTaskActivity;
import com.callelor.torrelia.activity.AudioPlayActivity;
import com.callelor.torrelia.activity.PlayerUploadActivity;
import com.callelor.torrelia.activity.TaskUploadActivity;
import com.callelor.torrelia.audio.VoiceRecordFile;
import com.callelor.torrelia.common.ImageQuality;
import com.callelor.torrelia.common.TaskUploadQueueHelper;
import com.callelor.torrelia.entity.ErrorRecord;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.entity.TaskUploadQueue;
import com.callelor.torrelia.support.AppRule;
import com.callelor.torrelia.widget.OptionsDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import standin.appserver.Request;

/** Executing tasks and repair orders: shooting, drafts and uploads against the stand-in server (J-34, J-49 … J-63). */
@RunWith(RobolectricTestRunner.class)
public class ExecutionTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * The application context, used for the preferences, the queue and the storage paths.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by open or by a direct login, and then reused by tab and row.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // The device: a fix at the slots, a camera of 4000 px, and the 原图 setting (no quality rules).
        moveTo(39.983);
        // The camera reports a picture size of 4000x3000.
        Camera camera = Camera.open();
        camera.getParameters().set("picture-size-values", "4000x3000");
        camera.release();
        PrefsHelper.setImageQuality(context, ImageQuality.ORIGINAL_IMAGE);
        // A microphone delivers its samples in real time: 44100 a second. (Faster, the recorder's volume bars would
        // flood the main looper, whose frames advance the clock, so the dialog's clock would run ahead.)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                try {
                    // Each read takes as long as its samples would last: 4410 samples take 100 ms.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    // Being interrupted ends the read with no samples.
                    return 0;
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Removes the microphone source, so it does not outlast this test.
        ShadowAudioRecord.clearSource();
    }

    // J-34, J-50: a monitoring task shot by its rule (landscape prompt) and uploaded at once to the task endpoint.
    @Test
    public void j34TaskShotByRuleAndUploaded() throws Exception {
        ExecutionTaskActivity screen = open("13800000006", null, 1001, ExecutionTaskActivity.class);
        // Option null lets tapAdd accept the rule's prompt; the rule needs two shots.
        shoot(screen, grid(screen, 0), "a.jpg", null);
        shoot(screen, grid(screen, 0), "b.jpg", null);
        upload(screen, 1001);

        Request sent = app.server().requests("/api/task/upload").get(0);
        assertEquals("901", sent.param("campaign_id"));
        assertEquals(2, sent.files("file").size());
        // The shoot scene sent names the rule 全景.
        assertTrue(sent.param("shoot_scene").contains("全景"));
        // A task upload carries no repair result.
        assertNull(sent.param("fix_result"));
        assertTrue(screen.isFinishing());
    }

    // J-55, J-58, J-62: a task draft (with a slot change) saved, then sent from the task-upload page, whose row is
    // the user's task row (已保存).
    @Test
    public void j62TaskDraftSavedThenUploadedFromTaskUploadPage() throws Exception {
        ExecutionTaskActivity screen = open("13800000006", null, 1001, ExecutionTaskActivity.class);
        shoot(screen, grid(screen, 0), "a.jpg", null);
        shoot(screen, grid(screen, 0), "b.jpg", null);
        // Ticking cb_shift shows the field for the new slot number.
        screen.findViewById(R.id.cb_shift).performClick();
        ((EditText) screen.findViewById(R.id.et_shifted_slotno)).setText("S1001-B");
        screen.findViewById(R.id.btn_upload_later).performClick();
        AppRule.waitFor(screen::isFinishing);
        // Saving a draft leaves the server's task at status 3 and its two files in MediaInfo.
        assertEquals(3, status(1001));
        assertEquals(2, LitePal.findAll(MediaInfo.class).size());

        main.findViewById(R.id.nav_item_personal_center).performClick();
        AppRule.waitFor(() -> main.findViewById(R.id.ll_task_upload) != null);
        main.findViewById(R.id.ll_task_upload).performClick();
        TaskUploadActivity page = Robolectric.buildActivity(TaskUploadActivity.class,
                AppRule.waitForStart(TaskUploadActivity.class)).setup().get();
        // The row shows 已保存 once its draft is saved.
        assertTrue(row(page, 1001).findViewById(R.id.tv_saved).isShown());
        page.findViewById(R.id.tv_only_task_uploads).performClick();
        confirm();
        AppRule.waitFor(() -> status(1001) == 4);
        Request sent = app.server().requests("/api/task/upload").get(0);
        // The shift flag and the new slot travel with the upload sent from the draft.
        assertEquals("1", sent.param("shift_flag"));
        assertEquals("S1001-B", sent.param("shifted_slotno"));
        assertEquals(2, sent.files("file").size());
        // The queue is emptied after the upload.
        AppRule.waitFor(() -> LitePal.findAll(TaskUploadQueue.class).isEmpty());
    }

    // J-49, J-53 … J-56, J-60, J-101: a repair draft (result, memo) saved (the row shows 已保存) and restored without
    // its changed file, then uploaded at once; a shot tapped shows in the player.
    @Test
    public void j49RepairDraftRestoredWithoutChangedFilesThenUploaded() throws Exception {
        ExecutionFixActivity screen = open("13800000096", "执行中", 2002, ExecutionFixActivity.class);
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.rv_upload_file);
        // Takes three photos through the 拍照 option.
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            shoot(screen, grid, name, "拍照");
        }
        // Tapping the first tile opens the player, which shows the photo once it has loaded.
        tile(grid, 0).performClick();
        PlayerUploadActivity player = Robolectric.buildActivity(PlayerUploadActivity.class,
                AppRule.waitForStart(PlayerUploadActivity.class)).setup().get();
        ImageView picture = MediaTest.page(player, 0).findViewById(R.id.iv_image);
        AppRule.waitFor(() -> picture.getDrawable() != null);
        // Deletes the third shot before saving.
        tile(grid, 2).findViewById(R.id.ll_del).performClick();
        // Result tile 0 is sent as fix_result 0.
        tile(((RecyclerView) screen.findViewById(R.id.rv_result)), 0).performClick();
        ((EditText) screen.findViewById(R.id.et_task_shoot_memo)).setText("已更换灯管");
        screen.findViewById(R.id.btn_upload_later).performClick();
        AppRule.waitFor(screen::isFinishing);
        AppRule.waitFor(() -> row(main, 2002).findViewById(R.id.tv_saved).isShown());
        // Deleting a tile also deletes its file.
        assertFalse(shot("c.jpg").exists());
        // Overwrites b.jpg with one byte, so it no longer matches what the draft recorded.
        Files.write(shot("b.jpg").toPath(), new byte[]{9});

        // mobile null reuses main, so no new login happens.
        ExecutionFixActivity again = open(null, "执行中", 2002, ExecutionFixActivity.class);
        // The restore drops the changed file from the draft and deletes it from storage.
        assertFalse(shot("b.jpg").exists());
        assertEquals("已更换灯管", ((EditText) again.findViewById(R.id.et_task_shoot_memo)).getText().toString());
        // Two items remain: the one kept shot and the add tile, matching the single file sent
        // below.
        assertEquals(2, ((RecyclerView) again.findViewById(R.id.rv_upload_file)).getAdapter().getItemCount());
        upload(again, 2002);
        Request sent = app.server().requests("/api/fix/upload").get(0);
        assertEquals("0", sent.param("fix_result"));
        assertEquals(1, sent.files("file").size());
        assertTrue(LitePal.findAll(TaskUploadQueue.class).isEmpty());
    }

    // J-59: a repair draft of a to-do order saved (the order moves to 执行中) and bulk-uploaded from that list.
    @Test
    public void j59RepairDraftBulkUploadedFromList() throws Exception {
        ExecutionFixActivity screen = open("13800000096", null, 2001, ExecutionFixActivity.class);
        shoot(screen, (RecyclerView) screen.findViewById(R.id.rv_upload_file), "a.jpg", "拍照");
        // Result tile 2 is sent as fix_result 2.
        tile(((RecyclerView) screen.findViewById(R.id.rv_result)), 2).performClick();
        screen.findViewById(R.id.btn_upload_later).performClick();
        // Saving the draft moves the order to status 3, so it appears under 执行中.
        AppRule.waitFor(() -> status(2001) == 3);

        tab(main, "执行中");
        // Waits for the order's row so that the list and its bulk-upload button are shown.
        row(main, 2001);
        // The bulk-upload button is the shown TextView with id tv_only_task_uploads.
        views(main.getWindow().getDecorView(), TextView.class).stream()
                .filter(v -> v.getId() == R.id.tv_only_task_uploads && v.isShown()).findFirst().get().performClick();
        confirm();
        AppRule.waitFor(() -> status(2001) == 4);
        assertEquals("2", app.server().requests("/api/fix/upload").get(0).param("fix_result"));
    }

    // J-51, J-104, J-103: an audio clip recorded for a sound rule; a clip shorter than the rule's 5 s is refused and
    // deleted; the clip tapped plays in the audio player.
    @Test
    public void j51AudioRecordedForSoundRule() throws Exception {
        // Task 7203's first rule takes sound.
        ExecutionTaskActivity screen = open("13800000006", null, 7203, ExecutionTaskActivity.class);
        RecyclerView grid = grid(screen, 0);
        // Three seconds fall short of the rule's 5 s, so the clip is refused and deleted.
        File shortClip = record(screen, grid, 3);
        assertEquals("拍摄时间至少5秒，不符合拍摄要求，请重新拍摄！", ShadowToast.getTextOfLatestToast());
        assertFalse(shortClip.exists());
        // The delete button of tile 1 stays hidden, because no clip was kept.
        assertEquals(View.INVISIBLE, tile(grid, 1).findViewById(R.id.ll_del).getVisibility());

        // Six seconds pass the rule, and the clip stays.
        File clip = record(screen, grid, 6);
        assertTrue(clip.exists());
        assertEquals(View.VISIBLE, tile(grid, 1).findViewById(R.id.ll_del).getVisibility());
        tile(grid, 1).performClick();
        AudioPlayActivity player = Robolectric.buildActivity(AudioPlayActivity.class,
                AppRule.waitForStart(AudioPlayActivity.class)).setup().get();
        // The player plays the recorded file's path.
        assertEquals(clip.getPath(), shadowOf((VideoView) player.findViewById(R.id.vvAudio)).getVideoPath());
        player.findViewById(R.id.ivBack).performClick();
        assertTrue(player.isFinishing());
    }

    // J-52: with a quality setting, photos are scaled to it and videos compressed before they are filed.
    @Test
    public void j52PhotosResizedAndVideosCompressed() throws Exception {
        // GENERAL quality makes the app resize photos and compress videos.
        PrefsHelper.setImageQuality(context, ImageQuality.GENERAL);
        ExecutionTaskActivity screen = open("13800000006", null, 7201, ExecutionTaskActivity.class);
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.rv_upload_file);
        shoot(screen, grid, "a.jpg", "拍照");
        // The video's metadata is set at its path: 1920x1080.
        File video = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/.video/v.mp4");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        shoot(screen, grid, "v.mp4", "视频");
        // Two files plus the add tile make three items.
        AppRule.waitFor(() -> grid.getAdapter().getItemCount() == 3);
        screen.findViewById(R.id.btn_upload_later).performClick();
        AppRule.waitFor(screen::isFinishing);

        List<MediaInfo> saved = LitePal.findAll(MediaInfo.class);
        // The 1600x1200 photo is stored as 800x600, and the 1920x1080 video as 640x360; both keep
        // their aspect ratio.
        assertEquals(800, saved.get(0).getWidth());
        assertEquals(600, saved.get(0).getHeight());
        assertEquals(640, saved.get(1).getWidth());
        assertEquals(360, saved.get(1).getHeight());
        // The compressed video exists as a file.
        assertTrue(new File(saved.get(1).getCompressPath()).isFile());
    }

    // J-57: leaving without saving deletes the shots and keeps no draft.
    @Test
    public void j57LeavingWithoutSavingDeletesShots() throws Exception {
        ExecutionFixActivity screen = open("13800000096", null, 2001, ExecutionFixActivity.class);
        shoot(screen, (RecyclerView) screen.findViewById(R.id.rv_upload_file), "a.jpg", "拍照");
        // Going back without saving deletes the shot and queues no draft.
        screen.onBackPressed();
        assertFalse(shot("a.jpg").exists());
        assertTrue(LitePal.findAll(TaskUploadQueue.class).isEmpty());
    }

    // J-63, J-13: a refused upload shows the support phone in an error popup and is reported.
    @Test
    public void j63RefusedUploadShowsSupportPhone() {
        ExecutionTaskActivity screen = open("13800000006", null, 7201, ExecutionTaskActivity.class);
        // Uploading with nothing shot is refused.
        screen.findViewById(R.id.btn_immediately_upload).performClick();
        AppRule.waitFor(() -> !app.server().requests("/api/err").isEmpty());
        String shown = ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tv_error)).getText().toString();
        // The error popup shows the refusal together with the support phone.
        assertTrue(shown, shown.startsWith("请上传拍摄内容") && shown.contains("400-000-0000"));
        // The refusal is also reported, with op_type upload.
        assertEquals("upload", app.server().requests("/api/err").get(0).param("op_type"));
    }

    // J-50, J-13: an upload that gets no response (the server is down) is kept as an error record.
    @Test
    public void uploadWithoutResponseIsRecordedAsError() throws Exception {
        ExecutionFixActivity screen = open("13800000096", null, 2001, ExecutionFixActivity.class);
        shoot(screen, (RecyclerView) screen.findViewById(R.id.rv_upload_file), "a.jpg", "拍照");
        tile(((RecyclerView) screen.findViewById(R.id.rv_result)), 0).performClick();
        // With the server stopped, the upload gets no response and is kept as an ErrorRecord.
        app.server().stop();
        screen.findViewById(R.id.btn_immediately_upload).performClick();
        AppRule.waitFor(() -> !LitePal.findAll(ErrorRecord.class).isEmpty());
        assertEquals("upload", LitePal.findAll(ErrorRecord.class).get(0).getOp_type());
    }

    // J-61: the preferences queue keeps one draft per campaign and at most 50.
    @Test
    public void j61QueueKeepsOnePerCampaignUpToFifty() {
        TaskUploadQueueHelper queue = TaskUploadQueueHelper.getInstance();
        // Campaigns 0 to 49 fill the queue to its limit of 50.
        for (int i = 0; i < 50; i++) {
            assertTrue(queue.uploadLater(context, draft(i, "first")));
        }
        // A 51st draft is refused.
        assertFalse(queue.uploadLater(context, draft(50, "over")));
        // Removing campaign 7 leaves 49.
        queue.remove(context, 7);
        // Campaign 3 is already queued, so its new draft replaces the old one; the size stays 49
        // and the new one is last, at index 48.
        assertTrue(queue.uploadLater(context, draft(3, "again")));
        List<TaskUploadQueue> kept = queue.getUploadQueue(context);
        assertEquals(49, kept.size());
        assertEquals("again", kept.get(48).getShoot_memo());
    }

    // Rules: each shoot rule needs its count before an upload; none is sent short.
    @Test
    public void uploadNeedsEveryRuleCount() throws Exception {
        ExecutionTaskActivity screen = open("13800000006", null, 1001, ExecutionTaskActivity.class);
        // One shot is too few for the rule, which needs two.
        shoot(screen, grid(screen, 0), "a.jpg", null);
        screen.findViewById(R.id.btn_immediately_upload).performClick();
        AppRule.waitFor(() -> "全景,拍摄的影像文件数不足".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.server().requests("/api/task/upload").isEmpty());
    }

    // Rules: a slot with a limited range refuses an upload from farther away.
    @Test
    public void uploadRefusedBeyondLimitedRange() throws Exception {
        ExecutionTaskActivity screen = open("13800000006", null, 7202, ExecutionTaskActivity.class);
        shoot(screen, (RecyclerView) screen.findViewById(R.id.rv_upload_file), "a.jpg", "拍照");
        // 0.01 degree of latitude north is about 1113 m, far beyond the slot's 100 m.
        moveTo(39.993);
        screen.findViewById(R.id.btn_immediately_upload).performClick();
        AppRule.waitFor(() -> "距离点位位置大于100米,不能执行任务".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.server().requests("/api/task/upload").isEmpty());
    }

    // Rules: a repair order with a limited range (100 m) is not opened from farther away.
    @Test
    public void repairRefusedBeyondLimitedRange() {
        moveTo(39.993);
        main = app.login("13800007200", AppRule.PASSWORD);
        tab(main, "执行中");
        row(main, 7250).findViewById(R.id.btn_operate).performClick();
        assertEquals("距离点位位置大于100米,不能执行任务", ShadowToast.getTextOfLatestToast());
        // No screen was started for the refused order.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // Rules: 未修复 needs a memo, and a file over the account's size limit (1 MB) blocks the draft.
    @Test
    public void draftNeedsMemoForUnrepairedAndFilesWithinSizeLimit() throws Exception {
        ExecutionFixActivity screen = open("13800007200", "执行中", 7250, ExecutionFixActivity.class);
        // A name starting with big gets a 2 MB file, above this account's 1 MB limit.
        shoot(screen, (RecyclerView) screen.findViewById(R.id.rv_upload_file), "big.jpg", "拍照");
        // Result tile 1 is 未修复, which needs a memo.
        tile(((RecyclerView) screen.findViewById(R.id.rv_result)), 1).performClick();
        screen.findViewById(R.id.btn_upload_later).performClick();
        assertEquals("请填写未修复原因", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_task_shoot_memo)).setText("灯箱已拆除");
        screen.findViewById(R.id.btn_upload_later).performClick();
        // With the memo given, the size check refuses next, and no draft is saved.
        assertEquals("有1个影像文件超过1M,请重新拍摄或更换设备拍摄", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertTrue(LitePal.findAll(TaskUploadQueue.class).isEmpty());
    }

    // ---- navigation and the devices ----

    /** Logs in (unless mobile is null), picks the home tab and taps 执行 on the row; returns the screen opened. */
    private <T extends Activity> T open(String mobile, String tab, int id, Class<T> screen) {
        // Without a mobile the current main is reused, so earlier drafts and state stay in place.
        if (mobile != null) {
            main = app.login(mobile, AppRule.PASSWORD);
        }
        if (tab != null) {
            tab(main, tab);
        }
        row(main, id).findViewById(R.id.btn_operate).performClick();
        // The tap only records the start; the screen is built from the recorded intent.
        return Robolectric.buildActivity(screen, AppRule.waitForStart(screen)).setup().get();
    }

    private static void tab(Activity main, String title) {
        // Selects the tab with the title given in any shown TabLayout; it returns false until the
        // tabs have loaded, so the wait retries.
        AppRule.waitFor(() -> {
            for (TabLayout tabs : views(main.getWindow().getDecorView(), TabLayout.class)) {
                for (int i = 0; tabs.isShown() && i < tabs.getTabCount(); i++) {
                    if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                        tabs.getTabAt(i).select();
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /** The shown list row of the task or order, once loaded. */
    private static View row(Activity activity, int id) {
        // Scrolls to the row and takes its view once it is bound; an unbound row leaves null, so
        // the wait tries again. Every item in these lists is read as a Task.TaskModel.
        View[] row = new View[1];
        AppRule.waitFor(() -> {
            for (RecyclerView list : views(activity.getWindow().getDecorView(), RecyclerView.class)) {
                if (list.isShown() && list.getAdapter() instanceof BaseQuickAdapter) {
                    List<?> data = ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData();
                    for (int i = 0; i < data.size(); i++) {
                        if (((Task.TaskModel) data.get(i)).getId() == id) {
                            list.scrollToPosition(i);
                            row[0] = list.findViewHolderForAdapterPosition(i) == null ? null : list.findViewHolderForAdapterPosition(i).itemView;
                        }
                    }
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** The grid of the index-th shoot rule. */
    private static RecyclerView grid(Activity screen, int index) {
        // Only the shown rule grids count, so the index counts visible rules.
        List<RecyclerView> grids = views(screen.findViewById(R.id.ll_task), RecyclerView.class);
        grids.removeIf(grid -> !grid.isShown());
        return grids.get(index);
    }

    private static View tile(RecyclerView grid, int position) {
        // Waits until the tile is bound before returning its view.
        AppRule.waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the grid's add tile, goes through the prompt or the option, and takes a shot of the placed file. */
    private void shoot(Activity screen, RecyclerView grid, String name, String option) throws IOException {
        // Places the file where the camera would have written it, so the selector returns it as
        // the shot.
        File placed = new File(PictureSelector.cameraDir(), name);
        placed.getParentFile().mkdirs();
        if (name.endsWith(".jpg")) {
            // Photos are 1600x1200 JPEGs; a name starting with big is overwritten with 2 MB of
            // zeros; other files get 64 KB of zeros.
            ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", placed);
            if (name.startsWith("big")) {
                Files.write(placed.toPath(), new byte[2 * 1024 * 1024]);
            }
        } else {
            Files.write(placed.toPath(), new byte[64 * 1024]);
        }
        tapAdd(screen, grid, option);
        // Waits until the capture has been started for a result.
        AppRule.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        // The same start is also queued as a plain started activity; taking it here keeps later
        // waitForStart calls from finding it.
        shadowOf(screen).getNextStartedActivity();
        // Runs the picture selector on the camera intent and feeds its result code and intent back
        // to the screen.
        Activity picker = Robolectric.buildActivity(PictureSelectorActivity.class, camera.intent).setup().get();
        shadowOf(screen).receiveResult(camera.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Runs the work that the result posts to the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the grid's add tile and answers the prompt (OK) or the options (the one named) until a capture opens. */
    private static void tapAdd(Activity screen, RecyclerView grid, String option) {
        // Drains earlier for-result starts, so that the peek below sees only the start caused by
        // this tap.
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
            // earlier starts, recorded for every activity
        }
        // Remembers the dialog already showing, so that only a new one is answered.
        Dialog[] answered = {ShadowDialog.getLatestDialog()};
        // The add tile is the last item of the grid.
        tile(grid, grid.getAdapter().getItemCount() - 1).findViewById(R.id.fiv).performClick();
        AppRule.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A new AlertDialog is accepted; a new OptionsDialog gets a click on the row whose
            // first TextView matches the option.
            if (dialog != answered[0] && dialog instanceof AlertDialog && dialog.isShowing()) {
                answered[0] = dialog;
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (dialog != answered[0] && dialog instanceof OptionsDialog && dialog.isShowing()) {
                answered[0] = dialog;
                ViewGroup options = dialog.findViewById(R.id.recycler_view);
                for (int i = 0; i < options.getChildCount(); i++) {
                    if (views(options.getChildAt(i), TextView.class).get(0).getText().toString().equals(option)) {
                        options.getChildAt(i).performClick();
                    }
                }
            }
            // Done once a capture has started or the audio recorder fragment has been added.
            return shadowOf(screen).peekNextStartedActivityForResult() != null
                    || ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentByTag("AudioDialogFragment") != null;
        });
    }

    /** Records a clip of the given seconds with the recorder dialog; returns the recorded file. */
    private File record(Activity screen, RecyclerView grid, int seconds) throws InterruptedException {
        Thread.sleep(500); // the add tile drops a tap within 500 ms (wall time) of its last one
        tapAdd(screen, grid, null);
        DialogFragment recorder = (DialogFragment) ((AppCompatActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("AudioDialogFragment");
        View button = recorder.getView().findViewById(R.id.ivAudioStatus);
        File dir = new File(VoiceRecordFile.storagePath);
        // Lists the files present before recording, so that the new clip can be found afterwards.
        List<String> before = dir.exists() ? Arrays.asList(dir.list()) : new ArrayList<>();
        button.performClick();
        // Looper frames advance the clock, so idling is what lets the recording run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 1));
        // The clip is the file not present before; get() fails if none appeared.
        File clip = Arrays.stream(dir.listFiles()).filter(file -> !before.contains(file.getName())).findFirst().get();
        button.performClick();
        // The second tap stops recording; the wait lasts until the recorder dialog has gone.
        AppRule.waitFor(() -> !recorder.isAdded());
        // A short idle lets the work after stopping run before the caller checks the toast and the
        // files.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return clip;
    }

    /** Taps 立即上传 and waits until the server has the row uploaded (status 4). */
    private void upload(Activity screen, int id) {
        screen.findViewById(R.id.btn_immediately_upload).performClick();
        // Status 4 marks the row as uploaded on the server; the screen closes afterwards.
        AppRule.waitFor(() -> status(id) == 4);
        AppRule.waitFor(screen::isFinishing);
    }

    private static void confirm() {
        // Accepts the confirmation dialog that bulk uploads show.
        AppRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The device's position: at the slots' longitude, at the latitude given. */
    private void moveTo(double latitude) {
        // Longitude stays at 116.316, so only the latitude moves the device.
        AppRule.locate(latitude, 116.316);
    }

    private int status(int id) {
        // Reads the task's status from the server's store.
        return app.server().task(id).get("status").getAsInt();
    }

    private File shot(String name) {
        // Shots are kept in the .picture folder under the package name on external storage.
        return new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/.picture/" + name);
    }

    /**
     * A draft needs only its campaign id and memo for the queue checks.
     */
    private static TaskUploadQueue draft(int campaign, String memo) {
        TaskUploadQueue queue = new TaskUploadQueue();
        queue.setCampaignId(campaign);
        queue.setShoot_memo(memo);
        return queue;
    }

    /**
     * Walks depth first and collects only the views of the given type, the root included.
     */
    private static <V extends View> List<V> views(View root, Class<V> type) {
        List<V> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }
}
