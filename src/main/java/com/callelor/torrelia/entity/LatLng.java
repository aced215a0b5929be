package com.callelor.torrelia.entity;

import com.baidu.location.BDLocation;

/**
 * A location fix: coordinates, the address text and the Baidu fix it came from.
 */
public class LatLng {

    private double latitude;
    private double longitude;
    private String address;
    private BDLocation bdLocation;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBdLocation(BDLocation bdLocation) {
        this.bdLocation = bdLocation;
    }
}
