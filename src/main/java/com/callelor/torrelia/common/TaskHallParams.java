/*
 * Keeps one shared TaskParams in a static field; get returns null until update stores one.
 */
package com.callelor.torrelia.common;

/**
 * 返回一些公共参数，供获取数据用。
 *
 */
public class TaskHallParams {
    private static TaskParams params;

    public static TaskParams get() {
        return params;
    }

    public static void update(TaskParams p) {
        params = p;
    }
}
