package com.alvolio.android.open.tool;

/**
 * Holder of the calendar spans that DateUtils2.getDateRange reports.
 */
public class DateRange {

    /**
     * The current day, week (from Monday), month, quarter or year. MONTY is the month.
     */
    public enum DateSpan {
        DAY, WEEK, MONTY, QUARTER, YEAR
    }
}
