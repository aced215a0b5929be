package com.callelor.torrelia.service;

import com.callelor.torrelia.entity.LatLng;

/**
 * Result of one location lookup.
 */
public interface LocationCallback {
    void onLocation(LatLng location);

    void onLocationFailed();
}
