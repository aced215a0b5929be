/*
 * Robolectric UI tests for the repair-order screens. Each test logs in as a supervisor or
 * repairman through AppRule, then taps rows, tabs, dialogs and pickers. It checks both the rows
 * shown and the order state read back through app.server(). The helpers find the pager's current
 * fragment through TaskFragmentPagerAdapter and read slot numbers from its FixAdapter data. Checks
 * go through AppRule.waitFor, which polls until a condition holds, so list loads and requests can
 * finish first. Each test must assign main first, because tab, list and every helper built on them
 * read that field.
 */
package com.callelor.torrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.callelor.torrelia.activity.MyFixDetailsActivity;
import com.callelor.torrelia.adapter.FixAdapter;
import com.callelor.torrelia.adapter.TaskFragmentPagerAdapter;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.support.AppRule;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FixTest {

    /**
     * Phone numbers used as login names with AppRule.PASSWORD; the repairman's number also appears
     * in the assign dialog's servant row 周维修(13800000096).
     */
    private static final String SUPERVISOR = "13800000095";
    private static final String REPAIRMAN = "13800000096";

    /**
     * Supplies login, the server view, waitFor and waitForStart used throughout.
     */
    @Rule
    public final AppRule app = new AppRule();

    /**
     * Set by each test's login; stays null until then, so calling tab or list before login fails.
     */
    private MainActivity main;

    // J-42: the supervisor's repair scene opens on 待分配; its slot scene lists uploads with the repair result.
    @Test
    public void j42SupervisorRepairAndSlotLists() {
        main = app.login(SUPERVISOR, AppRule.PASSWORD);
        // No tab is selected here, so this is the pager's first page right after login, and every
        // row on it must have status 1.
        assertListed(R.id.view_pager_fix, 1, "S2007", "S7100");

        tab(R.id.tab_layout_fix, 3);
        assertListed(R.id.view_pager_fix, 4, "S2003", "S7101");
        // The withdraw button shows on this row in the repair scene, while the same order's row in
        // the slot scene hides it.
        assertEquals(View.VISIBLE, row(R.id.view_pager_fix, "S2003").findViewById(R.id.btn_operate3).getVisibility());

        tap(main.findViewById(R.id.btn_slot));
        assertListed(R.id.view_pager_slot, 4, "S2003", "S7101");
        View row = row(R.id.view_pager_slot, "S2003");
        assertEquals("维修结果：已修复", text(row, R.id.tv_fix_result));
        assertEquals(View.GONE, row.findViewById(R.id.btn_operate3).getVisibility());
        tab(R.id.tab_layout_slot, 2);
        assertListed(R.id.view_pager_slot, 6, "S2004");
    }

    // J-43: the repairman's tabs list only his own orders by status.
    @Test
    public void j43RepairmanTabs() {
        main = app.login(REPAIRMAN, AppRule.PASSWORD);
        assertListed(R.id.view_pager, 7, "S2001");
        // Own-orders rule: S2101 must be absent even though this tab lists status-7 orders.
        assertFalse(rows(R.id.view_pager).contains("S2101"));
        assertEquals("执行", text(row(R.id.view_pager, "S2001"), R.id.btn_operate));
        tab(R.id.tab_layout, 1);
        assertListed(R.id.view_pager, 3, "S2002");
        tab(R.id.tab_layout, 5);
        assertListed(R.id.view_pager, 0, "S2006");
    }

    // J-44: a row opens the order's details; a finished order offers 返回大厅, which closes the screen.
    @Test
    public void j44DetailsOfFinishedOrder() {
        main = app.login(SUPERVISOR, AppRule.PASSWORD);
        tab(R.id.tab_layout_fix, 6);
        MyFixDetailsActivity details = open(R.id.view_pager_fix, "S2006");
        assertEquals("S2006", text(details, R.id.tv_point_number));
        assertEquals("灯箱/画面", text(details, R.id.tv_fix_items));
        assertEquals("灯箱不亮", text(details, R.id.tv_fix_remark));
        assertEquals("张三(13900000001)", text(details, R.id.tv_fix_creator));
        assertEquals(View.GONE, details.findViewById(R.id.btn_task_execution).getVisibility());
        tap(details.findViewById(R.id.btn_back_hall));
        assertTrue(details.isFinishing());
    }

    // J-45: tapping the reporter's number in a row dials it.
    @Test
    public void j45CallReporter() {
        main = app.login(REPAIRMAN, AppRule.PASSWORD);
        tap(row(R.id.view_pager, "S2001").findViewById(R.id.tv_fix_creator));
        // Robolectric records intents instead of launching them, so the dial intent is read from
        // the application's started-activity queue.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000001", dial.getDataString());
    }

    // J-46: 分发 on a to-assign order: pick a repairman and a date; the order goes to him, to be executed.
    @Test
    public void j46AssignWithExpectedDate() {
        main = app.login(SUPERVISOR, AppRule.PASSWORD);
        tap(row(R.id.view_pager_fix, "S2007").findViewById(R.id.btn_operate2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog opens pre-filled with the order's existing expected date.
        assertEquals("2027-12-31", text(dialog.findViewById(R.id.et_take_end)));
        tap(dialog.findViewById(R.id.ll_take_end));
        pickDate(2027, 6, 30);
        // Confirming the date picker must return to the assign dialog, not close it.
        assertTrue(dialog.isShowing());
        tap(servant(dialog, "周维修(13800000096)"));
        tap(dialog.findViewById(R.id.btn_confirm));

        // Status 7 is what the repairman's first tab lists, so the order is now waiting to be
        // executed.
        AppRule.waitFor(() -> status(2007) == 7);
        JsonObject order = app.server().task(2007);
        assertEquals("105", order.get("servant_id").getAsString());
        // The picked day 2027-06-30 is stored with the time 23:59:59 appended.
        assertEquals("2027-06-30 23:59:59", order.get("take_end").getAsString());
        assertGone(R.id.view_pager_fix, "S2007");
    }

    // J-46 rules: an order without a date can't be assigned until one is picked, nor without a servant.
    @Test
    public void j46AssignNeedsDateAndServant() {
        main = app.login(SUPERVISOR, AppRule.PASSWORD);
        tap(row(R.id.view_pager_fix, "S7100").findViewById(R.id.btn_operate2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // S7100 starts with no expected date, so the date check fires before the servant check.
        tap(dialog.findViewById(R.id.btn_confirm));
        assertTrue(ShadowToast.showedToast("请选择期望修复日期"));

        tap(dialog.findViewById(R.id.ll_take_end));
        pickDate(2027, 1, 15);
        tap(dialog.findViewById(R.id.btn_confirm));
        assertTrue(ShadowToast.showedToast("请选择维修主管或维修员"));
        assertTrue(dialog.isShowing());
        // Neither refused confirm may reach the server: no assign request is recorded.
        assertTrue(app.server().requests("/api/fix/assign").isEmpty());
    }

    // J-47: the supervisor reviews uploaded slot results: 驳回 needs a remark, which goes into the history; 通过.
    @Test
    public void j47ReviewSlotResult() {
        main = app.login(SUPERVISOR, AppRule.PASSWORD);
        tap(main.findViewById(R.id.btn_slot));
        MyFixDetailsActivity details = open(R.id.view_pager_slot, "S2003");
        assertEquals(View.VISIBLE, details.findViewById(R.id.rl_task_review_operation).getVisibility());
        tap(details.findViewById(R.id.nsTaskTypeList));
        // Position 1 in the spinner's popup is the reject choice; position 0 is left as the
        // default, which passes.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        tap(details.findViewById(R.id.btn_task_review_confirm));
        assertTrue(ShadowToast.showedToast("请输入驳回原因"));

        ((EditText) details.findViewById(R.id.et_task_review_dismiss_reason)).setText("画面仍不亮");
        tap(details.findViewById(R.id.btn_task_review_confirm));
        AppRule.waitFor(details::isFinishing);
        JsonObject order = app.server().task(2003);
        // 6 matches the status the slot scene's third tab lists in j42.
        assertEquals(6, order.get("status").getAsInt());
        assertTrue(order.get("status_change_history").toString().contains("画面仍不亮"));
        assertGone(R.id.view_pager_slot, "S2003");

        // Submitting without touching the spinner passes the result.
        MyFixDetailsActivity next = open(R.id.view_pager_slot, "S7101");
        tap(next.findViewById(R.id.btn_task_review_confirm));
        // Status 5 is the passed result, reached without any reason text.
        AppRule.waitFor(() -> status(7101) == 5);
    }

    // J-48: the repairman withdraws an uploaded repair: it is back under 待执行 without its media.
    @Test
    public void j48WithdrawToRedo() {
        main = app.login(REPAIRMAN, AppRule.PASSWORD);
        tab(R.id.tab_layout, 2);
        tap(row(R.id.view_pager, "S2003").findViewById(R.id.btn_operate3));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        AppRule.waitFor(() -> status(2003) == 7);
        // The withdrawal clears the order's uploaded images on the server.
        assertEquals(0, app.server().task(2003).getAsJsonArray("pdt_spl_images").size());
        AppRule.waitFor(() -> ShadowToast.showedToast("撤回成功！已放入“待执行”中，请继续执行拍摄。"));
        assertGone(R.id.view_pager, "S2003");
    }

    // ---- navigation helpers ----

    private int status(int id) {
        return app.server().task(id).get("status").getAsInt();
    }

    /**
     * Selects the tab as a user would; helpers then read whichever fragment the pager adapter
     * reports as current.
     */
    private void tab(int tabLayout, int position) {
        ((TabLayout) main.findViewById(tabLayout)).getTabAt(position).select();
    }

    /** The slot numbers of the rows in the list of the pager's current page. */
    private List<String> rows(int pager) {
        List<String> slots = new ArrayList<>();
        RecyclerView list = list(pager);
        // An empty result while the page is not built yet lets waitFor keep polling instead of
        // throwing.
        if (list == null) return slots;
        for (Task.TaskModel order : ((FixAdapter) list.getAdapter()).getData()) slots.add(order.getSlotNo());
        return slots;
    }

    private RecyclerView list(int pager) {
        Fragment page = ((TaskFragmentPagerAdapter) ((ViewPager) main.findViewById(pager)).getAdapter()).getCurrentFragment();
        // Null when the current fragment does not exist yet or has not created its view.
        return page == null || page.getView() == null ? null : (RecyclerView) page.getView().findViewById(R.id.recycler_view);
    }

    /** Waits until the current page lists these orders, then checks that every row has the tab's status. */
    private void assertListed(int pager, int status, String... slotNos) {
        // Waits only for the listed slots to appear; other rows may also be present, but all of
        // them are then checked.
        AppRule.waitFor(() -> rows(pager).containsAll(Arrays.asList(slotNos)));
        for (Task.TaskModel order : ((FixAdapter) list(pager).getAdapter()).getData()) {
            // The slot number is the failure message, so a wrong status names the offending row.
            assertEquals(order.getSlotNo(), status, order.getStatus());
        }
    }

    /** Waits until the current page's list no longer shows the order. */
    private void assertGone(int pager, String slotNo) {
        AppRule.waitFor(() -> list(pager) != null && !rows(pager).contains(slotNo));
    }

    /** The order's row, scrolled into view. */
    private View row(int pager, String slotNo) {
        AppRule.waitFor(() -> rows(pager).contains(slotNo));
        RecyclerView list = list(pager);
        // RecyclerView only creates child views near the visible range, so the row is scrolled to
        // by its index in the adapter data first.
        list.scrollToPosition(rows(pager).indexOf(slotNo));
        // A one-element array lets the lambda hand the found view back out.
        View[] row = new View[1];
        AppRule.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Rows show the slot behind the prefix 点位编号：, so an exact match on the full text
                // is needed; a later matching child overwrites an earlier one.
                if (text(list.getChildAt(i), R.id.tv_slot_no).equals("点位编号：" + slotNo)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Taps a view the user sees. */
    private static void tap(View view) {
        // isShown is false if this view or any ancestor is hidden or detached, so hidden buttons
        // fail the test instead of being clicked silently.
        assertTrue(view.isShown());
        view.performClick();
    }

    private MyFixDetailsActivity open(int pager, String slotNo) {
        tap(row(pager, slotNo));
        // The row tap only records an intent; the activity is built from that intent and taken
        // through setup so its views exist.
        return Robolectric.buildActivity(MyFixDetailsActivity.class, AppRule.waitForStart(MyFixDetailsActivity.class)).setup().get();
    }

    /** Sets the picker's year, month and day wheels, as a user scrolls them, and confirms. */
    private static void pickDate(int year, int month, int day) {
        Dialog picker = ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        // Flattens the picker's window into depth-first pre-order, so the wheels are found in
        // layout order and the first three are taken as year, month and day.
        collect(picker.getWindow().getDecorView(), views);
        List<NumberPicker> wheels = new ArrayList<>();
        for (View view : views) if (view instanceof NumberPicker) wheels.add((NumberPicker) view);
        wheels.get(0).setValue(year);
        wheels.get(1).setValue(month);
        wheels.get(2).setValue(day);
        for (View view : views) {
            // Every TextView reading 确定 is tapped; tap's isShown check rejects any hidden one.
            if (view instanceof TextView && "确定".equals(((TextView) view).getText().toString())) tap(view);
        }
        AppRule.waitFor(() -> true);
    }

    /** The servant's row in the assign dialog, once listed. */
    private static View servant(Dialog dialog, String name) {
        // The servant list fills after the dialog opens; waitFor returns no value, so the row is
        // looked up again once it exists.
        AppRule.waitFor(() -> findServant(dialog, name) != null);
        return findServant(dialog, name);
    }

    private static View findServant(Dialog dialog, String name) {
        RecyclerView list = dialog.findViewById(R.id.recycler_view_task_distribution);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Compares the whole name text, name plus number in parentheses, against the row's
            // tv_name.
            if (name.equals(text(list.getChildAt(i), R.id.tv_name))) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Adds the view before its children, recursing into every ViewGroup.
     */
    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
        }
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView, and fails if findViewById
        // returned null.
        return ((TextView) view).getText().toString();
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    /**
     * Separate overload because an Activity is not a View; it looks the id up in the activity's
     * content.
     */
    private static String text(android.app.Activity activity, int id) {
        return text(activity.findViewById(id));
    }
}
