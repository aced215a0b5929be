package com.alvolio.android.open;

import android.app.Application;
import android.content.Context;

/**
 * Library bootstrap: keeps the application Context for the tools that take no Context argument
 * (ToastUtils, GeoUtil.isAppInstalled).
 */
public class App {

    private static final App INSTANCE = new App();

    private Context context;

    private App() {
    }

    public static App getInstance() {
        return INSTANCE;
    }

    /**
     * Called once from Application.onCreate.
     */
    public void init(Application application) {
        context = application;
    }

    public Context getContext() {
        return context;
    }
}
