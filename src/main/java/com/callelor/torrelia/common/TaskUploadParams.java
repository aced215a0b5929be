/*
 * Keeps one shared TaskParams for uploads; get returns null until update stores one.
 */
package com.callelor.torrelia.common;

/**
 * 上传任务参数
 *
 */
public class TaskUploadParams {
    private static TaskParams params;

    public static TaskParams get() {
        return params;
    }

    public static void update(TaskParams p) {
        params = p;
    }
}
