/*
 * Exercises library helpers under Robolectric: the date ranges DateUtils2 builds for each
 * DateRange span, GeoUtil's metre distances and their labels, NumberUtils' scaled amounts,
 * EmptyLayout's visibility and retry clicks, and ActivityNavigator's closing of open screens. Each
 * test checks its helper on its own. The navigator test first calls finishAll so that screens left
 * from earlier tests do not count.
 */
package com.alvolio.android.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.DateRange;
import com.alvolio.android.open.tool.DateUtils2;
import com.alvolio.android.open.tool.GeoUtil;
import com.alvolio.android.open.tool.NumberUtils;
import com.alvolio.android.open.widget.EmptyLayout;
import com.callelor.torrelia.activity.AboutUsActivity;
import com.callelor.torrelia.activity.HelpCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The library rules the app's screens rest on (reports, screening popups, distances, amounts, lists, logout). */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    @Test
    public void dateRangesRunFromTheStartOfTheSpanToToday() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Calendar today = Calendar.getInstance();
        // Formatting and parsing back drops the time of day, so today sits at midnight like the
        // parsed start dates, and the millisecond difference below divides into whole days.
        today.setTime(format.parse(format.format(new Date())));
        for (DateRange.DateSpan span : DateRange.DateSpan.values()) {
            String[] range = DateUtils2.getDateRange(span, format);
            // The end of every range is today's date in the same format.
            assertEquals(span.name(), format.format(today.getTime()), range[1]);
            Calendar start = Calendar.getInstance();
            start.setTime(format.parse(range[0]));
            // There are 86400000 ms in a day, so a start three days back gives days = 3.
            long days = (today.getTimeInMillis() - start.getTimeInMillis()) / 86400000L;
            int months = today.get(Calendar.MONTH) - start.get(Calendar.MONTH);
            // The asserted same year lets the month difference be taken without wrapping around
            // December.
            assertEquals(span.name(), today.get(Calendar.YEAR), start.get(Calendar.YEAR));
            switch (span) {
                case DAY:
                    assertEquals(0, days);
                    break;
                case WEEK:
                    // Weeks start on Monday: on a Sunday the start is six days back, which is
                    // still under the limit of 7.
                    assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
                    assertTrue(days >= 0 && days < 7);
                    break;
                case MONTY:
                    assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
                    assertEquals(0, months);
                    break;
                case QUARTER:
                    assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
                    // Calendar months count from 0, so quarters start in months 0, 3, 6 or 9; in
                    // May (4) the start is April (3), giving months = 1.
                    assertEquals(0, start.get(Calendar.MONTH) % 3);
                    assertTrue(months >= 0 && months < 3);
                    break;
                case YEAR:
                    // The year span starts on the first day of the year.
                    assertEquals(1, start.get(Calendar.DAY_OF_YEAR));
                    break;
            }
        }
    }

    @Test
    public void distancesAreMetresWithLongitudeFirst() {
        // a degree of longitude shrinks with the latitude, a degree of latitude does not
        assertEquals(111319, GeoUtil.getDistance(116.0, 0, 117.0, 0), 1);
        // The arguments are longitude then latitude; at 60° the cosine of 0.5 halves the 111319 m
        // longitude degree to about 55660 m.
        assertEquals(55660, GeoUtil.getDistance(116.0, 60, 117.0, 60), 1);
        // One degree of latitude keeps its 111319 m at 60°.
        assertEquals(111319, GeoUtil.getDistance(116.0, 60, 116.0, 61), 1);
        // 999.9 shows as 999m, so metres below a kilometre are cut, not rounded up to 1000.
        assertEquals("999m", GeoUtil.formatDistance(999.9));
        // 1249.6 m is 1.2496 km, which rounds to two decimals as 1.25km.
        assertEquals("1.25km", GeoUtil.formatDistance(1249.6));
    }

    @Test
    public void amountsKeepTheirScaleRoundingHalfUp() {
        assertEquals("12.35", NumberUtils.format(12.345, 2));
        // A whole number still gets the two decimals of the scale, and no grouping separators are
        // added.
        assertEquals("1234567.00", NumberUtils.format(1234567, 2));
        // With scale 0, the value 0.4 rounds down to 0.
        assertEquals("0", NumberUtils.format(0.4, 0));
        // Text input is rounded from its digits: 2.675 rounds half up to 2.68.
        assertEquals("2.68", NumberUtils.format("2.675", 2));
        // The leading space is ignored, and the scale pads 0.1 to 0.10.
        assertEquals("0.10", NumberUtils.format(" 0.1", 2));
        // Text that is not a number comes back unchanged.
        assertEquals("面议", NumberUtils.format("面议", 2));
    }

    @Test
    public void emptyLayoutShowsTheStateAndOffersRetryUnlessLoading() {
        EmptyLayout empty = new EmptyLayout(RuntimeEnvironment.getApplication());
        final List<Integer> retries = new ArrayList<>();
        // The listener receives the state of the layout at each retry click, so the list records
        // which states offered a retry.
        empty.setOnEmptyLayoutClickListener(retries::add);
        assertEquals(View.GONE, empty.getVisibility());

        // Clicking in state 2 reaches no listener, while states 1 and 3 do, so the list ends as 1,
        // 3.
        empty.show(2);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.performClick();
        empty.show(1);
        empty.performClick();
        // updateState with an empty list shows the layout in the given state.
        empty.updateState(3, Collections.emptyList());
        empty.performClick();
        assertEquals(Arrays.asList(1, 3), retries);

        // A non-empty list hides the layout whatever the state.
        empty.updateState(1, Arrays.asList("bill"));
        assertEquals(View.GONE, empty.getVisibility());
        empty.show(3);
        empty.hide();
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void finishAllClosesEveryOpenScreenAndStartHomeKeepsTheBottomOne() {
        // Clears screens still open from earlier tests, so only the three built here take part.
        ActivityNavigator.finishAll();
        AboutUsActivity home = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        HelpCenterActivity above = Robolectric.buildActivity(HelpCenterActivity.class).setup().get();
        // This screen is destroyed before the calls below, so finishAll must leave it alone.
        ActivityController<HelpCenterActivity> closed = Robolectric.buildActivity(HelpCenterActivity.class).setup();
        closed.pause().stop().destroy();

        // startHome finishes the screens above the one given and keeps that one.
        ActivityNavigator.startHome(home);
        assertTrue(above.isFinishing());
        assertFalse(home.isFinishing());
        ActivityNavigator.finishAll();
        assertTrue(home.isFinishing());
        // finishAll only marks the screens still open; the destroyed one is not finishing.
        assertFalse(closed.get().isFinishing());
    }
}
