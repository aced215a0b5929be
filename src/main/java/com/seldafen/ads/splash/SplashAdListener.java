/*
 * Adds splash callbacks for dismissal and for completion of a fetch-only load.
 */
package com.seldafen.ads.splash;

import com.seldafen.ads.view.BaseAdListener;

public interface SplashAdListener extends BaseAdListener {
    /**
     * 广告或倒计时结束。
     */
    void onAdDismissed();

    void onADLoaded();

}
