/*
 * Singleton entry point. init stores the context through Utils.initParams, optionally records the
 * app id and then refreshes the cache. It also holds the splash delegate.
 */
package com.seldafen.ads.common;

import android.content.Context;

import com.seldafen.ads.splash.SplashActivityDelegate;
import com.seldafen.ads.utils.AdSetting;
import com.seldafen.ads.utils.CacheUtils;
import com.seldafen.ads.utils.Utils;

public class AdManager {
    private static AdManager mAdManager = null;

    /**
     * Stays null until setSplashActivityDelegate is called; the getter returns whatever is stored.
     */
    private SplashActivityDelegate splashActivityDelegate;

    public static synchronized AdManager getInstance() {
        if (mAdManager == null) {
            mAdManager = new AdManager();
        }
        return mAdManager;
    }

    public SplashActivityDelegate getSplashActivityDelegate() {
        return splashActivityDelegate;
    }

    public void init(Context c) {
        Utils.initParams(c);
        CacheUtils.updateCache();
    }

    public void init(Context c, String appId) {
        Utils.initParams(c);
        // setAppId runs before updateCache, so anything that call reads from AdSetting already has
        // the id.
        AdSetting.setAppId(appId);
        CacheUtils.updateCache();
    }

    public void setSplashActivityDelegate(SplashActivityDelegate splashActivityDelegate) {
        this.splashActivityDelegate = splashActivityDelegate;
    }
}
