package com.seldafen.ads.utils;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * OAID helper (MSA SDK pattern). The device's advertising id is a device service that is not part of this
 * build: this plain stand-in answers from a setting, the system property "seldafen.ads.oaid" (empty when
 * unset), and reports it at once.
 */
public class MiitHelper {
    private final AppIdsUpdater appIdsUpdater;

    public interface AppIdsUpdater {
        void OnIdsAvalid(@NonNull String oaid);
    }

    public MiitHelper(AppIdsUpdater appIdsUpdater) {
        this.appIdsUpdater = appIdsUpdater;
    }

    public void getDeviceIds(Context context) {
        if (appIdsUpdater != null) {
            appIdsUpdater.OnIdsAvalid(System.getProperty("seldafen.ads.oaid", ""));
        }
    }
}
