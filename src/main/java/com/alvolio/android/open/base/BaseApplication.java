package com.alvolio.android.open.base;

import android.app.Application;

/**
 * Application base class holding the running instance, set in onCreate.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
