// Stand-in for the unserved Baidu Location SDK: a plain stand-in for the positioning device. Between start()
// and stop() it reports a fix on the main thread, once or every scanSpan ms. The position is set from the
// system properties "torrelia.lat", "torrelia.lng" and "torrelia.addr" (defaults below); a coordinate that is
// not a number gives a TypeServerError fix.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationClient {
    private static final String DEFAULT_LAT = "39.915119";
    private static final String DEFAULT_LNG = "116.403963";
    private static final String DEFAULT_ADDR = "中国北京市东城区东长安街";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = locate();
            for (BDAbstractLocationListener listener : listeners) {
                listener.onReceiveLocation(location);
            }
            if (started && option.getScanSpan() >= 1000) {
                handler.postDelayed(this, option.getScanSpan());
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option != null ? option : new LocationClientOption();
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    public boolean isStarted() {
        return started;
    }

    private BDLocation locate() {
        BDLocation location = new BDLocation();
        try {
            double latitude = Double.parseDouble(System.getProperty("torrelia.lat", DEFAULT_LAT).trim());
            double longitude = Double.parseDouble(System.getProperty("torrelia.lng", DEFAULT_LNG).trim());
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setLocType(option.isOpenGps() ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
            location.setRadius(option.isOpenGps() ? 10f : 40f);
            if (option.isNeedAddress()) {
                location.setAddrStr(System.getProperty("torrelia.addr", DEFAULT_ADDR));
            }
        } catch (NumberFormatException e) {
            location.setLocType(BDLocation.TypeServerError);
        }
        return location;
    }
}
