// Stand-in for the unserved Baidu Location SDK: one location fix as LocationClient reports it.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    /** No fix to report (no provider has a position). */
    public static final int TypeCriteriaException = 62;
    public static final int TypeCacheLocation = 65;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private int locType;
    /** Double.MIN_VALUE marks "no coordinate", as in the SDK. */
    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;
    private float radius;
    private float direction;
    private String addrStr;
    private Address address = new Address(null);

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return radius;
    }

    public float getDirection() {
        return direction;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public Address getAddress() {
        return address;
    }

    void setLocType(int locType) {
        this.locType = locType;
    }

    void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    void setRadius(float radius) {
        this.radius = radius;
    }

    void setDirection(float direction) {
        this.direction = direction;
    }

    void setAddrStr(String addrStr) {
        this.addrStr = addrStr;
        this.address = new Address(addrStr);
    }
}
