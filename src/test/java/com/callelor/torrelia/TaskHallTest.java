package com.callelor.torrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.baidu.mapapi.map.Marker;
import com.callelor.torrelia.activity.DateSelectActivity;
import com.callelor.torrelia.activity.MyTaskDetailsActivity;
import com.callelor.torrelia.activity.NearTaskActivity;
import com.callelor.torrelia.activity.TaskCalendarActivity;
import com.callelor.torrelia.activity.TaskHallDetailsActivity;
import com.callelor.torrelia.adapter.TaskAdapter;
import com.callelor.torrelia.adapter.TaskFragmentPagerAdapter;
import com.callelor.torrelia.common.TaskParams;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.support.AppRule;
import com.callelor.torrelia.widget.WheelView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.appserver.Request;

/** The task hall, the task lists with their filters, the map and the calendars (J-19 … J-30). */
@RunWith(RobolectricTestRunner.class)
public class TaskHallTest {

    @Rule
    public final AppRule app = new AppRule(seed());

    /**
     * The shared seed's first tasks (ids below 2000; other areas' rows left out), plus hall rush tasks
     * S6101 … S6110 (prices 61 … 70) where S1101 stands and S6111 (price 12) by the device; the monitor's
     * S1001 is to be shot any day of this month and S6120 (another landmark) on its 1st only.
     */
    private static String seed() {
        JsonObject seed = new JsonParser().parse(AppRule.seed()).getAsJsonObject();
        JsonArray tasks = new JsonArray();
        JsonObject rush = null;
        JsonObject mine = null;
        for (JsonElement task : seed.getAsJsonArray("tasks")) {
            int id = task.getAsJsonObject().get("id").getAsInt();
            if (id < 2000) tasks.add(task);
            if (id == 1101) rush = task.getAsJsonObject();
            if (id == 1001) mine = task.getAsJsonObject();
        }
        seed.add("tasks", tasks);
        for (int i = 1; i <= 11; i++) {
            JsonObject task = rush.deepCopy();
            task.addProperty("id", 6100 + i);
            task.addProperty("slot_no", "S" + (6100 + i));
            task.addProperty("price", i == 11 ? "12" : String.valueOf(60 + i));
            if (i == 11) {
                task.addProperty("latitude", 39.916);
                task.addProperty("longitude", 116.404);
                task.addProperty("locate_1", "天安门");
            }
            tasks.add(task);
        }
        // S1001 (to execute) may be shot all this month, S6120 (a copy at another landmark) only on its 1st.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        mine.addProperty("take_start", first + " 00:00:00");
        mine.addProperty("take_end", first.plusMonths(1).minusDays(1) + " 23:59:59");
        JsonObject once = mine.deepCopy();
        once.addProperty("id", 6120);
        once.addProperty("slot_no", "S6120");
        once.addProperty("locate_1", "海淀黄庄");
        once.addProperty("take_end", first + " 23:59:59");
        tasks.add(once);
        // 13800000016: the monitor again, with only rush tasks allowed.
        for (JsonElement user : seed.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("mobile").getAsString().equals("13800000006")) {
                JsonObject rushOnly = user.getAsJsonObject().deepCopy();
                rushOnly.addProperty("user_id", "1106");
                rushOnly.addProperty("account", "13800000016");
                rushOnly.addProperty("mobile", "13800000016");
                rushOnly.getAsJsonObject("access_entry").addProperty("task_random", 0);
                seed.getAsJsonArray("users").add(rushOnly);
                break;
            }
        }
        return seed.toString();
    }

    /** The device's fix: where S6111 stands (about 10 km from the other tasks). */
    @Before
    public void locate() {
        AppRule.locate(39.915119, 116.403963);
    }

    /** TaskParams keeps its filters in static fields, which outlive a test in this JVM. */
    @After
    public void clearFilters() {
        TaskParams params = TaskParams.create();
        params.setRadius("");
        params.setMinPrice("");
        params.setMaxPrice("");
        params.setStartDate("");
        params.setEndDate("");
        params.setTakeStartDate("");
        params.setTakeEndDate("");
    }

    /** J-19: the hall lists random tasks first, then rush tasks by page, by price and by distance. */
    @Test
    public void j19BrowseHallByTypeTabAndPage() {
        MainActivity main = openHall();
        shows(main, "S1102");
        assertEquals("随手拍活动", firstRow(main, R.id.tv_campaign_name));

        main.findViewById(R.id.btn_take_candid_picture).performClick();
        shows(main, "S1101", "S6101", "S6102", "S6103", "S6104", "S6105", "S6106", "S6107", "S6108", "S6109");
        assertEquals("6", sent("type"));
        RecyclerView list = list(main);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppRule.waitFor(() -> rows(main).size() == 12);
        assertEquals("2", sent("page"));

        tab(main, 2);
        AppRule.waitFor(() -> "2".equals(sent("order_by")));
        AppRule.waitFor(() -> !rows(main).isEmpty() && rows(main).get(0).equals("S6110"));

        tab(main, 1);
        AppRule.waitFor(() -> "3".equals(sent("order_by")));
        assertEquals("500", sent("pageSize"));
        AppRule.waitFor(() -> rows(main).size() == 12 && rows(main).get(0).equals("S6111"));
    }

    /** J-19: an account allowed only rush tasks opens the hall on 抢单 and lists rush tasks. */
    @Test
    public void j19RushOnlyAccountOpensOnRush() {
        MainActivity main = login("13800000016");
        main.findViewById(R.id.nav_item_task_hall).performClick();
        AppRule.waitFor(() -> "6".equals(sent("type")) && loaded(main));
        assertTrue(main.findViewById(R.id.btn_take_candid_picture).isSelected());
    }

    /** J-20: the hall filter sends the area in metres around the fix and the reward bounds; 清除 drops them. */
    @Test
    public void j20FilterHallByDistanceAndReward() {
        MainActivity main = openHall();
        main.findViewById(R.id.btn_take_candid_picture).performClick();
        shows(main, "S1101", "S6101", "S6102", "S6103", "S6104", "S6105", "S6106", "S6107", "S6108", "S6109");

        main.findViewById(R.id.iv_task_screening).performClick();
        View popup = popup();
        pick(popup, R.id.recycler_view_distance_range, "<3");
        pick(popup, R.id.recycler_view_reward_amount, ">10");
        popup.findViewById(R.id.btn_confirm).performClick();
        shows(main, "S6111");
        JsonObject area = new JsonParser().parse(sent("area")).getAsJsonObject();
        assertEquals("3000", area.get("radius").getAsString());
        assertEquals(39.915119, area.get("latitude").getAsDouble(), 1e-6);
        assertEquals("{\"min\":\"10\",\"max\":\"20\"}", sent("price"));
        assertEquals("当前搜索:距离:<3公里 / 奖励金额:>10", text(main.findViewById(R.id.tv_filter)));
        assertFalse(app.server().requests("/api/task/location").isEmpty());

        main.findViewById(R.id.btn_cancel).performClick();
        shows(main, "S1101", "S6101", "S6102", "S6103", "S6104", "S6105", "S6106", "S6107", "S6108", "S6109");
        assertNull(sent("area"));
        assertNull(sent("price"));
        assertEquals(View.GONE, main.findViewById(R.id.ll_filter).getVisibility());
    }

    /** J-21: a hall task found near by opens in its details; 我要接单 moves it from the hall to my tasks to execute. */
    @Test
    public void j21TakeHallTask() {
        MainActivity main = openHall();
        main.findViewById(R.id.btn_take_candid_picture).performClick();
        AppRule.waitFor(() -> rows(main).size() == 10);
        main.findViewById(R.id.iv_task_screening).performClick();
        View popup = popup();
        pick(popup, R.id.recycler_view_distance_range, "<3");
        popup.findViewById(R.id.btn_confirm).performClick();
        shows(main, "S6111");
        list(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        TaskHallDetailsActivity details = Robolectric.buildActivity(TaskHallDetailsActivity.class,
                AppRule.waitForStart(TaskHallDetailsActivity.class)).setup().get();
        assertEquals("S6111", text(details.findViewById(R.id.tv_slot_no)));
        assertEquals("¥ 12.00", text(details.findViewById(R.id.tv_price)));

        long loads = hallLoads();
        details.findViewById(R.id.btn_let_me_take).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.waitFor(details::isFinishing);
        JsonObject task = app.server().task(6111);
        assertEquals(7, task.get("status").getAsInt());
        assertEquals("103", task.get("servant_id").getAsString());
        shows(main);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(loads + 1, hallLoads());
        main.findViewById(R.id.nav_item_my_task).performClick();
        AppRule.waitFor(() -> rows(main).contains("S6111"));
    }

    /** J-22: the hall's map shows one marker per position of the hall tasks listed (500 of them at most). */
    @Test
    public void j22HallTasksOnMap() {
        MainActivity main = openHall();
        main.findViewById(R.id.btn_take_candid_picture).performClick();
        AppRule.waitFor(() -> rows(main).size() == 10);
        main.findViewById(R.id.iv_map_mode).performClick();
        NearTaskActivity map = Robolectric.buildActivity(NearTaskActivity.class,
                AppRule.waitForStart(NearTaskActivity.class)).setup().get();
        AppRule.waitFor(() -> markers(map).size() == 2);
        assertEquals("6", sent("type"));
        assertEquals("500", sent("pageSize"));
        List<Double> latitudes = new ArrayList<>();
        for (View marker : markers(map)) latitudes.add(((Marker) marker.getTag()).getPosition().latitude);
        Collections.sort(latitudes);
        assertEquals(Arrays.asList(39.916, 39.983), latitudes);
    }

    /** J-23: a marker of my tasks' map lists the tasks there; a row opens the task's details. */
    @Test
    public void j23TasksUnderMapMarker() {
        MainActivity main = login("13800000006");
        shows(main, "S1001", "S6120");
        main.findViewById(R.id.iv_map_mode).performClick();
        NearTaskActivity map = Robolectric.buildActivity(NearTaskActivity.class,
                AppRule.waitForStart(NearTaskActivity.class)).setup().get();
        AppRule.waitFor(() -> markers(map).size() == 1);
        markers(map).get(0).performClick();
        View popup = popup();
        assertEquals("标志物名称:中关村地铁站", text(popup.findViewById(R.id.tv_locate1)));
        RecyclerView rows = popup.findViewById(R.id.rvMapAddress);
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Task.TaskModel task = (Task.TaskModel) AppRule.waitForStart(MyTaskDetailsActivity.class)
                .getSerializableExtra("taskDetails");
        assertEquals("S6120", task.getSlotNo());
    }

    /** J-24: the reviewer's tabs list the assigned tasks uploaded, then those approved. */
    @Test
    public void j24ReviewLists() {
        MainActivity main = login("13800000004");
        shows(main, "S1003");
        tab(main, 1);
        shows(main, "S1005");
        assertEquals("2", sent("type"));
        assertEquals("5", sent("status"));
    }

    /** J-25: the monitor's lists follow the type buttons and status tabs. */
    @Test
    public void j25MonitorListsByTypeAndStatus() {
        MainActivity main = login("13800000006");
        shows(main, "S1001", "S6120");
        main.findViewById(R.id.btn_task_grab_the_order).performClick();
        shows(main);
        tab(main, 1);
        shows(main, "S1002");
        assertEquals("4", sent("type"));
        assertEquals("3", sent("status"));
    }

    /** J-25: the supervisor's own tasks to execute. */
    @Test
    public void j25SupervisorList() {
        MainActivity main = login("13800000005");
        shows(main, "S1201");
    }

    /** J-26: my list's filter sends the distance, this month's range (to today) and the landmark picked on the wheel. */
    @Test
    public void j26FilterMyListByDistanceDateAndLandmark() {
        MainActivity main = login("13800000006");
        shows(main, "S1001", "S6120");
        main.findViewById(R.id.iv_task_screening).performClick();
        View filter = popup();
        pick(filter, R.id.recycler_view_distance_range, "<20");
        pick(filter, R.id.recycler_view_time, "本月");
        filter.findViewById(R.id.tv_build).performClick();
        View picker = popup();
        WheelView wheel = picker.findViewById(R.id.wv_location);
        int row = 0;
        while (!text(wheel.getViews().getChildAt(row + WheelView.OFFSET)).equals("中关村地铁站")) row++;
        wheel.scrollTo(0, row * wheel.getViews().getChildAt(0).getHeight());
        picker.findViewById(R.id.tv_confirm).performClick();
        filter.findViewById(R.id.btn_confirm).performClick();
        shows(main, "S1001");
        JsonObject area = new JsonParser().parse(sent("area")).getAsJsonObject();
        assertEquals("20000", area.get("radius").getAsString());
        LocalDate today = LocalDate.now();
        assertEquals("{\"start_date\":\"" + today.withDayOfMonth(1) + "\",\"end_date\":\"" + today + "\"}", sent("range"));
        assertEquals("中关村地铁站", sent("locate_1"));
        assertEquals("当前搜索:标志物:中关村地铁站 / 距离:<20公里 / 时间:本月", text(main.findViewById(R.id.tv_filter)));
    }

    /**
     * J-27: the filter's own dates come from the date picker screen; cancelling it keeps the field empty,
     * and a range must be complete and in order before it is sent.
     */
    @Test
    public void j27PickCustomDates() {
        MainActivity main = login("13800000006");
        shows(main, "S1001", "S6120");
        main.findViewById(R.id.iv_task_screening).performClick();
        View filter = popup();
        pick(filter, R.id.recycler_view_time, "自定义");
        filter.findViewById(R.id.tv_start_date).performClick();
        pickDate(2026, 12, 20, true);
        assertEquals("2026-12-20", text(filter.findViewById(R.id.tv_start_date)));
        filter.findViewById(R.id.tv_end_date).performClick();
        pickDate(2026, 12, 10, false);
        assertEquals("", text(filter.findViewById(R.id.tv_end_date)));
        int sent = app.server().requests("/api/task").size();
        filter.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请选择结束时间", ShadowToast.getTextOfLatestToast());
        filter.findViewById(R.id.tv_end_date).performClick();
        pickDate(2026, 12, 10, true);
        filter.findViewById(R.id.btn_confirm).performClick();
        assertEquals("开始时间不能大于结束时间", ShadowToast.getTextOfLatestToast());
        AppRule.waitFor(() -> true);
        assertEquals(sent, app.server().requests("/api/task").size());

        filter.findViewById(R.id.tv_start_date).performClick();
        pickDate(2026, 12, 1, true);
        filter.findViewById(R.id.btn_confirm).performClick();
        AppRule.waitFor(() -> app.server().requests("/api/task").size() > sent);
        assertEquals("{\"start_date\":\"2026-12-01\",\"end_date\":\"2026-12-10\"}", sent("range"));
    }

    /** J-28: the rejected tab's title counts the rejected tasks of the type chosen. */
    @Test
    public void j28RejectedCountInTabTitle() {
        MainActivity main = login("13800000006");
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        AppRule.waitFor(() -> "被驳回(1)".equals(tabs.getTabAt(3).getText().toString()));
        main.findViewById(R.id.btn_task_assigned_to_me).performClick();
        AppRule.waitFor(() -> "被驳回".equals(tabs.getTabAt(3).getText().toString()));
        main.findViewById(R.id.btn_task_take_picture).performClick();
        AppRule.waitFor(() -> "被驳回(1)".equals(tabs.getTabAt(3).getText().toString()));
    }

    /** J-29: the list to execute is narrowed to a day picked on the marked calendar; 信息流 widens it again. */
    @Test
    public void j29FilterByCalendarDay() {
        MainActivity main = login("13800000006");
        shows(main, "S1001", "S6120");
        page(main).findViewById(R.id.tv_task_calendar).performClick();
        Dialog calendar = ShadowDialog.getLatestDialog();
        AppRule.waitFor(() -> text(day(calendar, 1)).equals("1\n2"));
        assertEquals("2\n1", text(day(calendar, 2)));
        assertEquals("", app.server().requests("/api/calendar").get(0).param("task_type"));
        day(calendar, 2).performClick();
        shows(main, "S1001");
        LocalDate second = LocalDate.now().withDayOfMonth(2);
        String date = second.getYear() + "-" + second.getMonthValue() + "-2";
        assertEquals("{\"take_start\":\"" + date + "\",\"take_end\":\"" + date + "\"}", sent("take_range"));
        assertEquals(date, text(page(main).findViewById(R.id.tv_task_calendar)));
        page(main).findViewById(R.id.tv_task_info_flow).performClick();
        shows(main, "S1001", "S6120");
    }

    /** J-30: the task calendar, opened from the calendar dialog's month title, sets the date range of my lists. */
    @Test
    public void j30TaskCalendarSetsDateRange() {
        MainActivity main = login("13800000006");
        shows(main, "S1001", "S6120");
        page(main).findViewById(R.id.tv_task_calendar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_year_month).performClick();
        TaskCalendarActivity calendar = Robolectric.buildActivity(TaskCalendarActivity.class,
                AppRule.waitForStart(TaskCalendarActivity.class)).setup().get();
        AppRule.waitFor(() -> text(day(calendar.getWindow(), 1)).equals("1\n2"));
        day(calendar.getWindow(), 1).performClick();
        assertTrue(calendar.isFinishing());
        tab(main, 1);
        AppRule.waitFor(() -> "3".equals(sent("status")));
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        String date = first.getYear() + "-" + first.getMonthValue() + "-1";
        assertEquals("{\"start_date\":\"" + date + "\",\"end_date\":\"" + date + "\"}", sent("range"));
    }

    // ---- helpers ----

    /** Logs in and lets the home screen's reload after its first fix (2 s later) pass. */
    private MainActivity login(String mobile) {
        MainActivity main = app.login(mobile, AppRule.PASSWORD);
        AppRule.waitFor(() -> !app.server().requests("/api/task").isEmpty() && loaded(main));
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        AppRule.waitFor(() -> loaded(main));
        return main;
    }

    /** True when the list shown has no load under way. */
    private static boolean loaded(MainActivity main) {
        return !((SwipeRefreshLayout) list(main).getParent()).isRefreshing();
    }

    /** Logs in as the monitor (role 6) and opens the 任务大厅 tab. */
    private MainActivity openHall() {
        MainActivity main = login("13800000006");
        main.findViewById(R.id.nav_item_task_hall).performClick();
        AppRule.waitFor(() -> "5".equals(sent("type")) && loaded(main));
        return main;
    }

    private static void tab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(position).select();
    }

    /** A param of the last task list request (null before the first). */
    private String sent(String param) {
        List<Request> requests = app.server().requests("/api/task");
        return requests.isEmpty() ? null : requests.get(requests.size() - 1).param(param);
    }

    /** The requests of the hall's 抢单 list (type 6) sent so far. */
    private long hallLoads() {
        return app.server().requests("/api/task").stream().filter(r -> "6".equals(r.param("type"))).count();
    }

    /** The list page shown (a TaskFragment's view). */
    private static View page(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        return ((TaskFragmentPagerAdapter) pager.getAdapter()).getCurrentFragment().getView();
    }

    private static RecyclerView list(MainActivity main) {
        return page(main).findViewById(R.id.recycler_view);
    }

    /** The slot numbers of the rows of the page shown. */
    private static List<String> rows(MainActivity main) {
        List<String> slots = new ArrayList<>();
        for (Task.TaskModel task : ((TaskAdapter) list(main).getAdapter()).getData()) slots.add(task.getSlotNo());
        return slots;
    }

    private static void shows(MainActivity main, String... slots) {
        try {
            AppRule.waitFor(() -> rows(main).equals(Arrays.asList(slots)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(slots), rows(main));
        }
    }

    private static List<View> markers(NearTaskActivity map) {
        ViewGroup view = map.findViewById(R.id.map_view);
        List<View> markers = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i).getTag() instanceof Marker) markers.add(view.getChildAt(i));
        }
        return markers;
    }

    /** The cell of this month's day in a calendar shown in the dialog or window. */
    private static TextView day(Dialog dialog, int day) {
        return day(dialog.getWindow(), day);
    }

    private static TextView day(Window window, int day) {
        CalendarView calendar = window.getDecorView().findViewById(R.id.calendarView);
        List<View> cells = new ArrayList<>();
        collect(calendar, TextView.class, cells);
        for (View cell : cells) {
            if (cell.getTag() instanceof com.haibin.calendarview.Calendar
                    && ((com.haibin.calendarview.Calendar) cell.getTag()).getDay() == day) return (TextView) cell;
        }
        throw new AssertionError("no day " + day);
    }

    /** Waits for the date picker screen, turns its wheels to the date and confirms (or cancels). */
    private static void pickDate(int year, int month, int day, boolean confirm) {
        Robolectric.buildActivity(DateSelectActivity.class, AppRule.waitForStart(DateSelectActivity.class)).setup();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<View> wheels = new ArrayList<>();
        collect(picker, NumberPicker.class, wheels);
        ((NumberPicker) wheels.get(0)).setValue(year);
        ((NumberPicker) wheels.get(1)).setValue(month);
        ((NumberPicker) wheels.get(2)).setValue(day);
        List<View> texts = new ArrayList<>();
        collect(picker, TextView.class, texts);
        for (View button : texts) {
            if (text(button).equals(confirm ? "确定" : "取消")) button.performClick();
        }
        AppRule.waitFor(() -> true);
    }

    private static void collect(View view, Class<?> type, List<View> into) {
        if (type.isInstance(view)) into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, into);
        }
    }

    private static View popup() {
        AppRule.waitFor(() -> true);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the option with that text in one of a popup's option grids. */
    private static void pick(View popup, int grid, String option) {
        RecyclerView options = popup.findViewById(grid);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (text(options.getChildAt(i)).equals(option)) {
                options.getChildAt(i).performClick();
                AppRule.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    /** A text of the list's first row. */
    private static String firstRow(MainActivity main, int id) {
        return text(list(main).findViewHolderForAdapterPosition(0).itemView.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
