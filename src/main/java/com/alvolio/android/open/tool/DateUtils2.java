package com.alvolio.android.open.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting, parsing and "current period up to today" ranges.
 */
public final class DateUtils2 {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private DateUtils2() {
    }

    /**
     * {start, end} of the current span, both formatted with the given format: the start is the
     * first day of the day/week (Monday)/month/quarter/year that contains today, the end is today.
     */
    public static String[] getDateRange(DateRange.DateSpan span, SimpleDateFormat format) {
        Calendar today = Calendar.getInstance();
        Calendar start = (Calendar) today.clone();
        switch (span) {
            case WEEK:
                // Monday starts the week.
                int daysFromMonday = (start.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                start.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
                break;
            case MONTY:
                start.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case QUARTER:
                start.set(Calendar.DAY_OF_MONTH, 1);
                start.set(Calendar.MONTH, start.get(Calendar.MONTH) / 3 * 3);
                break;
            case YEAR:
                start.set(Calendar.DAY_OF_YEAR, 1);
                break;
            case DAY:
            default:
                break;
        }
        return new String[]{format.format(start.getTime()), format.format(today.getTime())};
    }

    /**
     * The device's current time as yyyy-MM-dd HH:mm:ss.
     */
    public static String getNowDateTime() {
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.getDefault()).format(new Date());
    }

    public static String formatDate(Date date, SimpleDateFormat format) {
        return format.format(date);
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss, yyyy-MM-dd HH:mm or yyyy-MM-dd; null when none fits.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PARSE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }
}
