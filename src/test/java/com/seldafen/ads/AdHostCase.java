package com.seldafen.ads;

import com.seldafen.ads.common.AdManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.adserver.AdServer;

/** What the SDK's tests share: a fresh SDK, the ad server stand-in, and a host activity that set the SDK up as app-1. */
public abstract class AdHostCase {
    AdServer server;
    ActivityController<AdHost> controller;
    AdHost host;
    final AdHost.Events events = new AdHost.Events();

    @Before
    public void startHost() throws Exception {
        AdHost.resetSdk();
        server = AdServer.start();
        controller = Robolectric.buildActivity(AdHost.class).setup();
        host = controller.get();
        AdManager.getInstance().init(host, "app-1");
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
