/*
 * Holds one shared TaskParams in a static field. get returns null until update is first called.
 */
package com.callelor.torrelia.common;

public class MyTaskParams {
    private static TaskParams params;

    public static TaskParams get() {
        return params;
    }

    public static void update(TaskParams params) {
        MyTaskParams.params = params;
    }
}
