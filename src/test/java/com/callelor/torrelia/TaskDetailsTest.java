package com.callelor.torrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.callelor.torrelia.activity.ContentCheckActivity;
import com.callelor.torrelia.activity.ExecutionTaskActivity;
import com.callelor.torrelia.activity.MyTaskDetailsActivity;
import com.callelor.torrelia.activity.PlayerADActivity;
import com.callelor.torrelia.activity.PlayerActivity;
import com.callelor.torrelia.activity.PlayerImageActivity;
import com.callelor.torrelia.activity.WebPageActivity;
import com.callelor.torrelia.adapter.TaskAdapter;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.entity.TaskSaveAblum;
import com.callelor.torrelia.entity.TaskUploadQueue;
import com.callelor.torrelia.support.AppRule;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.luck.picture.lib.config.PictureMimeType;
import com.youth.banner.Banner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.litepal.LitePal;

import standin.appserver.Request;

/** Monitoring tasks from their details on: J-31 … J-41 (without J-34), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailsTest {

    private static final String MONITOR = "13800000006";
    private static final String SUPERVISOR = "13800000005";
    private static final String REVIEWER = "13800000004";

    /** A picture on the device's disk, which the media URLs of tasks 6203 and 6204 name. */
    private static final String PICTURE = picture();

    /** The seed plus the monitor's to-execute tasks 6201 (at the device's position) and 6202 (about 11 km off,
     *  with a live broadcast), both limited to 500 m; uploaded task 6203 with sample media (a picture, a video)
     *  and content (a video with its sound on each of two days); to-execute task 6204 with only a logo. */
    @Rule
    public final AppRule app = new AppRule(AppRule.seed().replace("\"tasks\": [", "\"tasks\": ["
            + task(6201, 39.915119, 116.403963, "") + "," + task(6202, 39.983, 116.316, "/live/6202") + ","
            + task(6203, 39.983, 116.316, "").replace("\"status\":7", "\"status\":4").replace("[]}",
                    "[],\"pdt_sample_images\":[{\"timeline\":\"2026-12-01\",\"time_info\":[{\"original_url\":\"" + PICTURE
                    + "\"},{\"video_url\":\"sample.mp4\"}]}],\"pdt_spl_images\":[{\"timeline\":\"2026-12-05\","
                    + "\"time_info\":[{\"video_url\":\"v.mp4\",\"sound_url\":\"s.mp3\"}]},{\"timeline\":\"2026-12-06\","
                    + "\"time_info\":[{\"video_url\":\"w.mp4\",\"sound_url\":\"t.mp3\"}]}]}") + ","
            + task(6204, 39.983, 116.316, "").replace("[]}", "[],\"logo_url\":\"" + PICTURE + "\"}") + ","));

    private static String picture() {
        try {
            File file = File.createTempFile("picture", ".png");
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", file);
            file.deleteOnExit();
            return file.getPath();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String task(int id, double lat, double lng, String broadcasting) {
        return "{\"id\":" + id + ",\"campaign\":" + id + ",\"campaign_name\":\"限距任务\",\"task_type\":\"Assign\",\"status\":7,"
                + "\"take_start\":\"2026-12-01 00:00:00\",\"take_end\":\"2027-12-31 23:59:59\",\"price\":\"30\","
                + "\"locate_1\":\"限距点" + id + "\",\"broadcasting\":\"" + (broadcasting.isEmpty() ? ""
                : System.getProperty("torrelia.server") + broadcasting) + "\",\"servant_id\":\"103\","
                + "\"servant_name\":\"王监测\",\"latitude\":" + lat + ",\"longitude\":" + lng + ",\"limited_range\":500,"
                + "\"slot_no\":\"S" + id + "\",\"status_change_history\":[]}";
    }

    /** J-31: a to-execute row opens the task's details with its data, history and the monitor's buttons. */
    @Test
    public void j31OpenMyTaskDetails() {
        MyTaskDetailsActivity details = details(app.login(MONITOR, AppRule.PASSWORD), 1001);

        assertEquals("1001", text(details, R.id.tv_task_id));
        assertEquals("¥ 30.00", text(details, R.id.tv_price));
        assertEquals("冬季品牌推广", text(details, R.id.tv_campaign_name));
        assertEquals("北方饮品", text(details, R.id.tv_advertiser_name));
        assertEquals("S1001", text(details, R.id.tv_point_number));
        assertEquals("分配给王监测", text(details.findViewById(R.id.recycler_view), R.id.tv_description));
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_task_give_up).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_task_execution).getVisibility());
    }

    /** J-32: the map button offers the installed map app and hands it the route from here to the task. */
    @Test
    public void j32NavigateWithMapApp() {
        PackageInfo baiduMap = new PackageInfo();
        baiduMap.packageName = "com.baidu.BaiduMap";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(baiduMap);
        locateDevice();
        MyTaskDetailsActivity details = details(app.login(MONITOR, AppRule.PASSWORD), 1001);

        details.findViewById(R.id.iv_location).performClick();
        View option = item(ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view), 0);
        assertEquals("百度地图", ((TextView) option).getText().toString());
        option.performClick();

        Intent route = shadowOf(details).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", route.getPackage());
        assertTrue(route.getDataString(), route.getDataString().contains("origin=latlng:39.915119,116.403963"));
        assertTrue(route.getDataString(), route.getDataString().contains("|latlng:39.983,116.316"));
    }

    /** J-33, J-17: give up a to-execute task after confirming, back to the hall tab; status transitions: a second
     *  give-up from the now stale screen is refused and the task stays given up. */
    @Test
    public void j33GiveUpTask() {
        MainActivity main = app.login(MONITOR, AppRule.PASSWORD);
        MyTaskDetailsActivity details = details(main, 1001);

        details.findViewById(R.id.btn_task_give_up).performClick();
        confirm();
        AppRule.waitFor(details::isFinishing);
        assertEquals(10, status(1001));
        assertTrue(main.findViewById(R.id.nav_item_task_hall).isSelected());

        details.findViewById(R.id.btn_task_give_up).performClick();
        confirm();
        AppRule.waitFor(() -> "任务状态已变更，请刷新".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, status(1001));
        assertEquals(2, app.server().task(1001).getAsJsonArray("status_change_history").size());
    }

    /** J-35: the supervisor hands a task to a monitor picked in the distribution dialog. */
    @Test
    public void j35AssignTaskToStaff() {
        MainActivity main = app.login(SUPERVISOR, AppRule.PASSWORD);

        row(main, 1201).findViewById(R.id.btn_operate2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView staff = dialog.findViewById(R.id.recycler_view_task_distribution);
        View monitor = item(staff, 0);
        assertEquals("王监测(13800000006)", text(monitor, R.id.tv_name));
        monitor.performClick();
        dialog.findViewById(R.id.btn_confirm).performClick();

        AppRule.waitFor(() -> !dialog.isShowing());
        Request servants = app.server().requests("/api/servant").get(0);
        assertEquals("Normal", servants.param("type"));
        assertEquals("1201", servants.param("id"));
        assertEquals("Servant", app.server().requests("/api/task/assign").get(0).param("servant_type"));
        assertEquals("103", app.server().task(1201).get("servant_id").getAsString());
    }

    /** J-36: the reviewer rejects an uploaded task in the review panel; a reason is required (blank is refused
     *  before sending), then sent and kept in the history. */
    @Test
    public void j36ReviewRejectsWithReason() {
        MyTaskDetailsActivity details = details(app.login(REVIEWER, AppRule.PASSWORD), 1003);
        assertEquals(View.VISIBLE, details.findViewById(R.id.rl_task_review_operation).getVisibility());
        details.findViewById(R.id.cb_task_review_audit_not_through).performClick();
        ((EditText) details.findViewById(R.id.et_task_review_dismiss_reason)).setText("   ");
        details.findViewById(R.id.btn_task_review_confirm).performClick();

        assertEquals("请输入驳回原因", ShadowToast.getTextOfLatestToast());
        assertTrue(app.server().requests("/api/task/state").isEmpty());

        ((EditText) details.findViewById(R.id.et_task_review_dismiss_reason)).setText("画面模糊");
        details.findViewById(R.id.btn_task_review_confirm).performClick();
        AppRule.waitFor(details::isFinishing);
        JsonObject task = app.server().task(1003);
        assertEquals(6, task.get("status").getAsInt());
        JsonArray history = task.getAsJsonArray("status_change_history");
        assertEquals("画面模糊", history.get(history.size() - 1).getAsJsonObject().get("description").getAsString());
    }

    /** J-37: the quick review dialog; a refusal (it has no reason field) is refused by the server, a pass goes through. */
    @Test
    public void j37QuickReviewDialog() {
        MyTaskDetailsActivity details = details(app.login(REVIEWER, AppRule.PASSWORD), 1003);
        // The first commit never shows btn_task_audit; the dialog is reached through its handler.
        details.findViewById(R.id.btn_task_audit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.ll_refuse).performClick();
        dialog.findViewById(R.id.btn_confirm).performClick();
        AppRule.waitFor(() -> "请填写驳回原因".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, status(1003));

        dialog.findViewById(R.id.ll_pass).performClick();
        dialog.findViewById(R.id.btn_confirm).performClick();
        AppRule.waitFor(() -> !dialog.isShowing());
        assertEquals(5, status(1003));
        assertEquals("1003", app.server().requests("/api/task/state").get(1).param("slot_id"));
    }

    /** J-38, J-100: an uploaded task's content, grouped by day; a shot of the second day opens the player on it,
     *  which plays its sound. */
    @Test
    public void j38CheckUploadedContent() throws Exception {
        MainActivity main = app.login(MONITOR, AppRule.PASSWORD);
        MyTaskDetailsActivity details = details(tab(main, 2), 6203);

        details.findViewById(R.id.btn_check_content).performClick();
        Intent intent = AppRule.waitForStart(ContentCheckActivity.class);
        ContentCheckActivity content = Robolectric.buildActivity(ContentCheckActivity.class, intent).setup().get();
        RecyclerView list = content.findViewById(R.id.recycler_view);
        assertEquals("2026-12-06", ((TextView) item(list, 2)).getText().toString());
        item(list, 3).performClick();

        Intent play = AppRule.waitForStart(PlayerActivity.class);
        assertEquals(1, play.getIntExtra("position", -1));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        assertEquals("t.mp3", MediaTest.url(MediaTest.page(player, 1)));
    }

    /** J-99: the details' banner shows the sample media; a tap opens the player on it, titled for the monitor. */
    @Test
    public void j99SampleMediaPlayer() throws Exception {
        MyTaskDetailsActivity details = details(tab(app.login(MONITOR, AppRule.PASSWORD), 2), 6203);
        tapBanner(details);

        PlayerADActivity player = Robolectric.buildActivity(PlayerADActivity.class,
                AppRule.waitForStart(PlayerADActivity.class)).setup().get();
        assertEquals("广告画面", MediaTest.title(player));
        ImageView image = MediaTest.page(player, 0).findViewById(R.id.iv_image);
        AppRule.waitFor(() -> image.getDrawable() != null);
        MediaTest.scrollTo(player, 1);
        assertEquals("sample.mp4", MediaTest.url(MediaTest.page(player, 1)));
    }

    /** J-102: a task without sample media shows its logo; a tap opens the image pager. */
    @Test
    public void j102LogoOpensImagePager() throws Exception {
        MyTaskDetailsActivity details = details(app.login(MONITOR, AppRule.PASSWORD), 6204);
        tapBanner(details);

        PlayerImageActivity player = Robolectric.buildActivity(PlayerImageActivity.class,
                AppRule.waitForStart(PlayerImageActivity.class)).setup().get();
        ImageView image = MediaTest.page(player, 0).findViewById(R.id.iv_image);
        AppRule.waitFor(() -> image.getDrawable() != null);
    }

    /** J-39: withdraw an uploaded task to shoot it again: its content is dropped and it is to-execute again. */
    @Test
    public void j39WithdrawUploadToReshoot() {
        MainActivity main = app.login(MONITOR, AppRule.PASSWORD);

        row(tab(main, 2), 1003).findViewById(R.id.btn_operate3).performClick();
        confirm();

        AppRule.waitFor(() -> status(1003) == 7);
        assertEquals(0, app.server().task(1003).getAsJsonArray("pdt_spl_images").size());
        AppRule.waitFor(() -> "撤回成功！已放入“待执行”中，请继续执行拍摄。".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** J-40: save the saved draft's videos to the album once; a second tap copies nothing again. */
    @Test
    public void j40SaveShotVideosToAlbum() throws Exception {
        File shot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot1001.mp4");
        Files.write(shot.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        TaskUploadQueue draft = new TaskUploadQueue();
        draft.setAccount(MONITOR);
        draft.setSlotId(1001);
        draft.setCampaignId(901);
        draft.setTaskStatus(7);
        draft.save();
        MediaInfo video = new MediaInfo(shot.getPath(), shot.getPath(), "", 1000, false, false, 0, 0,
                PictureMimeType.ofVideo(), "video/mp4", false, 0, 0, 0, 116.316, 39.983);
        video.setTaskUploadQueue(draft);
        video.save();
        View row = row(app.login(MONITOR, AppRule.PASSWORD), 1001);
        LegacyMediaStore album = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);

        row.findViewById(R.id.btn_save_album).performClick();

        assertEquals("点位编号1001拍摄的视频素材(共1张)已保存至本地相册", ShadowToast.getTextOfLatestToast());
        File copy = new File(Environment.getExternalStorageDirectory(), "video/shot1001.mp4");
        assertTrue(Arrays.equals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(copy.toPath())));
        assertEquals(copy.getAbsolutePath(), album.rows.get(0).getAsString("_data"));
        TaskSaveAblum saved = LitePal.where("taskId = ?", "1001").findFirst(TaskSaveAblum.class);
        assertEquals(Collections.singletonList(video.getFileMd5()), saved.getSaveFileMd5List());
        row.findViewById(R.id.btn_save_album).performClick();
        assertEquals("点位编号1001拍摄的视频素材(共0张)已保存至本地相册", ShadowToast.getTextOfLatestToast());
        assertEquals(1, album.rows.size());
    }

    /** The phone's media store as it treats this app (targetSdk 28, legacy storage): it takes rows naming their
     *  file (_data), which the media store of the SDK-35 test host refuses. */
    public static class LegacyMediaStore extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** J-41: a task with a live broadcast opens it from its location text. */
    @Test
    public void j41WatchLiveBroadcast() {
        row(app.login(MONITOR, AppRule.PASSWORD), 6202).findViewById(R.id.tv_locate).performClick();

        Intent live = AppRule.waitForStart(WebPageActivity.class);
        assertEquals("直播", live.getStringExtra("title"));
        assertEquals(System.getProperty("torrelia.server") + "/live/6202", live.getStringExtra("url"));
    }

    /**
     * Distance limit before executing: without a fix the button looks disabled and says why; with one, farther than
     * the task's limit shows why, and within it the button looks enabled again and execution opens.
     */
    @Test
    public void distanceLimitBeforeExecuting() {
        Location.latitude = 0;
        MainActivity main = app.login(MONITOR, AppRule.PASSWORD);
        row(main, 6201).findViewById(R.id.btn_operate).performClick();
        assertEquals("当前不能获取定位，请确认已打开定位或调整位置重试。", ShadowToast.getTextOfLatestToast());
        locateDevice(); // the list reloads once the device has a fix
        int enabled = main.getResources().getColor(R.color.colorPrimary);
        AppRule.waitFor(() -> ((TextView) row(main, 6201).findViewById(R.id.btn_operate)).getCurrentTextColor() == enabled);

        row(main, 6202).findViewById(R.id.btn_operate).performClick();
        assertEquals("距离点位位置大于500米,不能执行任务", ShadowToast.getTextOfLatestToast());
        MyTaskDetailsActivity far = details(main, 6202);
        ShadowToast.reset();
        far.findViewById(R.id.btn_task_execution).performClick();
        assertEquals("距离点位位置大于500米,不能执行任务", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(far).getNextStartedActivity());

        row(main, 6201).findViewById(R.id.btn_operate).performClick();
        assertEquals(6201, AppRule.waitForStart(ExecutionTaskActivity.class).getIntExtra("slotId", 0));
    }

    // ---- helpers: the screens as a user reaches them ----

    /** Taps the task's row in the list shown and returns the details screen it opens. */
    private static MyTaskDetailsActivity details(Activity main, int taskId) {
        row(main, taskId).performClick();
        Intent intent = AppRule.waitForStart(MyTaskDetailsActivity.class);
        return Robolectric.buildActivity(MyTaskDetailsActivity.class, intent).setup().get();
    }

    /** The row of the task in a loaded task list of the screen (waits for it). */
    private static View row(Activity screen, int taskId) {
        View[] row = new View[1];
        AppRule.waitFor(() -> (row[0] = findRow(screen.getWindow().getDecorView(), taskId)) != null);
        return row[0];
    }

    private static View findRow(View view, int taskId) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof TaskAdapter) {
            RecyclerView list = (RecyclerView) view;
            List<Task.TaskModel> rows = ((TaskAdapter) list.getAdapter()).getData();
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getId() != taskId) continue;
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder != null) return holder.itemView;
                list.scrollToPosition(i);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findRow(((ViewGroup) view).getChildAt(i), taskId);
            if (found != null) return found;
        }
        return null;
    }

    /** Selects the tab of the my-task screen (a user's tap) and returns the screen. */
    private static Activity tab(Activity main, int position) {
        TabLayout[] tabs = new TabLayout[1];
        AppRule.waitFor(() -> (tabs[0] = find(main.getWindow().getDecorView(), TabLayout.class)) != null);
        tabs[0].getTabAt(position).select();
        return main;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the first picture of the details' banner. */
    private static void tapBanner(Activity details) throws Exception {
        Banner banner = details.findViewById(R.id.banner);
        AppRule.waitFor(() -> findImage(banner) != null);
        findImage(banner).performClick();
    }

    /** The first clickable picture in the group. */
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

    /** The view of a list's item (waits for it to be laid out). */
    private static View item(RecyclerView list, int position) {
        AppRule.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The device's position fix: where task 6201 is, about 11 km from the seed's other tasks. */
    private static void locateDevice() {
        AppRule.locate(39.915119, 116.403963);
    }

    /** Taps the positive button of the confirmation shown. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private int status(int taskId) {
        return app.server().task(taskId).get("status").getAsInt();
    }

    private static String text(Activity screen, int id) {
        return text(screen.findViewById(android.R.id.content), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
