/*
 * Creates one cached thread pool on the first request and returns the same pool to every later
 * caller; synchronized stops concurrent first calls from creating two.
 */
package com.callelor.torrelia.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared background executor.
 */
public class AppOperator {

    private static ExecutorService executor;

    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }
}
