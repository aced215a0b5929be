/*
 * Defines integer codes for task categories: 17 to 19 for the top-level views, and 1 to 8 spread
 * over three nested groups, so no two codes collide.
 */
package com.callelor.torrelia.common;

public class TaskType {
    public static final int MY_TASK = 17;
    public static final int TASK_HALL = 18;
    public static final int TASK_UPLOAD = 19;

    public static class MyTask {
        public static final int MY_ALL_TASK = 1;
        public static final int TASK_ASSIGNED_TO_ME = 2;
        public static final int TASK_TAKE_PICTURE = 3;
        public static final int GRAB_THE_ORDER = 4;
    }

    /**
     * Continues numbering after MyTask, starting at 5.
     */
    public static class TaskHall {
        public static final int TASK_HALL_TAKE_PICTURE = 5;
        public static final int TASK_HALL_GRAB_THE_ORDER = 6;
    }

    public static class MyFix {
        public static final int FIX = 7;
        public static final int SLOT = 8;
    }

}
