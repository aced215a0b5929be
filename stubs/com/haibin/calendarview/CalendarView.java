// Stand-in for the unserved CalendarView 3.6.x (com.haibin.calendarview): a plain month grid
// (Sunday first) that keeps the selected day, draws scheme markers, pages by month and reports
// selection and month changes to its listeners. Lunar text comes from the platform's ChineseCalendar.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.icu.util.ChineseCalendar;

import java.util.HashMap;
import java.util.Map;

/**
 * Months change only through scrollToNext and scrollToPre, never by swiping, and there are no week
 * or year views. Cells outside the shown month stay empty, whereas the library by default fills
 * them with the neighbouring months' days.
 */
public class CalendarView extends LinearLayout {

    private static final int MIN_YEAR = 1971;
    private static final int MAX_YEAR = 2055;
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
    private static final String[] LUNAR_MONTH = {"正月", "二月", "三月", "四月", "五月", "六月", "七月",
            "八月", "九月", "十月", "冬月", "腊月"};
    private static final String[] LUNAR_DAY_TEN = {"初", "十", "廿", "三"};
    private static final String[] LUNAR_DAY_UNIT = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    private final int curYear;
    private final int curMonth;
    private final int curDay;

    private int shownYear;
    private int shownMonth;
    private Calendar selectedCalendar;
    private final Map<String, Calendar> schemeDates = new HashMap<>();

    private final TextView[] cells = new TextView[42];

    private OnCalendarSelectListener calendarSelectListener;
    private OnMonthChangeListener monthChangeListener;
    private OnYearChangeListener yearChangeListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        java.util.Calendar today = java.util.Calendar.getInstance();
        curYear = today.get(java.util.Calendar.YEAR);
        curMonth = today.get(java.util.Calendar.MONTH) + 1;
        curDay = today.get(java.util.Calendar.DAY_OF_MONTH);
        shownYear = curYear;
        shownMonth = curMonth;
        selectedCalendar = createCalendar(curYear, curMonth, curDay);

