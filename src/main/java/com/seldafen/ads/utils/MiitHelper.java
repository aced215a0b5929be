package com.seldafen.ads.utils;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * OAID helper (MSA SDK pattern). Plain stand-in: the MSA OAID SDK is not part of this build, so there is
 * no OAID to read; getDeviceIds reports an empty id at once.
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
            appIdsUpdater.OnIdsAvalid("");
        }
    }
}
