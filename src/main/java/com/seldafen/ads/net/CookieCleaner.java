/*
 * Lazily created singleton whose clearCookies empties the ad SDK's shared cookie store from
 * HttpUtil.
 */
package com.seldafen.ads.net;

/**
 * 清除广告 SDK 保存的 cookie（HttpUtil 使用的 PersistentCookieStore，内存和 SharedPreferences）
 */
public class CookieCleaner {
    private static CookieCleaner mInstance;

    private CookieCleaner() {
    }

    public static synchronized CookieCleaner getInstance() {
        if (mInstance == null) {
            mInstance = new CookieCleaner();
        }
        return mInstance;
    }

    public void clearCookies() {
        // May create the store here; while Utils.CONTEXT is unset this is null and nothing is
        // cleared.
        PersistentCookieStore store = HttpUtil.getCookieStore();
        if (store != null) {
            store.clear();
        }
    }
}
