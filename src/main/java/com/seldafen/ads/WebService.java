package com.seldafen.ads;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.seldafen.ads.data.AdData;
import com.seldafen.ads.data.AdHandler;
import com.seldafen.ads.net.AdCallback;
import com.seldafen.ads.utils.AdSetting;
import com.seldafen.ads.utils.SLog;
import com.seldafen.ads.yhtad.YHTAd;
import com.seldafen.ads.yhtad.YHTAdListener;

import java.io.Serializable;

/**
 * Bound by YHTAd with itself as the extra "YHTAd": requests an ad for its position (AdHandler) and reports
 * to the listener YHTAd sets once connected: onSuccess for an ad with orderId > 0, onFailed otherwise (no
 * app id, no ad, request failed). A result that comes before the listener is kept for it; a listener set
 * with no result pending and no request running (a later bind) starts a new request. Runs on the main
 * thread.
 */
public class WebService extends Service {
    private static final String TAG = "WebService";

    private final LocalBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private YHTAd yhtAd;
    private YHTAdListener adListener;
    private Boolean result;
    private boolean requesting;

    public class LocalBinder extends Binder {
        public WebService getService() {
            return WebService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Serializable extra = intent != null ? intent.getSerializableExtra("YHTAd") : null;
        if (extra instanceof YHTAd) {
            yhtAd = (YHTAd) extra;
        }
        requestAd();
        return binder;
    }

    public void setAdListener(YHTAdListener listener) {
        adListener = listener;
        if (result != null) {
            deliver();
        } else if (!requesting) {
            requestAd();
        }
    }

    private void requestAd() {
        requesting = true;
        if (yhtAd == null || TextUtils.isEmpty(AdSetting.APPID)) {
            SLog.e(TAG, "no valid ad");
            report(false);
            return;
        }
        AdHandler.requestAd(AdSetting.APPID, yhtAd.getPosId(), yhtAd.getUserTag(), yhtAd.getTarget(),
                yhtAd.getOaid(), yhtAd.getTimeout(), new AdCallback() {
                    @Override
                    public void onResponse(Object response) {
                        report(response instanceof AdData && ((AdData) response).orderId > 0);
                    }

                    @Override
                    public void onFail(String msg) {
                        SLog.e(TAG, "onFail AdHandler " + msg);
                        report(false);
                    }
                });
    }

    private void report(final boolean success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                requesting = false;
                result = success;
                if (adListener != null) {
                    deliver();
                }
            }
        });
    }

    private void deliver() {
        boolean success = result;
        result = null;
        if (success) {
            adListener.onSuccess();
        } else {
            adListener.onFailed();
        }
    }
}
