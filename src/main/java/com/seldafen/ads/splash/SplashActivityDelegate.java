/*
 * Callbacks that mirror Activity lifecycle events. SplashAd registers an implementation with
 * AdManager that acts only on back press and destroy, where it ends the splash, and leaves the
 * rest empty.
 */
package com.seldafen.ads.splash;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface SplashActivityDelegate {

    public static final String DELEGATE_NAME_KEY = "gdt_activity_delegate_name";

    public void onBeforeCreate(Bundle bundle);

    public void onAfterCreate(Bundle bundle);

    public void onConfigurationChanged(Configuration newConfig);

    public void onActivityResult(int requestCode, int resultCode, Intent data);

    public void onResume();

    public void onPause();

    public void onStop();

    public void onBackPressed();

    public void onDestroy();
}
