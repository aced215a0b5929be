// Stand-in for the unserved Baidu Location SDK: a plain stand-in for the positioning device. It takes its fixes
// from Android's LocationManager (the GPS provider when the option opens GPS, and the network provider): between
// start() and stop() it listens to their updates and reports the newest fix (or the providers' last known one) on
// the main thread, once or every scanSpan ms, with the address from Android's Geocoder when the option asks for
// it. Coordinates are reported as the provider gives them. As in the SDK, no fix at all gives a
// TypeCriteriaException result and a denied location permission a TypeServerError one.
package com.baidu.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationClient {
    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;
    /** The newest fix the providers sent since start(). */
    private android.location.Location latest;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
            if (newer(location, latest)) {
                latest = location;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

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
        this.context = context;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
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
        latest = null;
        for (String provider : providers()) {
            try {
                manager.requestLocationUpdates(provider, Math.max(option.getScanSpan(), 1000), 0f, updates,
                        Looper.getMainLooper());
            } catch (SecurityException e) {
                // no location permission: locate() reports it
            }
        }
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
        manager.removeUpdates(updates);
    }

    public boolean isStarted() {
        return started;
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        List<String> all = manager.getAllProviders();
        if (option.isOpenGps() && all.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (all.contains(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }

    private static boolean newer(android.location.Location fix, android.location.Location than) {
        return fix != null && (than == null || fix.getTime() > than.getTime());
    }

    private BDLocation locate() {
        BDLocation location = new BDLocation();
        android.location.Location fix = latest;
        try {
            for (String provider : providers()) {
                android.location.Location known = manager.getLastKnownLocation(provider);
                if (newer(known, fix)) {
                    fix = known;
                }
            }
        } catch (SecurityException e) {
            location.setLocType(BDLocation.TypeServerError);
            return location;
        }
        if (fix == null) {
            location.setLocType(BDLocation.TypeCriteriaException);
            return location;
        }
        location.setLatitude(fix.getLatitude());
        location.setLongitude(fix.getLongitude());
        location.setRadius(fix.getAccuracy());
        location.setDirection(fix.getBearing());
        location.setLocType(LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        if (option.isNeedAddress()) {
            location.setAddrStr(address(fix));
        }
        return location;
    }

    /** The first address line the Geocoder finds for the fix, null when it has none. */
    private String address(android.location.Location fix) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<android.location.Address> found = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0).getAddressLine(0);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
