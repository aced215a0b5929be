package com.callelor.torrelia.service;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * Wraps one Baidu LocationClient: listeners receive the fixes between start() and stop().
 */
public class LocationHelper {

    /** Baidu coordinates, the ones the Baidu map and the server use. */
    private static final String COOR_TYPE = "bd09ll";

    private final LocationClient client;

    public LocationHelper(Context context) {
        client = new LocationClient(context.getApplicationContext());
    }

    public void addListener(BDAbstractLocationListener listener) {
        client.registerLocationListener(listener);
    }

    public void removeListener(BDAbstractLocationListener listener) {
        client.unRegisterLocationListener(listener);
    }

    /**
     * Sets the option for the next start(); a running client is stopped first.
     */
    public boolean setOption(LocationClientOption option) {
        if (option == null) {
            return false;
        }
        if (client.isStarted()) {
            client.stop();
        }
        client.setLocOption(option);
        return true;
    }

    /**
     * A fix every 3 s with GPS and the address, until stop().
     */
    public LocationClientOption getDefaultOption() {
        LocationClientOption option = new LocationClientOption();
        option.setCoorType(COOR_TYPE);
        option.setScanSpan(3000);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        return option;
    }

    /**
     * One fix per start(), with GPS and the address.
     */
    public LocationClientOption getBasicOption() {
        LocationClientOption option = getDefaultOption();
        option.setScanSpan(0);
        return option;
    }

    public synchronized void start() {
        if (!client.isStarted()) {
            client.start();
        }
    }

    public synchronized void stop() {
        if (client.isStarted()) {
            client.stop();
        }
    }
}
