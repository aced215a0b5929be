package com.callelor.torrelia.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Report parsed by Gson into public fields. Nested objects absent from the JSON stay null, and
 * numbers default to 0.
 */
public class BusinessReport {


    /**
     * total : {"income":0,"today_income":0,"this_week_income":0,"this_month_income":0}
     * task : {"subtotal":{"total":0,"complete":0,"inprogress":0,"discard":0},"random":{"total":0,"complete":0,"inprogress":0,"discard":0},"rush":{"total":0,"complete":0,"inprogress":0,"discard":0},"assign":{"total":0,"complete":0,"inprogress":0,"discard":0}}
     * take_time : {"subtotal":{"task_time_length":0,"avg_task_time_length":0},"random":{"task_time_length":0,"avg_task_time_length":0},"rush":{"task_time_length":0,"avg_task_time_length":0},"assign":{"task_time_length":0,"avg_task_time_length":0}}
     * task_status_ratio : {"subtotal":{"total":0,"complete":0,"inprogress":0,"discard":0},"random":{"total":0,"complete":0,"inprogress":0,"discard":0},"rush":{"total":0,"complete":0,"inprogress":0,"discard":0},"assign":{"total":0,"complete":0,"inprogress":0,"discard":0}}
     * task_type_ratio : {"subtotal":{"total":0,"complete":0,"inprogress":0,"discard":0},"random":{"total":0,"complete":0,"inprogress":0,"discard":0},"rush":{"total":0,"complete":0,"inprogress":0,"discard":0},"assign":{"total":0,"complete":0,"inprogress":0,"discard":0}}
     */

    public Total total;
    /**
     * task, taskStatusRatio and taskTypeRatio share the Task shape: a subtotal plus one Params
     * each for random, rush and assign.
     */
    public Task task;

    @SerializedName("take_time")
    public TakeTime takeTime;

    /**
     * Ratios arrive in the same total, complete, inprogress, discard and incomplete fields as the
     * raw counts.
     */
    @SerializedName("task_status_ratio")
    public Task taskStatusRatio;

    @SerializedName("task_type_ratio")
    public Task taskTypeRatio;


    public static class Total {
        /**
         * income : 0
         * today_income : 0
         * this_week_income : 0
         * this_month_income : 0
         */

        public double income;

        @SerializedName("today_income")
        public double todayIncome;

        @SerializedName("this_week_income")
        public double thisWeekIncome;

        @SerializedName("this_month_income")
        public double thisMonthIncome;


    }

    public static class Task {
        /**
         * subtotal : {"total":0,"complete":0,"inprogress":0,"discard":0}
         * random : {"total":0,"complete":0,"inprogress":0,"discard":0}
         * rush : {"total":0,"complete":0,"inprogress":0,"discard":0}
         * assign : {"total":0,"complete":0,"inprogress":0,"discard":0}
         */

        public Params subtotal;
        public Params random;
        public Params rush;
        public Params assign;


    }

    /**
     * All five fields are double, so an integer count such as 3 arrives as 3.0 and must be cast
     * before it is shown as a whole number.
     */
    public static class Params {
        /**
         * total : 0
         * complete : 0
         * inprogress : 0
         * discard : 0
         * incomplete : 0
         */

        public double total;
        public double complete;
        public double inprogress;
        public double discard;
        public double incomplete;


    }

    /**
     * Same four groups as Task, but each group holds a TimeLength.
     */
    public static class TakeTime {
        /**
         * subtotal : {"task_time_length":0,"avg_task_time_length":0}
         * random : {"task_time_length":0,"avg_task_time_length":0}
         * rush : {"task_time_length":0,"avg_task_time_length":0}
         * assign : {"task_time_length":0,"avg_task_time_length":0}
         */

        public TimeLength subtotal;
        public TimeLength random;
        public TimeLength rush;
        public TimeLength assign;


    }

    /**
     * avgTaskTimeLength is taken from the server as sent and is not derived from taskTimeLength
     * here.
     */
    public static class TimeLength {
        /**
         * task_time_length : 0
         * avg_task_time_length : 0
         */

        @SerializedName("task_time_length")
        public double taskTimeLength;
        @SerializedName("avg_task_time_length")
        public double avgTaskTimeLength;


    }

}
