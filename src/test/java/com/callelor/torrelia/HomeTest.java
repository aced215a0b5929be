/*
 * Robolectric tests of the home screen after login: which bottom tabs each role sees, which
 * fragment fills the main container, and how PageEvent, MessageCountEvent, device location and
 * back presses change it. Each test logs in through the AppRule rule, which also runs the test
 * server whose recorded requests the tests count. The tab, assertShown and requests helpers read
 * the logged-in MainActivity. The tab helper reads a navigation button, assertShown polls the
 * fragment container until the expected page is visible, and requests counts only calls carrying
 * the current user's token. Location is a static holder, so the location test resets it before
 * relying on it.
 */
package com.callelor.torrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callelor.torrelia.activity.LoginActivity;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.event.MessageCountEvent;
import com.callelor.torrelia.event.PageEvent;
import com.callelor.torrelia.fragment.MyFixFragment;
import com.callelor.torrelia.fragment.MyTaskFragment;
import com.callelor.torrelia.fragment.PersonalCenterFragment;
import com.callelor.torrelia.fragment.TaskHallFragment;
import com.callelor.torrelia.support.AppRule;
import com.callelor.torrelia.widget.NavigationButton;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Accounts from AppRule's seed: MONITOR's home opens on my tasks and REPAIRMAN's on the repair
     * tasks, as the tests below assert.
     */
    private static final String MONITOR = "13800000006";
    private static final String REPAIRMAN = "13800000096";
    /** A monitor whose access entry hides the task hall (added to this class's copy of the seed). */
    private static final String MONITOR_NO_HALL = "13800000016";

    /**
     * The extra user is spliced in right after the opening of the users array and ends with a
     * comma, so the seed's first entry follows it and the JSON stays valid; if the seed lacks that
     * exact text, replace changes nothing and MONITOR_NO_HALL cannot log in.
     */
    @Rule
    public final AppRule app = new AppRule(AppRule.seed().replace("\"users\": [", "\"users\": [\n"
            + "{\"user_id\":\"140\",\"account\":\"" + MONITOR_NO_HALL + "\",\"mobile\":\"" + MONITOR_NO_HALL + "\","
            + "\"passwd\":\"123456\",\"name\":\"钱监测\",\"role\":6,\"company\":\"torrelia监测\","
            + "\"access_entry\":{\"task_hall\":0,\"my_task\":1}},"));

    /** J-14: a monitor's home opens on my tasks; taps switch tabs and back, a second tap runs execute. */
    @Test
    public void j14MonitorHomeTabs() {
        MainActivity main = app.login(MONITOR, AppRule.PASSWORD);
        // A monitor never gets the repair tab; the repairman test checks the mirror case.
        assertEquals(View.GONE, tab(main, R.id.nav_item_my_task_repair).getVisibility());
        assertTrue(tab(main, R.id.nav_item_my_task).isSelected());
        assertShown(main, MyTaskFragment.class);

        tab(main, R.id.nav_item_task_hall).performClick();
        assertShown(main, TaskHallFragment.class);
        tab(main, R.id.nav_item_personal_center).performClick();
        assertShown(main, PersonalCenterFragment.class);
        // Two amount requests are awaited before taking the count, so that the later rise can come
        // only from the repeat tap on the already selected tab.
        AppRule.waitFor(() -> requests(main, "/api/user/amount") >= 2);
        int amounts = requests(main, "/api/user/amount");
        tab(main, R.id.nav_item_personal_center).performClick();
        // The count is cumulative for the whole run, so the test compares it with the snapshot
        // rather than with a fixed number.
        AppRule.waitFor(() -> requests(main, "/api/user/amount") > amounts);

        tab(main, R.id.nav_item_task_hall).performClick();
        assertShown(main, TaskHallFragment.class);
        tab(main, R.id.nav_item_my_task).performClick();
        assertShown(main, MyTaskFragment.class);
    }

    /** J-14, J-17: a repairman's home has the repair tasks and the personal center only; PageEvent keeps it. */
    @Test
    public void j14RepairmanHomeHasNoHall() {
        MainActivity main = app.login(REPAIRMAN, AppRule.PASSWORD);
        assertEquals(View.GONE, tab(main, R.id.nav_item_my_task).getVisibility());
        assertEquals(View.GONE, tab(main, R.id.nav_item_task_hall).getVisibility());
        assertTrue(tab(main, R.id.nav_item_my_task_repair).isSelected());
        assertShown(main, MyFixFragment.class);

        // The task hall is hidden for this role, so the event must leave the repair tab selected
        // instead of switching.
        EventBus.getDefault().post(new PageEvent());
        assertTrue(tab(main, R.id.nav_item_my_task_repair).isSelected());
        assertFalse(tab(main, R.id.nav_item_task_hall).isSelected());
    }

    /** J-14: the access entry hides the task hall from a monitor. */
    @Test
    public void j14AccessEntryHidesHall() {
        MainActivity main = app.login(MONITOR_NO_HALL, AppRule.PASSWORD);
        assertEquals(View.GONE, tab(main, R.id.nav_item_task_hall).getVisibility());
        assertShown(main, MyTaskFragment.class);
    }

    /** J-15: the device's position fills common.Location, 2 s after the first fix the list reloads; onStop stops it. */
    @Test
    public void j15LocationFillsPositionAndReloadsList() {
        // Location's fields are static and outlive earlier tests, so the latitude is cleared
        // first; otherwise the wait below could pass on a value a previous test left.
        Location.latitude = 0;
        AppRule.locate(31.2304, 121.4737);
        // Logging in through the real login screen, instead of app.login, lets MainActivity be
        // built from the intent the login screen started and kept as a controller, so the test can
        // pause and stop it later.
        LoginActivity login = app.startApp();
        ((EditText) login.findViewById(R.id.et_username)).setText(REPAIRMAN);
        ((EditText) login.findViewById(R.id.et_password)).setText(AppRule.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, AppRule.waitForStart(MainActivity.class)).setup();
        AppRule.waitFor(() -> Location.latitude == 31.2304);
        assertEquals(121.4737, Location.longitude, 0);
        // The first fix-list load is awaited and counted, then a further load must follow: the
        // reload that comes after the first position.
        AppRule.waitFor(() -> requests(main.get(), "/api/fix") > 0);
        int loads = requests(main.get(), "/api/fix");
        AppRule.waitFor(() -> requests(main.get(), "/api/fix") > loads);

        // After onStop a new position is set and 4 s of main-looper time pass, twice the reload
        // delay; the latitude must keep its old value, showing that updates have stopped.
        main.pause().stop();
        AppRule.locate(30.0, 120.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(31.2304, Location.latitude, 0);
    }

    /** J-16: the personal-center tab shows the unread count, and the new count after a MessageCountEvent. */
    @Test
    public void j16UnreadDotOnPersonalCenterTab() throws IOException {
        MainActivity main = app.login(MONITOR, AppRule.PASSWORD);
        // The unread dot is a child of the personal-center navigation button, not a view of its
        // own in the activity.
        TextView dot = (TextView) tab(main, R.id.nav_item_personal_center).findViewById(R.id.tv_nav_dot);
        AppRule.waitFor(() -> dot.getVisibility() == View.VISIBLE);
        // With the seeded messages the first count shown is 2.
        assertEquals("2", dot.getText().toString());

        // one message read on another device
        new OkHttpClient().newCall(new okhttp3.Request.Builder().url(Constants.messageStatusUrl)
                .header("auth-token", UserCache.token(main))
                .post(new FormBody.Builder().add("id", "1").add("status", "1").build()).build()).execute().close();
        // The event carries 0, yet the test waits for 1, the count the server now holds after one
        // message was marked read.
        EventBus.getDefault().post(new MessageCountEvent(0));
        AppRule.waitFor(() -> "1".contentEquals(dot.getText()));
    }

    /** J-17: PageEvent switches a monitor's home to the task hall. */
    @Test
    public void j17PageEventOpensHall() {
        MainActivity main = app.login(MONITOR, AppRule.PASSWORD);
        EventBus.getDefault().post(new PageEvent());
        assertShown(main, TaskHallFragment.class);
        assertTrue(tab(main, R.id.nav_item_task_hall).isSelected());
    }

    /** J-18: the first back press only warns, a second one within 2 s leaves. */
    @Test
    public void j18DoubleBackLeaves() {
        MainActivity main = app.login(MONITOR, AppRule.PASSWORD);
        // The first press only shows the toast and must not finish the activity.
        main.onBackPressed();
        assertEquals("再按一次离开", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The second press follows at once, well inside the 2 s window, so the activity finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * The cast assumes the id belongs to a NavigationButton in the activity's layout.
     */
    private static NavigationButton tab(MainActivity main, int id) {
        return (NavigationButton) main.findViewById(id);
    }

    /**
     * Fragment transactions commit asynchronously, so this polls; requiring isVisible as well as
     * the type keeps a hidden instance of the same fragment class from passing.
     */
    private static void assertShown(MainActivity main, Class<? extends Fragment> page) {
        AppRule.waitFor(() -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
            return page.isInstance(shown) && shown.isVisible();
        });
    }

    /** Requests this user's app sent to the path (earlier tests' screens may still send theirs). */
    private int requests(MainActivity main, String path) {
        // The token belongs to the user logged in by this test, so requests from other users'
        // screens left running are filtered out.
        String token = UserCache.token(main);
        return (int) app.server().requests(path).stream().filter(r -> token.equals(r.header("auth-token"))).count();
    }

}
