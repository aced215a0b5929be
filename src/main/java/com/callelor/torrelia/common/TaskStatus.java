/*
 * Defines integer codes for task states: 0 to 5 for the normal list flow, 6 and 7 for tasks
 * rejected in review, 8 and 9 for giving up rectification and unfinished tasks, and 10.
 */
package com.callelor.torrelia.common;

public class TaskStatus {

    // -------------------------- 任务列表状态 ---------------------------------------
    public static final int TASK_COMPLETED = 0;         // 任务完成
    public static final int WAITING_FOR_DISTRIBUTION = 1;     // 待分配
    public static final int ALREADY_DISTRIBUTION = 2;   // 已分配
    public static final int TASK_EXECUTION = 3;         // 任务执行
    public static final int WAITING_APPROVAL = 4;       // 待审核
    public static final int APPROVED = 5;               // 已审核
    // ------------------------------------------------------------------------------

    // ------------------------ 审核-被否决类型任务 -------------------------------------
    public static final int DISMISSAL_OF_RETASK = 6; // 被否决-重新执行
    public static final int WAIT_EXECUTION = 7; // 被否决-待执行

    // ------------------------------------------------------------------------------


    public static final int GIVE_UP_CORRECT = 8;    // 放弃整改
    public static final int UNFINISHED = 9;         //未完成

    /**
     * Follows 9 directly, so each code from 0 to 10 is used exactly once.
     */
    public static final int GIVE_UP_TASK = 10;
}