        int cellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics());

        LinearLayout weekBar = new LinearLayout(context);
        for (String week : WEEK) {
            TextView label = new TextView(context);
            label.setText(week);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(0xFF333333);
            weekBar.addView(label, new LayoutParams(0, cellHeight / 2 + 8, 1));
        }
        addView(weekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int row = 0; row < 6; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int column = 0; column < 7; column++) {
                final TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag instanceof Calendar) {
                            selectDay((Calendar) tag);
                        }
                    }
                });
                cells[row * 7 + column] = cell;
                line.addView(cell, new LayoutParams(0, cellHeight, 1));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        showMonth();
    }

    public int getCurYear() {
        return curYear;
    }

    public int getCurMonth() {
        return curMonth;
    }

    public int getCurDay() {
        return curDay;
    }

    public Calendar getSelectedCalendar() {
        return selectedCalendar;
    }

    /**
     * The listener is told the current selection at once (isClick false).
     */
    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        this.calendarSelectListener = listener;
        if (listener != null) {
            listener.onCalendarSelect(selectedCalendar, false);
        }
    }

    /**
     * The month first shown is reported once the view has been set up, so its markers can be loaded.
     */
    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        this.monthChangeListener = listener;
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (monthChangeListener != null) {
                        monthChangeListener.onMonthChange(shownYear, shownMonth);
                    }
                }
            });
        }
    }

    /**
     * The listener is stored but never called by this stub. The library tells it when paging moves
     * into another year.
     */
    public void setOnYearChangeListener(OnYearChangeListener listener) {
        this.yearChangeListener = listener;
    }

    /**
     * Marks the days whose toString() key is in the map with their scheme text and colour.
     */
    public void setSchemeDate(Map<String, Calendar> mSchemeDates) {
        schemeDates.clear();
        if (mSchemeDates != null) {
            schemeDates.putAll(mSchemeDates);
        }
        showMonth();
    }

    public void scrollToNext() {
        if (shownMonth == 12) {
            moveToMonth(shownYear + 1, 1);
        } else {
            moveToMonth(shownYear, shownMonth + 1);
        }
    }

    public void scrollToPre() {
        if (shownMonth == 1) {
            moveToMonth(shownYear - 1, 12);
        } else {
            moveToMonth(shownYear, shownMonth - 1);
        }
    }

    /**
     * Shows the month, reports it, then selects its first day (today in the current month).
     */
    private void moveToMonth(int year, int month) {
        if (year < MIN_YEAR || year > MAX_YEAR) {
            return;
        }
        shownYear = year;
        shownMonth = month;
        if (monthChangeListener != null) {
            monthChangeListener.onMonthChange(year, month);
        }
        int day = (year == curYear && month == curMonth) ? curDay : 1;
        selectedCalendar = createCalendar(year, month, day);
        showMonth();
        if (calendarSelectListener != null) {
            calendarSelectListener.onCalendarSelect(selectedCalendar, false);
        }
    }

    private void selectDay(Calendar calendar) {
        selectedCalendar = calendar;
        showMonth();
        if (calendarSelectListener != null) {
            calendarSelectListener.onCalendarSelect(calendar, true);
        }
    }

    private void showMonth() {
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.clear();
        first.set(shownYear, shownMonth - 1, 1);
        int offset = first.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
        int days = first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < cells.length; i++) {
            TextView cell = cells[i];
            int day = i - offset + 1;
            if (day < 1 || day > days) {
                cell.setText("");
                cell.setTag(null);
                cell.setBackground(null);
                cell.setClickable(false);
                continue;
            }
            Calendar calendar = createCalendar(shownYear, shownMonth, day);
            Calendar scheme = schemeDates.get(calendar.toString());
            if (scheme != null) {
                calendar.setScheme(scheme.getScheme());
                calendar.setSchemeColor(scheme.getSchemeColor());
            }
            boolean selected = calendar.equals(selectedCalendar);
            boolean today = shownYear == curYear && shownMonth == curMonth && day == curDay;

            SpannableStringBuilder text = new SpannableStringBuilder(String.valueOf(day));
            String second = scheme != null && scheme.getScheme() != null ? scheme.getScheme() : calendar.getLunar();
            int start = text.length();
            text.append('\n').append(second);
            text.setSpan(new RelativeSizeSpan(0.7f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (scheme != null && !selected) {
                text.setSpan(new ForegroundColorSpan(scheme.getSchemeColor()), start, text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            cell.setText(text);
            cell.setTextColor(selected ? Color.WHITE : (today ? 0xFF1E90FF : 0xFF333333));
            if (selected) {
                GradientDrawable background = new GradientDrawable();
                background.setShape(GradientDrawable.OVAL);
                background.setColor(0xFF1E90FF);
                background.setSize((int) (40 * density), (int) (40 * density));
                cell.setBackground(background);
            } else {
                cell.setBackground(null);
            }
            cell.setTag(calendar);
            cell.setClickable(true);
        }
    }

    private static Calendar createCalendar(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setLunar(lunarText(year, month, day));
        return calendar;
    }

    /**
     * The lunar day ("初三", "廿一"), or the lunar month's name on its first day ("正月", "闰四月").
     */
    private static String lunarText(int year, int month, int day) {
        java.util.Calendar solar = java.util.Calendar.getInstance();
        solar.clear();
        solar.set(year, month - 1, day, 12, 0, 0);
        ChineseCalendar lunar = new ChineseCalendar();
        lunar.setTimeInMillis(solar.getTimeInMillis());
        int lunarDay = lunar.get(ChineseCalendar.DAY_OF_MONTH);
        if (lunarDay == 1) {
            String name = LUNAR_MONTH[lunar.get(ChineseCalendar.MONTH)];
            return lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" + name : name;
        }
        if (lunarDay == 10) {
            return "初十";
        }
        if (lunarDay == 20) {
            return "二十";
        }
        if (lunarDay == 30) {
            return "三十";
        }
        return LUNAR_DAY_TEN[lunarDay / 10] + LUNAR_DAY_UNIT[(lunarDay - 1) % 10];
    }

    public interface OnCalendarSelectListener {

        /**
         * Never called by this stub, which does no range check on clicks. The library calls it
         * when a day outside its allowed range is clicked.
         */
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {

        void onMonthChange(int year, int month);
    }

    public interface OnYearChangeListener {

        void onYearChange(int year);
    }
}
